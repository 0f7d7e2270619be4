// Stand-in for the platform's BasedataEdit: the editor of a basedata field, whose F7 list the host opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import standin.FormView;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(FormView view, String key) {
        super(view, key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> beforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
