// Stand-in for the platform's OperationColumn: an entry grid's column of operation buttons; it is the source
// of the grid's package-data events for its cells, whose value is the list of its items.
package kd.bos.form.control;

import standin.FormView;

public class OperationColumn extends Control {

    public OperationColumn(FormView view, String key) {
        super(view, key);
    }
}
