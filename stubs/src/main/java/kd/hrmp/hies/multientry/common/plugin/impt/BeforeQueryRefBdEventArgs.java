// Stand-in for the platform's BeforeQueryRefBdEventArgs (entry import): the filters of a reference look-up.
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeQueryRefBdEventArgs {

    private final String fieldId;
    private final String baseDataName;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String fieldId, String baseDataName, QFilter[] filters) {
        this.fieldId = fieldId;
        this.baseDataName = baseDataName;
        this.filters = filters;
    }

    /** The field of the cell. */
    public String getFieldId() {
        return fieldId;
    }

    /** The referenced entity. */
    public String getBaseDataName() {
        return baseDataName;
    }

    /** The look-up is the import's own (always, in the stand-in). */
    public boolean isImportInvoke() {
        return true;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    /** A list of the filters that can grow. */
    public List<QFilter> arrayToList(QFilter[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
