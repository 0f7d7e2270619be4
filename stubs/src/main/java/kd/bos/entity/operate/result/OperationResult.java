// Stand-in for the platform's OperationResult: the outcome of an operation, the rows it was done on and the
// errors of the rows it refused.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {

    private boolean success = true;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Whether the host shows the result's errors after the operation (see standin.FormView.invokeOperation). */
    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Every error of the checks, in order. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        for (ValidateResult result : validateResult.getValidateErrors()) {
            infos.addAll(result.getAllErrorInfo());
        }
        return infos;
    }

    /**
     * The stand-in's way to refuse a row: adds its error to the validate result of the check that refuses it
     * (the check's result joins the others at its first error) and makes the result unsuccessful.
     */
    public void addError(ValidateResult check, Object pkValue, String message) {
        if (!validateResult.getValidateErrors().contains(check)) {
            validateResult.getValidateErrors().add(check);
        }
        check.getAllErrorInfo().add(new OperateErrorInfo(pkValue, message));
        success = false;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed ") + successPkIds + (success ? "" : " " + getAllErrorOrValidateInfo());
    }
}
