/*
 * Checks which columns and filter defaults the assessment and review bill list plugins produce.
 * Each test opens a list, either directly with openList or by replaying a JSON script. It then
 * compares the view's recorded state for the list columns, list rows and filter defaults with the
 * expected values. The expected column lists are built by appending grade or level columns to the
 * shared COMMON prefix.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.FormView;
import standin.Host;
import standin.PlatformTest;

/** AssessBaseBillListPlugin (on tjga_empapply's list) and ExamBaseBillListPlugin (on tjga_cerapply's). */
class BaseBillListPluginTest extends PlatformTest {

    /**
     * Columns expected on both lists, ahead of the grade- or level-specific ones.
     */
    private static final List<String> COMMON = List.of("billno", "employee.name", "assessplan.name");

    /**
     * Copies into a new list so the immutable COMMON is never touched; with("a", "b") yields the
     * three common columns followed by a and b.
     */
    private static List<String> with(String... columns) {
        List<String> all = new ArrayList<>(COMMON);
        all.addAll(List.of(columns));
        return all;
    }

    @Test
    void assessBillListHidesTheGradeColumnsWhenBasedOnLevel() {
        // The parameter is set before the list opens so the plugin sees it while building columns;
        // with "10" only the level columns are expected.
        Host.setParam("tjga.basedon", "10");
        FormView view = openList("tjga_empapply", Map.of());
        assertEquals(with("promoentry.currjoblevel.name", "promoentry.supjoblevel.name"), view.state("list", "columns"));
    }

    @Test
    void reviewBillListHidesTheLevelColumnsOtherwise() {
        FormView view = openList("tjga_cerapply", Map.of());
        assertEquals(with("promoentry.currjobgrade.name", "promoentry.supjobgrade.name"), view.state("list", "columns"));
        // Opened directly with no custom parameters, so no plan-status default is expected.
        assertNull(view.state("filter assessplan.planstatus", "default"));
    }

    @Test
    void reviewBillListFromTheWorktopFiltersThePlanAndAssessingStatus() {
        FormView view = play(script("reviewbill-list"));
        assertEquals("8", view.state("filter assessplan.name", "default"));
        assertEquals("1", view.state("filter assessplan.planstatus", "default"));
        assertEquals(List.of(1L), view.state("list", "rows"));

        JSONObject script = script("reviewbill-list");
        // A plan-name parameter of "0" drops the plan-name default, while the status default and
        // the single row stay unchanged.
        script.getJSONObject("open").getJSONObject("customParams").put("assessplan.name", "0");
        view = play(script);
        assertNull(view.state("filter assessplan.name", "default"));
        assertEquals("1", view.state("filter assessplan.planstatus", "default"));
        assertEquals(List.of(1L), view.state("list", "rows"));
    }
}
