// Stand-in for the platform's ListDataProvider: loads a page of a list's rows (the entity's stored rows that
// pass the list's filters, in its order) and has their cells formatted by the list's plugins.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private ListView listView;
    private List<QFilter> filters;
    private String orderBy;

    void setContext(ListView listView, List<QFilter> filters, String orderBy) {
        this.listView = listView;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = listView.load(filters, orderBy, start, limit);
        listView.packageData(page);
        return page;
    }
}
