/*
 * Plays the examine-bill and examine-list scripts against the review bill form and its list. It
 * checks scoring, what submit packs into its option, refusals, read-only states and list
 * filtering. review merges field changes into the first stored review bill, review form and
 * rank-standard review row, so each test varies one of them. packed reads the fieldsResultMaps
 * JSON from the first recorded submit option. evaluationParams reads the custom params of the
 * tjga_evaluation form shown with the bill.
 */
package kd.tdc.tjga.formplugin.web.examineassess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

/** ExamineAssessBillEdit on tjga_examineassess, and ExamineAssessBillList on its list. */
class ExamineAssessBillEditTest extends PlatformTest {

    /**
     * This prefix serves two purposes: reading the packed answers, and checking through an empty
     * result that no submit reached the operation.
     */
    private static final String OPTION = "[tjga_examineassess] operation submit option: ";

    /** The review script with its review bill, review form and rank-standard review row changed by the given fields. */
    private static JSONObject review(String billFields, String formFields, String standardFields) {
        JSONObject script = script("examine-bill");
        row(script, "tjga_examineassess", 0).putAll(JSON.parseObject(billFields));
        row(script, "tjga_reviewform", 0).putAll(JSON.parseObject(formFields));
        row(script, "tjga_rankstandardinfo", 0).getJSONArray("rankstdrentry").getJSONObject(0).putAll(JSON.parseObject(standardFields));
        return script;
    }

    /** The judge's answers packed into the submit operation's option. */
    private static JSONObject packed() {
        // fieldsResultMaps is itself a JSON string inside the option, so it is parsed a second
        // time.
        return JSON.parseObject(params(OPTION).get(0).getString("fieldsResultMaps"));
    }

    private static Map<String, Object> evaluationParams() {
        return Host.view("tjga_evaluation").getFormShowParameter().getCustomParams();
    }

    @Test
    void theJudgeScoresEachItemAndSubmits() {
        FormView view = play(script("examine-bill"));
        assertEquals("评审评议-张三", view.state("form", "caption"));
        assertEquals("87.75", evaluationParams().get("allScore"));
        JSONObject answers = packed();
        // The packed answers hold the overall result, the opinion, the decider id 9 and the review
        // form version 71.
        assertEquals(List.of("10", "沟通能力突出，建议通过", 9, 71), List.of(answers.get("assessResult"), answers.get("opinion"),
                answers.get("empresoer.id"), answers.get("reviewformv.id")));
        JSONArray items = answers.getJSONArray("capItemViewResultMapLists");
        // Each item carries its sequence, item version id, score and name; the first item scores
        // 92.
        assertEquals(List.of(1, 51, 92, "沟通能力"), List.of(items.getJSONObject(0).get("seq"), items.getJSONObject(0).get("capitemvid"),
                items.getJSONObject(0).get("score"), items.getJSONObject(0).get("capItemName")));
        assertEquals(List.of(2, 52, 78), List.of(items.getJSONObject(1).get("seq"), items.getJSONObject(1).get("capitemvid"),
                items.getJSONObject(1).get("score")));
        assertEffect("[tjga_examineassess] examattachmentpanel.attachments = "
                + "[{\"uid\":\"e1\",\"name\":\"评审记录.docx\",\"url\":\"/files/评审记录.docx\"}]");
    }

    @Test
    void viewingTheRankStandardOpensItReadOnly() {
        play(script("examine-bill", "[{\"op\": \"viewstdinfo\"}]"));
        BillShowParameter standard = (BillShowParameter) Host.view("tjga_rankstandardinfo").getFormShowParameter();
        assertEquals(List.of(81L, OperationStatus.VIEW, "职级标准-G6标准"), List.of(standard.getPkId(), standard.getStatus(), standard.getCaption()));
    }

    @Test
    void submitPacksOptionAnswersOrOnlyTheOverallResult() {
        JSONObject script = review("{}", "{\"reviewtype\": \"10\"}", "{}");
        // The fourth inner step is replaced by one that sets option A on item page 51, the input
        // used when reviewtype is 10.
        script.getJSONArray("steps").getJSONObject(0).getJSONArray("steps").set(3,
                JSON.parseObject("{\"in\": \"tjga_evaluationitem\", \"page\": \"51\", \"steps\": [{\"set\": \"radiogroupfield\", \"value\": \"A\"}]}"));
        play(script);
        assertEquals("A", packed().getJSONArray("capItemViewResultMapLists").getJSONObject(0).get("option"));

        // An empty judgeevalway leaves no item results or form version in the packed answers, only
        // the overall result and decider.
        play(review("{}", "{}", "{\"judgeevalway\": \"\"}"));
        JSONObject answers = packed();
        assertEquals(List.of("10", 9), List.of(answers.get("assessResult"), answers.get("empresoer.id")));
        assertFalse(answers.containsKey("capItemViewResultMapLists") || answers.containsKey("reviewformv.id"));
    }

    @Test
    void submitIsRefusedForALongOpinionOrABillThatChanged() {
        JSONObject script = script("examine-bill");
        // "很好" repeated 128 times gives a 256-character opinion, which submit refuses with the
        // length error.
        script.getJSONArray("steps").getJSONObject(0).getJSONArray("steps").getJSONObject(6).put("value", "很好".repeat(128));
        play(script);
        assertEffect("[tjga_examineassess] error: 评审意见输入超过最大长度限制。");
        // Each case changes the stored bill after the form opened: the status becomes 20, the
        // judge becomes user 8, or the bill is deleted. Submit is then refused with the matching
        // message, and no option is recorded.
        for (String[] change : new String[][]{{"examinestatus", "20", "操作失败，该单据评定状态已更新，请重新打开页面。"},
                {"secuser", "8", "操作失败，该单据的评委发生变化，请重新打开页面。"}, {null, null, "您已不是当前单据的处理人，无法操作该单据。"}}) {
            JSONObject withoutSubmit = script("examine-bill");
            // Removing this step leaves submit to the click below, after the stored bill has been
            // changed.
            withoutSubmit.getJSONArray("steps").remove(1);
            FormView view = play(withoutSubmit);
            DynamicObject bill = Store.load("tjga_examineassess", 501);
            if (change[0] == null) {
                Store.delete("tjga_examineassess", 501);
            } else {
                // secuser is set to the long id 8, while other fields take the string value.
                bill.set(change[0], "secuser".equals(change[0]) ? 8L : change[1]);
                Store.save(bill);
            }
            view.click("submit");
            assertEffect("[tjga_examineassess] error: " + change[2]);
            assertEquals(List.of(), effects(OPTION));
        }
    }

    @Test
    void examinedOrTerminatedReviewsAreReadOnly() {
        // fluentPut empties the steps, so only the freshly opened form is checked.
        FormView view = play(review("{\"examinestatus\": \"20\"}", "{}", "{}").fluentPut("steps", new JSONArray()));
        // A review with status 20 opens in audit mode, with submit hidden and the evaluation form
        // flagged view-only with "1".
        assertEquals(BillOperationStatus.AUDIT, view.state("form", "billStatus"));
        assertFalse(view.isVisible("submit"));
        assertEquals("1", evaluationParams().get("operationStatusView"));
    }

    @Test
    void withoutAReviewRowForTheAppliedGradeNothingIsEvaluated() {
        // Setting jobgradev to 21 means no rank-standard review row matches the applied grade, so
        // the evaluation panel is hidden and no evaluation form opens.
        FormView view = play(review("{}", "{}", "{\"jobgradev\": 21}").fluentPut("steps", new JSONArray()));
        assertFalse(view.isVisible("examinerightflexap"));
        assertNull(Host.view("tjga_evaluation"));
    }

    @Test
    void theJudgeListsOnlyTheirReviewsOfSubmittedApplications() {
        FormView list = play(script("examine-list"));
        // Only bill 501 is listed, and its examform cell reads 考察评议.
        assertEquals(List.of(501L), list.state("list", "rows"));
        assertEquals(Map.of(501L, Map.of("examform", "考察评议")), list.state("list", "cells"));
        // The plan-status filter offers items 1, 2 and 3.
        assertEquals(List.of("1", "2", "3"), list.state("filter assessplan.planstatus", "items"));
    }
}
