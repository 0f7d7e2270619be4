// Stand-in for the platform's ImportLog: the row errors of an import, by sheet and row; each is recorded in
// the effect log.
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Host;

public class ImportLog {

    private final Map<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new LinkedHashMap<>();

    /** Adds the message to each row from start to end index of the sheet. */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        ConcurrentHashMap<Integer, ImportRowErrorLog> rows = rowErrors.computeIfAbsent(sheetName, k -> new ConcurrentHashMap<>());
        for (int index = startIndex; index <= endIndex; index++) {
            rows.computeIfAbsent(index, k -> new ImportRowErrorLog()).getMessages().add(message);
        }
        Host.effect("import: " + sheetName + " row " + startIndex + (endIndex > startIndex ? "-" + endIndex : "") + ": " + message);
    }

    /** Sheet name to row index to the row's errors. */
    public Map<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }
}
