// Stand-in for the platform's AfterBackFillDataEventArgs: the form the imported rows were filled into.
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class AfterBackFillDataEventArgs {

    private final IFormView formView;

    public AfterBackFillDataEventArgs(IFormView formView) {
        this.formView = formView;
    }

    public IDataModel getDataModel() {
        return formView.getModel();
    }

    public IFormView getFormView() {
        return formView;
    }
}
