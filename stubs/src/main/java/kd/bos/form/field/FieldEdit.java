// Stand-in for the platform's FieldEdit: the editor control of a field.
package kd.bos.form.field;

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
}
