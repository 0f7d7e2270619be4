// Stand-in for the platform's Image control.
package kd.bos.form.control;

import standin.FormView;

public class Image extends Control {

    public Image(FormView view, String key) {
        super(view, key);
    }

    public void setUrl(String url) {
        view.record(getKey(), "url", url);
    }
}
