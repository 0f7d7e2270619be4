// Stand-in for the platform's Control: a control of a form; what it is asked is kept by the view and logged.
package kd.bos.form.control;

import standin.FormView;

public class Control {

    protected final FormView view;
    private final String key;

    public Control(FormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
