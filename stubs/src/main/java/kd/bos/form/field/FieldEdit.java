// Stand-in for the platform's FieldEdit: the editor control of a field.
package kd.bos.form.field;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import standin.FormView;

public class FieldEdit extends Control {

    public FieldEdit(FormView view, String key) {
        super(view, key);
    }

    public void setCaption(LocaleString caption) {
        view.record(getKey(), "caption", caption.getLocaleValue());
    }

    /** A field that must be filled: saving and submitting fail while it is empty. */
    public void setMustInput(boolean mustInput) {
        view.record(getKey(), "mustInput", mustInput);
    }

    /** Whether the user may edit the field: the form is not opened for viewing and the field is not disabled. */
    public boolean checkEditFieldStatus() {
        return view.getFormShowParameter().getStatus() != OperationStatus.VIEW
                && !Boolean.FALSE.equals(view.state(getKey(), "enable"));
    }
}
