// Stand-in for the platform's FormOperate: an operation invoked on a form.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {

    private final String operateKey;
    private final String operateType;
    private final IFormView view;

    public FormOperate(String operateKey, String operateType, IFormView view) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public IFormView getView() {
        return view;
    }
}
