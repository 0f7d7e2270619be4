/*
 * Plays recorded scripts on the promotion nomination form tjga_promotion and checks the advice
 * values, pickers, cell styles, visibility, saved bills and change logs that result. Each test
 * loads a named script and may edit its seed JSON or replace its action list. It then hands the
 * script to play, which returns the FormView it ran on. Assertions read that view's model, the
 * per-control state it keeps, the effect lines recorded by Host and the bills in Store.
 * promotionRow edits seed data, so it only has an effect before play; row reads the played model.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.Json;
import standin.PlatformTest;
import standin.Store;

class PromotionEditTest extends PlatformTest {

    /**
     * Walks the seed JSON to the first tjga_promotion bill, then to its entryentity array at index
     * row, so a test can change an entry before the form loads it.
     */
    static JSONObject promotionRow(JSONObject script, int row) {
        return row(script, "tjga_promotion", 0).getJSONArray("entryentity").getJSONObject(row);
    }

    /**
     * Reads the live entry row after play, so the assertion sees the values the form plugin wrote,
     * not the seeded ones.
     */
    static DynamicObject row(FormView view, int row) {
        return view.getModel().getEntryRowEntity("entryentity", row);
    }

    @Test
    void adviceFillsTheSuggestedJobAndGradeCountsAndHighlights() {
        FormView view = play(script("promotion-advice"));
        // step-up: the current job, and the next grade by seq of its standard (G6 -> G7)
        assertEquals(201L, row(view, 0).getLong("supjob.id"));
        assertEquals(103L, row(view, 0).getLong("supjobgrade.id"));
        // skip-up: a job without a standard is refused, then another job's grade is picked from its standard
        assertEffect("[tjga_promotion] error: 所选的建议职位没有对应的职级标准，请重新选择建议职位或联系HR。");
        assertEffect("[tjga_promotion] f7 supjobgrade filters [id in [103, 104]]: rows [103, 104]");
        assertEquals(202L, row(view, 1).getLong("supjob.id"));
        assertEquals(104L, row(view, 1).getLong("supjobgrade.id"));
        // After the script, both rows carry a suggestion, and the header field suppronum reads 2.
        assertEquals(2, view.getModel().getDataEntity().getInt("suppronum"));
        // Only the last cellStyle effect is compared. It colours supadvice, supjob and supjobgrade
        // of row 1 alone, the skip-up row, with one shared colour.
        List<String> styles = effects("[tjga_promotion] entryentity.cellStyle");
        assertEquals("[tjga_promotion] entryentity.cellStyle = [{\"fieldKey\":\"supadvice\",\"foreColor\":\"#FF6600\",\"row\":1},"
                + "{\"fieldKey\":\"supjob\",\"foreColor\":\"#FF6600\",\"row\":1},{\"fieldKey\":\"supjobgrade\",\"foreColor\":\"#FF6600\",\"row\":1}]",
                styles.get(styles.size() - 1));
        // With this grade-based plan the level field stays hidden, and the advice combo offers
        // item 10 together with 30 and 40.
        assertFalse(view.isVisible("supjoblevel"));
        assertEquals("[\"10=维持职等\",\"30=逐级晋升\",\"40=跳级晋升\"]", Json.show(view.state("supadvice", "comboItems")));
    }

    @Test
    void aLevelPlanShowsLevelsAndStepsUpToTheNextLevel() {
        // The action list replaces the script's own: click row 0, then set its advice to 30
        // (step-up).
        JSONObject script = script("promotion-advice", "[{\"rowclick\": \"entryentity\", \"row\": 0}, {\"set\": \"supadvice\", \"value\": \"30\", \"row\": 0}]");
        // basedon 10 makes the plan level-based, so grade is hidden, level is shown and the combo
        // offers item 20 instead of 10.
        row(script, "tjga_assessplan", 0).put("basedon", "10");
        // The three levels are ordered by joblevelseq, but the standard below lists only 111 and
        // 113. So the next level above the current 111 is 113, not 112.
        script.getJSONObject("data").put("hbjm_joblevelhr", JSON.parseArray("[{\"id\": 111, \"name\": \"L1\", \"joblevelseq\": 1}, "
                + "{\"id\": 112, \"name\": \"L2\", \"joblevelseq\": 2}, {\"id\": 113, \"name\": \"L3\", \"joblevelseq\": 3}]"));
        row(script, "tjga_rankstandardinfo", 0).put("rankstdablentry", JSON.parseArray("[{\"joblevel\": 111}, {\"joblevel\": 113}]"));
        promotionRow(script, 0).put("currjoblevel", 111);
        FormView view = play(script);
        assertEquals(113L, row(view, 0).getLong("supjoblevel.id"));
        // A level plan writes no grade suggestion on the row.
        assertNull(row(view, 0).get("supjobgrade"));
        assertFalse(view.isVisible("supjobgrade"));
        assertTrue(view.isVisible("supjoblevel"));
        assertEquals("[\"20=维持职级\",\"30=逐级晋升\",\"40=跳级晋升\"]", Json.show(view.state("supadvice", "comboItems")));
    }

    @Test
    void thePickersRefuseUntilTheirRuleIsMet() {
        // Row 1 is clicked and both of its pickers are opened; then row 0 is clicked and its grade
        // picker is opened.
        JSONObject script = script("promotion-advice", "[{\"rowclick\": \"entryentity\", \"row\": 1}, {\"f7\": \"supjob\", \"row\": 1},"
                + " {\"f7\": \"supjobgrade\", \"row\": 1}, {\"rowclick\": \"entryentity\", \"row\": 0}, {\"f7\": \"supjobgrade\", \"row\": 0}]");
        // Row 0 gets skip-up advice 40 and job 201, so its grade picker reaches the grade
        // comparison and fails there. Row 1 has no advice, so its job picker is refused, and
        // having no job its grade picker is refused too.
        promotionRow(script, 0).putAll(Map.of("supadvice", "40", "supjob", 201, "sysreason", "50"));
        play(script);
        // Only tip, error and cancelled lines are kept, in their order, so each refusal is
        // followed by the cancellation of its own picker.
        assertEquals(List.of("[tjga_promotion] tip: 请先填写“提名人晋升建议”。", "[tjga_promotion] f7 supjob: cancelled",
                "[tjga_promotion] tip: 请先填写“提名人建议职位”。", "[tjga_promotion] f7 supjobgrade: cancelled",
                "[tjga_promotion] error: 建议职位的职等均小于该员工现职等。", "[tjga_promotion] f7 supjobgrade: cancelled"),
                Host.effects().stream().filter(line -> line.contains("tip: ") || line.contains("error: ") || line.contains(": cancelled")).toList());
    }

    @Test
    void skipUpInTheSameJobOffersOnlyGradesTwoAbove() {
        JSONObject script = script("promotion-advice", "[{\"f7\": \"supjobgrade\", \"row\": 0}, {\"rowclick\": \"entryentity\", \"row\": 1},"
                + " {\"f7\": \"supjobgrade\", \"row\": 1}]");
        // Both rows ask for skip-up within job 201. Row 1 is also set to current grade 103.
        promotionRow(script, 0).putAll(Map.of("supadvice", "40", "supjob", 201));
        promotionRow(script, 1).putAll(Map.of("supadvice", "40", "supjob", 201, "currjobgrade", 103));
        play(script);
        // Row 0 is offered only 104. Row 1, already at 103, has no grade two steps above, so it
        // gets an error and an empty filter.
        assertEffect("[tjga_promotion] f7 supjobgrade filters [id in [104]]: rows [104]");
        assertEffect("[tjga_promotion] error: 该员工现职等之上没有可跨级晋升的职等，请选择逐级晋升或更换建议职位。");
        assertEffect("[tjga_promotion] f7 supjobgrade filters [id in []]: rows []");
    }

    @Test
    void removeAndRestoreSaveTheBillAndLogTheChange() {
        // The promotion-remove script removes row 0 and restores row 2, then starts a second
        // restore and cancels it.
        FormView view = play(script("promotion-remove"));
        DynamicObject bill = Store.load("tjga_promotion", 1L);
        assertTrue(bill.getDynamicObjectCollection("entryentity").get(0).getBoolean("isremove"));
        assertFalse(bill.getDynamicObjectCollection("entryentity").get(2).getBoolean("isremove"));
        // the cancelled restore wrote nothing: one REMOVE and one RESTORE log of the promotion, under the bill's org
        List<DynamicObject> logs = Store.query("tjga_changelog", null, "id");
        // Each log is reduced to "createtype employee.id", giving one remove (20) of employee 21
        // and one restore (30) of employee 23.
        assertEquals(List.of("20 21", "30 23"), logs.stream().map(log -> log.getString("createtype") + " " + log.getLong("employee.id")).toList());
        assertTrue(logs.stream().allMatch(log -> "10".equals(log.getString("biztype")) && log.getLong("org.id") == 10L && log.getLong("creator.id") == 7L));
        assertEquals(Boolean.TRUE, view.state("changelogflex", "visible"));
        // Row 0 is removed, so its operation column offers only restore.
        assertEquals(List.of("restore"), view.state("entryentity[0].operationcolumnap1", "items"));
        // The change log view is opened with the plan's biz type, id and name as parameters, and
        // it shows the count 2.
        assertEquals(List.of(Map.of("bizType", "10", "assessPlanId", "8", "assessPlanName", "2026 晋升评定")),
                params("[tjga_promotion] shows tjga_viewchangelog "));
        assertEquals("2", Host.view("tjga_viewchangelog").state("changenumlab", "text"));
    }

    @Test
    void theReasonDetailShowsTheEligibilityConditionsOfTheReason() {
        FormView view = play(script("promotion-reasondetail"));
        List<JSONObject> shown = params("[tjga_promotion] shows tjga_reasondetail ");
        // Row 0 passed its reason check. Its detail carries job, next grade, reason code, both
        // service ages, and the common channel's description, rule and checkbox text.
        assertEquals(Map.of("curJobName", "工程师", "nextJobGradeName", "G7", "sysReason", "10", "divisionage", "4.5", "positiongradeage", "2.5",
                "common-description", "司龄满3年且现职等满2年", "common-rule", "entservicelen >= 3 AND gradeduration >= 2",
                "checkboxfield", "xxx checkboxfield：否"), shown.get(0));
        // not passed: the next grade of the standard above the current one, and the conditions of both channels
        assertEquals("G6", shown.get(1).get("nextJobGradeName"));
        assertEquals("司龄满5年", shown.get(1).get("common-description"));
        assertEquals("award = province", shown.get(1).get("green-rule"));
        // a reason without detail (grade already highest) hides the button
        assertEquals(List.of(), view.state("entryentity[2].operationcolumnap", "items"));
        // No items were ever set for row 0, while row 2 gets an empty list, which hides its detail
        // button.
        assertNull(view.state("entryentity[0].operationcolumnap", "items"));
    }

    @Test
    void aCommittedBillIsReadOnlyAndACommitRefreshesItsList() {
        play(script("promotion-committed"));
        // After the commit the bill sends actions to its list, which reloads rows 1 and 2.
        assertEffect("[tjga_promotion list] list.rows = [1,2]");
        assertEffect("[tjga_promotion] sends the actions of tjga_promotion list");
        FormView committed = Host.view("tjga_promotion");
        // A committed bill opens in VIEW with a caption built from bill, plan and department
        // names. The commit button and operation column are hidden, and prostatuscommited replaces
        // prostatus.
        assertEquals("晋升提名-2026 晋升提名-研发部", committed.state("form", "caption"));
        assertEquals("VIEW", String.valueOf(committed.state("form", "billStatus")));
        assertFalse(committed.isVisible("bar_commit"));
        assertFalse(committed.isVisible("operationcolumnap1"));
        assertFalse(committed.isVisible("prostatus"));
        assertTrue(committed.isVisible("prostatuscommited"));
    }

    @Test
    void aFinishedPlanMakesANominatingBillReadOnly() {
        // An empty action list only loads the form, so what is checked comes from loading alone.
        JSONObject script = script("promotion-advice", "[]");
        // Plan status 3 puts the nominating bill in VIEW. prostatus stays visible because the bill
        // itself was not committed.
        row(script, "tjga_assessplan", 0).put("planstatus", "3");
        FormView view = play(script);
        assertEquals("VIEW", String.valueOf(view.state("form", "billStatus")));
        assertFalse(view.isVisible("operationcolumnap1"));
        assertEquals(List.of(), view.state("entryentity[0].operationcolumnap1", "items"));
        assertTrue(view.isVisible("prostatus"));
    }
}
