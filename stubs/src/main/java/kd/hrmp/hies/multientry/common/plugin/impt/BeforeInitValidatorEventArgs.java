// Stand-in for the platform's BeforeInitValidatorEventArgs (entry import): the validators the plugins add,
// and the model of the form imported into.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs {

    private final IDataModel dataModel;
    private final List<AbstractEntryValidateHandler> validators = new ArrayList<>();

    public BeforeInitValidatorEventArgs(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    /** Adds the validator; several may share a slot. */
    public void setValidator(EntryValidatorEnum slot, AbstractEntryValidateHandler validator) {
        validators.add(validator);
    }

    /** The validators added, in order. */
    public List<AbstractEntryValidateHandler> getValidators() {
        return validators;
    }
}
