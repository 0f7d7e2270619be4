/*
 * Tests the review-bill edit plugin by replaying the bill-review script after editing rows of its
 * seeded data. The scripted steps are often removed so only the opening runs. Most tests pick a
 * reviewer row, invoke viewdetails and read the custom parameters of the opened evaluation form.
 * There, the total score, result and schedule come from the reviewer's scores weighed against the
 * rank standard. The remaining tests check the terminated banner and whether the bill opens for
 * view or edit.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

/** ExamBaseBillEditPlugin on a decider assessment (scripts/bill-review.json) and the other review bills. */
class ExamBaseBillEditPluginTest extends PlatformTest {

    /** The review bill of the script opened with no steps, then the reviewer row chosen and its details asked for. */
    private static Map<String, Object> details(JSONObject script, int reviewer) {
        // With the steps removed only the opening runs, so the caller's data edits are the only
        // difference between cases.
        script.remove("steps");
        FormView view = play(script);
        view.select("reviewevaluateentry", new int[]{reviewer});
        view.invokeOperation("viewdetails");
        FormView slide = Host.view("tjga_evaluation");
        // Null when no evaluation form opened, which the tests use to assert that details were
        // refused.
        return slide == null ? null : slide.getFormShowParameter().getCustomParams();
    }

    @Test
    void terminatedReviewShowsItsBannerMaterialsAndReviewerDetails() {
        JSONObject script = script("bill-review");
        // Without the scripted steps the bill is checked as opened, with its status taken from the
        // seeded review.
        script.remove("steps");
        FormView view = play(script);
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertTrue(view.isVisible("terminatedap"));
        assertTrue(view.isVisible("applymaterialentry"));
        assertEquals("Patent CN-2025-0042", view.getModel().getEntryEntity("applymaterialentry").get(1).getString("description"));
        // Closing the warning hides the terminated banner without reopening the bill.
        view.click("closewarn");
        assertFalse(view.isVisible("terminatedap"));

        view.select("reviewevaluateentry", new int[]{0});
        view.invokeOperation("viewdetails");
        // Reviewer row 0 has scored items, so the evaluation form receives its total, result and
        // answers.
        Map<String, Object> params = Host.view("tjga_evaluation").getFormShowParameter().getCustomParams();
        // 8.5×30% rounded to one decimal (the form's scale) + 9×30% + 7.25×40%
        assertEquals("8.20", params.get("allScore"));
        assertEquals("1", params.get("radiogroupfield"));
        assertEquals("Strong system design", params.get("textareafield"));
        assertEquals(102L, params.get("resoerId"));
        assertEquals("1101", params.get("examAssessId"));
        assertEquals("801", params.get("reviewformv"));
        // The schedule arrives as a JSON string and is parsed back to check its fields.
        JSONObject schedule = JSON.parseObject((String) params.get("examScheduleInfo"));
        assertEquals("Panel defence", schedule.getString("exammode"));
        assertEquals(90, schedule.getIntValue("exampart"));
        assertEquals("Statement, questions, vote", schedule.getString("examflow"));
    }

    @Test
    void systemUserReviewerShowsHandlerAndNoScore() {
        // Row 2 is a system-user reviewer, so handler name and time are passed instead,
        // examAssessId is an empty string and no score or result is passed.
        Map<String, Object> params = details(script("bill-review"), 2);
        assertEquals("Wang Fang U071", params.get("showHandlerName"));
        assertEquals("2026-03-03", params.get("showHandleTime"));
        assertEquals(71L, params.get("empresoerId"));
        assertEquals("", params.get("examAssessId"));
        assertNull(params.get("allScore"));
        assertNull(params.get("radiogroupfield"));
    }

    @Test
    void unweightedStarReviewAddsRankNumbersAndOnlyPassOrFailIsMarked() {
        JSONObject script = script("bill-review");
        // Review type "40" with five stars and weighting turned off in the rank standard makes the
        // total the plain sum of the rank numbers, 4 + 5 = 9.00.
        row(script, "tjga_reviewform", 0).putAll(Map.of("reviewtype", "40", "scoreweight", 2, "starnum", 5));
        row(script, "tjga_rankstandardinfo", 0).put("isweighton", false);
        JSONObject reviewer = row(script, "tjga_empapply", 0).getJSONArray("reviewevaluateentry").getJSONObject(0);
        // The exam result "20" is expected back as radio value "2".
        reviewer.put("examres", "20");
        reviewer.put("reviewevaluatesubentry", JSON.parseArray("[{\"capitemvid\": 601, \"ranknum\": 4}, {\"capitemvid\": 603, \"ranknum\": 5}]"));
        Map<String, Object> params = details(script, 0);
        assertEquals("9.00", params.get("allScore"));
        assertEquals("2", params.get("radiogroupfield"));
        assertEquals(false, params.get("isweighton"));

        // Switching the same rows to review type "10" leaves no total at all.
        row(script, "tjga_reviewform", 0).put("reviewtype", "10");
        assertNull(details(script, 0).get("allScore"));
    }

    @Test
    void aScoredItemOutsideTheRankStandardIsLeftOutOfTheWeightedTotal() {
        JSONObject script = script("bill-review");
        // Item 604 is scored 6 but is not among the rank standard's items, so the total stays
        // 8.20.
        data(script, "hbss_capacityitem").add(JSON.parseObject("{\"id\": 604, \"number\": \"I04\", \"name\": \"Mentoring\", \"group\": 502}"));
        row(script, "tjga_empapply", 0).getJSONArray("reviewevaluateentry").getJSONObject(0).getJSONArray("reviewevaluatesubentry")
                .add(JSON.parseObject("{\"capitemvid\": 604, \"score\": 6}"));
        assertEquals("8.20", details(script, 0).get("allScore"));
    }

    @Test
    void aReviewerRowWithoutAReviewerGetsNoTotal() {
        JSONObject script = script("bill-review");
        // The appended row has a status but no reviewer; as row 3 it yields no total.
        row(script, "tjga_empapply", 0).getJSONArray("reviewevaluateentry").add(JSON.parseObject("{\"examstatus\": \"10\"}"));
        assertNull(details(script, 3).get("allScore"));
    }

    @Test
    void nothingOpensWithoutARankStandardOrARuleForTheAppliedGrade() {
        JSONObject script = script("bill-review");
        // Without a rank standard on the promotion entry and without self-assessment rows, no
        // evaluation form opens.
        row(script, "tjga_promoentry", 0).remove("rankstd");
        row(script, "tjga_empapply", 0).remove("selfassentry");
        assertNull(details(script, 0));

        script = script("bill-review");
        // Pointing the standard's first rule at grade 11 leaves the applied grade without a rule,
        // so again nothing opens.
        row(script, "tjga_rankstandardinfo", 0).getJSONArray("rankstdrentry").getJSONObject(0).put("jobgradev", 11);
        assertNull(details(script, 0));
    }

    @Test
    void reviewNotTerminatedHidesTheBannerAndStaysEditable() {
        JSONObject script = script("bill-review");
        script.remove("steps");
        // Examine status "10" counts as not terminated, so the banner stays hidden and the bill
        // opens for edit.
        row(script, "tjga_deciderassess", 0).put("examinestatus", "10");
        FormView view = play(script);
        assertFalse(view.isVisible("terminatedap"));
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
    }
}
