// Stand-in for the platform's Control: a control of a form; what it is asked is kept by the view and logged.
// Controls built from metadata at run time (buildRuntimeControl) belong to no view.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TipsListener;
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

    public void addClickListener(ClickListener listener) {
        view.listen("click", key, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        view.listen("itemclick", key, listener);
    }

    public void addTipsListener(TipsListener listener) {
        view.listen("tips", key, listener);
    }

    /** The statuses the control is locked in, e.g. "VIEW,AUDIT"; "" when none was set. */
    public String getLock() {
        Object lock = view.state(key, "lock");
        return lock == null ? "" : lock.toString();
    }
}
