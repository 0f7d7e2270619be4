// Stand-in for the platform's CustomControl: a control drawn by custom client code; it raises custom
// events (runner step "event") and is sent data.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import standin.FormView;

public class CustomControl extends Control {

    public CustomControl(FormView view, String key) {
        super(view, key);
    }

    public void setData(Object data) {
        view.record(getKey(), "data", data);
    }
}
