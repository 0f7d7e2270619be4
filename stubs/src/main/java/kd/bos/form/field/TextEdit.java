// Stand-in for the platform's TextEdit: the editor of a text field.
package kd.bos.form.field;

import standin.FormView;

public class TextEdit extends FieldEdit {

    public TextEdit(FormView view, String key) {
        super(view, key);
    }
}
