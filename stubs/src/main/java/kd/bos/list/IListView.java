// Stand-in for the platform's IListView: the view of an open list; kd.bos.mvc.list.ListView implements it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    /** The primary key of the row the user is on; null when none. */
    Object getFocusRowPkId();

    void showOperationResult(OperationResult result, String title);

    void clearSelection();

    void refresh();
}
