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
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The stand-in records every result and shows no message of its own, so this changes nothing. */
    public void setShowMessage(boolean showMessage) {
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

    /** The stand-in's way to refuse a row: adds its error and makes the result unsuccessful. */
    public void addError(Object pkValue, String message) {
        if (validateResult.getValidateErrors().isEmpty()) {
            validateResult.getValidateErrors().add(new ValidateResult());
        }
        validateResult.getValidateErrors().get(0).getAllErrorInfo().add(new OperateErrorInfo(pkValue, message));
        success = false;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed ") + successPkIds + (success ? "" : " " + getAllErrorOrValidateInfo());
    }
}
