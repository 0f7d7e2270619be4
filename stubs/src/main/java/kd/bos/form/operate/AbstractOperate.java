// Stand-in for the platform's AbstractOperate: an operation invoked on a form or list, with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String operateName;
    private final IFormView view;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String operateName, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.view = view;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return new LocaleString(operateName);
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
