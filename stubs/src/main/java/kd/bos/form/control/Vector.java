// Stand-in for the platform's Vector control: an icon that can be clicked.
package kd.bos.form.control;

import standin.FormView;

public class Vector extends Control {

    public Vector(FormView view, String key) {
        super(view, key);
    }
}
