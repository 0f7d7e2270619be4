// Stand-in for the platform's BeforeInitValidatorEventArgs (bill import): the validators the plugins add.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {

    private final List<AbstractValidateHandler> validators = new ArrayList<>();

    public void setValidator(ValidatorEnum slot, AbstractValidateHandler validator) {
        validators.add(validator);
    }

    /** The validators added, in order. */
    public List<AbstractValidateHandler> getValidators() {
        return validators;
    }
}
