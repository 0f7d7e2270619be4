// Stand-in for the platform's BeforeWriteDataEventArgs: the template rows of an export and the record of
// each row.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeWriteDataEventArgs {

    private final List<Map<Integer, Map<String, Object>>> tplDataRows;
    private final Map<Integer, Map<String, Object>> rowDataPkIds;

    /**
     * @param tplDataRows  the rows: column index to cell {"key": column key, "val": value}
     * @param rowDataPkIds row number (from 1) to {entity id: primary key}
     */
    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows, Map<Integer, Map<String, Object>> rowDataPkIds) {
        this.tplDataRows = tplDataRows;
        this.rowDataPkIds = rowDataPkIds;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public Map<Integer, Map<String, Object>> getRowDataPkIds() {
        return rowDataPkIds;
    }
}
