// Stand-in for the platform's MulBasedataEdit: the editor of a multi-select basedata field.
package kd.bos.form.field;

import standin.FormView;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(FormView view, String key) {
        super(view, key);
    }
}
