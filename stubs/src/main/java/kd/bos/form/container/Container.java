// Stand-in for the platform's Container: a panel holding controls; controls added at run time are logged.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import standin.FormView;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public Container(FormView view, String key) {
        super(view, key);
    }

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> controls) {
        view.record(getKey(), "controls", controls);
    }
}
