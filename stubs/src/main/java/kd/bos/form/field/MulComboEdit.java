// Stand-in for the platform's MulComboEdit: the editor of a multi-select combo field.
package kd.bos.form.field;

import standin.FormView;

public class MulComboEdit extends ComboEdit {

    public MulComboEdit(FormView view, String key) {
        super(view, key);
    }
}
