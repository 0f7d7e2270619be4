// Stand-in for the platform's Tab: a container of tab pages, one of them current.
package kd.bos.form.container;

import standin.FormView;

public class Tab extends Container {

    /** the page current when none was activated: the first of the metadata's "tab:<page>|<page>" */
    private final String firstPage;

    public Tab(FormView view, String key, String firstPage) {
        super(view, key);
        this.firstPage = firstPage;
    }

    public void activeTab(String tabKey) {
        view.record(getKey(), "currentTab", tabKey);
    }

    /** The page activated last (by the code or by the user); before any, the first page (null when unknown). */
    public String getCurrentTab() {
        Object current = view.state(getKey(), "currentTab");
        return current == null ? firstPage : (String) current;
    }
}
