// Stand-in for the platform's EntryImptBillData: one row of an entry import, its data keyed by the entry.
package kd.hrmp.hies.multientry.common.dto;

import com.alibaba.fastjson.JSONObject;

public class EntryImptBillData {

    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;

    /** @param data {entry key: the row's fields, references as {"id", "number", "name", "$basedataentity"}} */
    public EntryImptBillData(String sheetName, int startIndex, int endIndex, JSONObject data) {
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
