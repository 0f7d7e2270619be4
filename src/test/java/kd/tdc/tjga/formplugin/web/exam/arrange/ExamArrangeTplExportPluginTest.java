/*
 * Plays the exam-arrange-export script and compares each exported row's cell values with the
 * arrangement and its application. values collects the val entry of each cell in the row map's
 * iteration order.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Exports;
import standin.PlatformTest;

/** ExamArrangeTplExportPlugin on the export of tjga_examschedule. */
class ExamArrangeTplExportPluginTest extends PlatformTest {

    private static List<Object> values(Map<Integer, Map<String, Object>> row) {
        return row.values().stream().map(cell -> cell.get("val")).collect(Collectors.toList());
    }

    @Test
    void cellsAreFilledFromTheArrangementAndItsApplication() {
        play(script("exam-arrange-export"));
        assertEquals(List.of("Zhang San", "E201", "HQ", "R&D Center", "Senior Engineer", "P6", "L3", "Ext A,Zhou Ba", "Ext C", ""),
                values(Exports.rows().get(0)));
        // A second row whose application lacks org, post and grade data exports empty strings in
        // those cells, not nulls.
        assertEquals(List.of("Wang Wu", "E202", "", "", "", "", "", "", "Zhou Ba", ""), values(Exports.rows().get(1)));
    }
}
