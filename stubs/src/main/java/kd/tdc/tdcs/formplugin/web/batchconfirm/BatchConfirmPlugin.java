// Stand-in for the platform's BatchConfirmPlugin: the plugin of the batch-confirm dialog and the base of
// its project variants. It shows the labels' texts from the custom parameters; a successful "donothing"
// (the confirm button) returns {"iscofirm": true} to the opener and closes the dialog.
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class BatchConfirmPlugin extends HRDynamicFormBasePlugin {

    private static final String[] LABELS = {"lbl_allnum", "lbl_fitnum", "lbl_fit", "lbl_nofitnum", "lbl_nofit", "lbl_final"};

    @Override
    public void beforeBindData(EventObject e) {
        for (String key : LABELS) {
            Object text = getView().getFormShowParameter().getCustomParam(key);
            Label label = getControl(key);
            if (text != null && label != null) {
                label.setText(text.toString());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("donothing".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            Map<String, Object> result = new HashMap<>(1);
            result.put("iscofirm", Boolean.TRUE);
            getView().returnDataToParent(result);
            getView().close();
        }
    }
}
