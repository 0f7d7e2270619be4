// Stand-in for the platform's FormCommonService: marks fields whose changes do not count as unsaved changes,
// and builds the platform's operation-result dialog.
package kd.tdc.tdcs.bussiness.application.formservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import standin.Host;

public class FormCommonService {

    /** Changes of these fields (or entries) no longer make the form ask to save on closing. */
    public void setPropertyNotDataChanged(IDataModel model, String... propertyKeys) {
        Host.effect("[" + model.getDataEntityType().getName() + "] not counted as changed: " + Arrays.toString(propertyKeys));
    }

    /** The parameter of the operation-result dialog (form bos_operationresult) with its title and messages. */
    public FormShowParameter buildBosDefaultOperationResult(String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        return parameter;
    }
}
