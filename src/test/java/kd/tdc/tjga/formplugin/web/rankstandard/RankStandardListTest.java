/*
 * Plays the rank-standard list script and checks the rows shown and the isexistexception flag
 * stored on records 901 to 903 after the list recomputes it. Opening the same list with the
 * showhisversion option is expected to narrow the columns, hide three buttons and write nothing to
 * Store.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Store;
import standin.PlatformTest;

/** RankStandardList on the list of tjga_rankstandardinfo, on the list script's data. */
class RankStandardListTest extends PlatformTest {

    @Test
    void listsByNumberAfterRecomputingTheExceptionFlag() {
        FormView view = play(script("rankstandard-list"));
        // Rows are compared as ids in display order, expected here to follow the record number.
        assertEquals(List.of(901L, 902L, 903L), view.state("list", "rows"));
        // 902's job now has three levels for two rows, 903 is based on grades: both are exceptions
        assertEquals("1", Store.load("tjga_rankstandardinfo", 902L).getString("isexistexception"));
        assertEquals("0", Store.load("tjga_rankstandardinfo", 901L).getString("isexistexception"));
        assertEquals("1", Store.load("tjga_rankstandardinfo", 903L).getString("isexistexception"));
    }

    @Test
    void theHistoryListHidesItsButtonsAndKeepsTheFlag() {
        JSONObject script = script("rankstandard-list");
        script.getJSONObject("open").put("customParams", JSONObject.parseObject("{\"option\": \"showhisversion\"}"));
        FormView view = play(script);
        assertEquals(List.of("number", "name", "job.name", "basedon", "status", "enable"), view.state("list", "columns"));
        for (String button : List.of("insertdatabtn", "confirmchange", "deletehisbtn")) {
            // The button key is passed as the assertion message so a failure names the button that
            // stayed visible.
            assertEquals(Boolean.FALSE, view.state(button, "visible"), button);
        }
        // An empty Store.written() shows the history view leaves every stored flag as it was.
        assertTrue(Store.written().isEmpty());
    }
}
