// Stand-in for the platform's DecimalEdit: the editor of a decimal field.
package kd.bos.form.field;

import standin.FormView;

public class DecimalEdit extends FieldEdit {

    public DecimalEdit(FormView view, String key) {
        super(view, key);
    }
}
