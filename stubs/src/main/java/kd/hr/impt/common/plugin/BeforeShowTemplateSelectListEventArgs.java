// Stand-in for the platform's BeforeShowTemplateSelectListEventArgs: the filters of the import templates listed.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeShowTemplateSelectListEventArgs {

    private List<QFilter> qFilterList;

    public BeforeShowTemplateSelectListEventArgs(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }
}
