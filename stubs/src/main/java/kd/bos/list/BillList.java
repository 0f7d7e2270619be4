// Stand-in for the platform's BillList: the grid of a list view (key "billlistap"); it works on its list.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public BillList(ListView view, String key) {
        super(view, key);
    }

    private ListView list() {
        return (ListView) view;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        view.listen("listrowclick", getKey(), listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        view.listen("package", getKey(), listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    /** The row that has the focus; null when none. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = list().getFocusRowPkId();
        return pk == null ? null : list().currentRows().stream()
                .filter(row -> row.equals(new ListSelectedRow(pk))).findFirst().orElse(null);
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return list().currentRows();
    }

    public void setCellStyle(List<CellStyle> styles) {
        view.record(getKey(), "cellStyle", styles);
    }

    public void refresh() {
        list().refresh();
    }
}
