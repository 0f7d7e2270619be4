// Stand-in for the platform's BasedataEdit: the editor of a basedata field, whose F7 list the host opens.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import standin.FormView;

public class BasedataEdit extends FieldEdit {

    public BasedataEdit(FormView view, String key) {
        super(view, key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        view.listen("beforef7", getKey(), listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        view.listen("afterf7", getKey(), listener);
    }

    /** Opens the field's F7 list (on the entry's current row for an entry field). */
    public void click() {
        view.f7(getKey(), view.model().currentRowOf(getKey()), null);
    }
}
