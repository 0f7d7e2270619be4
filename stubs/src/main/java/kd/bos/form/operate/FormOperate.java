// Stand-in for the platform's FormOperate: an operation invoked on a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String operateName, IFormView view, OperateOption option) {
        super(operateKey, operateName, view, option);
    }
}
