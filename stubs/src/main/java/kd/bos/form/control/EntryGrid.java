// Stand-in for the platform's EntryGrid: the grid of an entry. The rows selected and the current row are
// kept with the view's model; the grid's listeners are kept by the view. A row the plugin selects is clicked by
// the client afterwards.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import standin.FormView;
import standin.Host;

public class EntryGrid extends Control {

    public EntryGrid(FormView view, String key) {
        super(view, key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        view.listen("hyperlink", getKey(), listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        view.listen("bind", getKey(), listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        view.listen("package", getKey(), listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        view.listen("rowclick", getKey(), listener);
    }

    /** The rows selected; when none was selected, the current row (none when there is no current row). */
    public int[] getSelectRows() {
        return view.model().selectedRows(getKey());
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    /**
     * Selects rows from plugin code; the client then clicks the first, the focused row, in its next request (the
     * host plays it once the current event has finished) when the form is still open.
     */
    public void selectRows(int[] rows) {
        view.model().selectRows(getKey(), rows);
        if (rows.length > 0) {
            Host.request(view.getPageId() + " rowclick " + getKey(), () -> {
                if (Host.viewByPage(view.getPageId()) == view) {
                    view.effect("client clicks row " + rows[0] + " of " + getKey());
                    view.rowClick(getKey(), rows[0]);
                }
            });
        }
    }

    public void setCellStyle(List<CellStyle> styles) {
        view.record(getKey(), "cellStyle", styles);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        view.record(getKey() + "." + fieldKey, property, value);
    }
}
