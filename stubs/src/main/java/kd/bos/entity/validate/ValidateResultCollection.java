// Stand-in for the platform's ValidateResultCollection: the check results of an operation.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection implements Serializable {

    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
