// Stand-in for the platform's Tab: a container of tab pages, one of them current.
package kd.bos.form.container;

import standin.FormView;

public class Tab extends Container {

    public Tab(FormView view, String key) {
        super(view, key);
    }

    public void activeTab(String tabKey) {
        view.record(getKey(), "currentTab", tabKey);
    }

    /** The page activated last (by the code or by the user); null before any. */
    public String getCurrentTab() {
        return (String) view.state(getKey(), "currentTab");
    }
}
