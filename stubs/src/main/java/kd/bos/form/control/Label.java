// Stand-in for the platform's Label control.
package kd.bos.form.control;

import standin.FormView;

public class Label extends Control {

    public Label(FormView view, String key) {
        super(view, key);
    }

    public void setText(String text) {
        view.record(getKey(), "text", text);
    }
}
