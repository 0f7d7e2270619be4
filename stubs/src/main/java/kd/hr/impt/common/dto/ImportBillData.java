// Stand-in for the platform's ImportBillData: one bill of a bill import, its data keyed by the entity id.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;

    /** @param data {entity id: the bill's fields, entries as arrays of rows, references as {"id", ...}} */
    public ImportBillData(String sheetName, int startIndex, int endIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
