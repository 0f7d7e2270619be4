/*
 * Plays the jobassess-empapply script on the tjga_empapply form. There an applicant fills in
 * self-assessment rows, attachments and materials, saves, submits, and can ask the AI assistant
 * for a summary. playApply merges fields into the first bill row and the first plan row before
 * playing. The tests check the title and tips, the bill saved to Store, and the workflow, AI and
 * attachment effects. They also check the error given when the stored bill, the plan or the
 * workflow setup refuses a save or submit.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.PlatformTest;
import standin.Store;

/** JobAssessEmpApplyPlugin (with JobAssessApplyCommonPlugin) on tjga_empapply. */
class JobAssessEmpApplyPluginTest extends PlatformTest {

    /** The employee application script with other steps, its bill and plan changed by the given fields. */
    private static FormView playApply(String steps, String billFields, String planFields) {
        JSONObject script = script("jobassess-empapply", steps);
        row(script, "tjga_empapply", 0).putAll(JSON.parseObject(billFields));
        // As with the bill, putAll overwrites only the plan keys given, so "{}" keeps the script's
        // plan.
        row(script, "tjga_assessplan", 0).putAll(JSON.parseObject(planFields));
        return play(script);
    }

    @Test
    void applicantFillsSavesAndSubmitsTheApplication() {
        FormView view = play(script("jobassess-empapply"));
        assertEquals("职级申报-张三", view.state("form", "title"));
        assertEffect("[tjga_empapply] tip: 请按要求完成所有能力素质项的评估。");
        // The assistant gets the summary of the first ability item as var004 and the item's name
        // with its percentage as var001. var002 and var003 are empty.
        assertEffect("AI assistant: start process 880 on page page1 "
                + "{\"var004\":\"按时完成跨部门沟通\",\"var003\":\"\",\"var002\":\"\",\"var001\":\"沟通能力（55%）\"}");
        assertEffect("workflow: started the submit process of tjga_empapply 1");
        DynamicObject bill = Store.load("tjga_empapply", 1);
        // Billstatus B follows the submit. A bill that was only saved stays at A, as the save test
        // shows.
        assertEquals("B", bill.getString("billstatus"));
        List<DynamicObject> rows = bill.getDynamicObjectCollection("selfassentry");
        // Each self-assessment row keeps its score and summary in entry order.
        assertEquals(List.of("85", "70"), rows.stream().map(row -> row.getString("selfassresvalue")).collect(Collectors.toList()));
        assertEquals(List.of("按时完成跨部门沟通", "掌握岗位专业知识"), rows.stream().map(row -> row.getString("selfsummary")).collect(Collectors.toList()));
        assertEquals(List.of("证书.pdf"), rows.get(0).getDynamicObjectCollection("attachmentfield").stream()
                .map(row -> row.getString("fbasedataid.name")).collect(Collectors.toList()));
        // The attachment's description is read from the bd_attachment row that the entry points
        // to.
        assertEquals("学历证书", Store.load("bd_attachment", rows.get(0).getDynamicObjectCollection("attachmentfield").get(0)
                .getLong("fbasedataid.id")).getString("description"));
        // After the save, the page's temporary upload u2 is deleted.
        assertEffect("attachment: temporary upload u2 of page page1 deleted");
        // The first material row points to material 31.
        assertEquals(31L, bill.getDynamicObjectCollection("applymaterialentry").get(0).getLong("materialscmid.id"));
    }

    @Test
    void saveAndSubmitCheckTheStoredBillThePlanAndTheWorkflow() {
        // Each playApply starts again from the script, so the three refusals are independent.
        // Stored status 20 refuses a save, plan status 2 refuses a submit and names the plan, and
        // plan status 3 refuses a save with the status message.
        playApply("[{\"op\": \"save\"}]", "{\"assessstatus\": \"20\"}", "{}");
        assertEffect("[tjga_empapply] error: 保存失败，该单据评定状态已更新，请重新打开页面。");
        playApply("[{\"op\": \"submit\"}]", "{}", "{\"planstatus\": \"2\"}");
        assertEffect("[tjga_empapply] error: 提交失败，2026年职级评定已结束。");
        playApply("[{\"op\": \"save\"}]", "{}", "{\"planstatus\": \"3\"}");
        assertEffect("[tjga_empapply] error: 保存失败，该单据评定状态已更新，请重新打开页面。");
        // The menu change picks item 52 under group 41 before the save and the submit.
        JSONObject script = script("jobassess-empapply", "[{\"event\": \"changeMenu\", \"key\": \"customcontrolap\", \"args\": {\"itemId\": \"52\", "
                + "\"topGroupId\": \"41\"}}, {\"op\": \"save\"}, {\"op\": \"submit\"}]");
        // With workflows removed, the save succeeds but the submit finds no workflow, so the bill
        // stays at billstatus A.
        script.remove("workflows");
        play(script);
        assertEffect("[tjga_empapply] operation save: success [1]");
        assertEffect("[tjga_empapply] error: 未匹配到工作流，请先完成相关流程配置。");
        assertEquals("A", Store.load("tjga_empapply", 1).getString("billstatus"));
    }

    @Test
    void theAiSummaryNeedsTheAssistantAWaitingBillAndASummary() {
        // With no personal summary, the AI button shows, but clicking it only gives a tip and
        // starts no assistant process.
        FormView view = playApply("[{\"click\": \"btnaisummarize\"}]", "{}", "{}");
        assertTrue(view.isVisible("btnaisummarize"));
        assertEffect("[tjga_empapply] tip: 请先填写“个人总结”。");
        assertEquals(List.of(), effects("AI assistant"));
        // Status 20 hides the AI button and shows the flowchart button.
        view = playApply("[]", "{\"assessstatus\": \"20\"}", "{}");
        assertFalse(view.isVisible("btnaisummarize"));
        assertTrue(view.isVisible("bar_viewflowchart"));
    }

    @Test
    void aTerminatedApplicationShowsItsNoticeUntilClosed() {
        // Of these two statuses, only 40 shows the terminated notice. Clicking closewarn hides it
        // again.
        FormView view = playApply("[]", "{\"assessstatus\": \"10\"}", "{}");
        assertFalse(view.isVisible("terminatedap"));
        view = playApply("[]", "{\"assessstatus\": \"40\"}", "{}");
        assertTrue(view.isVisible("terminatedap"));
        view.click("closewarn");
        assertFalse(view.isVisible("terminatedap"));
    }
}
