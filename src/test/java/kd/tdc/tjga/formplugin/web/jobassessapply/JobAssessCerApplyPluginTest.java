/*
 * Plays the jobassess-cerapply script on the tjga_cerapply bill form and checks which panels show,
 * when the terminate button shows, termination through tjga_terminationapply, and the evaluation
 * detail of a reviewer. playBill merges fields into the first bill row and removes whole entities
 * from the script data before playing. playInApproval moves the bill to node 50 and sets its first
 * initial approval to status 20. Some tests play several scripts in turn and read Store after each
 * one.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

/** JobAssessCerApplyPlugin (with JobAssessApplyCommonPlugin) on tjga_cerapply. */
class JobAssessCerApplyPluginTest extends PlatformTest {

    /** The certification script with other steps, its bill changed by the fields and without the given entities. */
    private static FormView playBill(String steps, String billFields, String... dropped) {
        JSONObject script = script("jobassess-cerapply", steps);
        // putAll overwrites only the keys given, so "{}" plays the script's bill unchanged.
        row(script, "tjga_cerapply", 0).putAll(JSON.parseObject(billFields));
        // Each dropped name removes an entity's rows from the script data. The no-data test uses
        // this for the data review and the exam schedule.
        List.of(dropped).forEach(script.getJSONObject("data")::remove);
        return play(script);
    }

    /** The certification script with other steps, its bill at the result approval and that approval under way. */
    private static FormView playInApproval(String steps) {
        JSONObject script = script("jobassess-cerapply", steps);
        // Node 50 with approval status 20 hides the terminate button and makes a termination fail
        // as already in approval.
        row(script, "tjga_cerapply", 0).put("assessnode", "50");
        row(script, "tjga_initapproval", 0).put("approvalstatus", "20");
        return play(script);
    }

    @Test
    void theBillShowsItsReviewsAndIsTerminatedWithAReason() {
        FormView view = play(script("jobassess-cerapply"));
        // With data review and exam schedule rows present, both review panels show and the no-data
        // panel hides.
        assertEquals(List.of(true, true, false), List.of(view.isVisible("datareviewpanel"), view.isVisible("reviewpanel"),
                view.isVisible("nodatapanel")));
        assertEquals("资料齐全", view.getModel().getValue("recheckjudge_show"));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        // Row 0 has no recorded items state for its operate column, while row 1 has its items set
        // to an empty list.
        assertNull(view.state("reviewevaluateentry[0].operate", "items"));
        assertEquals(List.of(), view.state("reviewevaluateentry[1].operate", "items"));
        // Terminating opens tjga_terminationapply with the bill id and the terminate_bill flag.
        assertEffect("[tjga_cerapply] shows tjga_terminationapply {\"billIdList\":[2],\"terminateFlag\":\"terminate_bill\"}");
        // After the dialog returns its reason, the bill has status 40, that reason and terminator
        // user 7. Its initial approval 401 and exam schedule 301 move to status 30.
        assertEquals(List.of("40", "本人申请撤回", 7L), List.of(Store.load("tjga_empapply", 2).getString("assessstatus"),
                Store.load("tjga_empapply", 2).getString("terreason"), Store.load("tjga_empapply", 2).getLong("terminaterid.id")));
        assertEquals("30", Store.load("tjga_initapproval", 401).getString("approvalstatus"));
        assertEquals("30", Store.load("tjga_examschedule", 301).getString("examinestatus"));
        // Once the bill is terminated, the terminate button hides and the flowchart button shows.
        assertFalse(view.isVisible("terminate_bill"));
        assertTrue(view.isVisible("bar_viewflowchart"));
    }

    @Test
    void viewDetailsSlidesTheReviewersScoresOut() {
        // Clicking row 0 of reviewevaluateentry and running viewdetails opens tjga_evaluation. The
        // row's scores, comment, reviewer and ids are passed as custom params.
        playBill("[{\"rowclick\": \"reviewevaluateentry\", \"row\": 0}, {\"op\": \"viewdetails\"}]", "{}");
        Map<String, Object> params = Host.view("tjga_evaluation").getFormShowParameter().getCustomParams();
        assertEquals(List.of("87.75", "1", "表现良好", "王评委 U009", "2026-03-10", "501", "71"), List.of(params.get("allScore"),
                params.get("radiogroupfield"), params.get("textareafield"), params.get("showHandlerName"), params.get("showHandleTime"),
                params.get("examAssessId"), params.get("reviewformv")));
        // examScheduleInfo is passed as a JSON string, so it is checked by substring.
        assertTrue(((String) params.get("examScheduleInfo")).contains("\"exammode\":\"现场答辩\""));
    }

    @Test
    void theTerminateButtonFollowsStatusNodeAndApproval() {
        // At status 10 and node 10, the terminate button shows and the flowchart button hides.
        FormView view = playBill("[]", "{\"assessstatus\": \"10\", \"assessnode\": \"10\"}");
        assertEquals(List.of(true, false), List.of(view.isVisible("terminate_bill"), view.isVisible("bar_viewflowchart")));
        // At that status the form status is left unset.
        assertNull(view.state("form", "status"));
        // The terminate button also hides while the bill is in approval and once its status is 40.
        assertFalse(playInApproval("[]").isVisible("terminate_bill"));
        assertFalse(playBill("[]", "{\"assessstatus\": \"40\"}").isVisible("terminate_bill"));
    }

    @Test
    void terminationChecksTheStoredBillAndNeedsTheDialogsReason() {
        // The view is opened first and the stored bill changed afterwards, so the form still holds
        // the old status when the button is clicked.
        FormView view = playBill("[]", "{}");
        DynamicObject stored = Store.load("tjga_empapply", 2);
        stored.set("assessstatus", "40");
        Store.save(stored);
        // The click reloads the bill, reports that its status changed and opens no dialog.
        view.itemClick("terminate_bill", null);
        assertEffect("[tjga_cerapply] error: 操作失败，该单据评定状态已更新，请重新打开页面。");
        assertNull(Host.view("tjga_terminationapply"));

        // In approval, the click is refused with the bill number in the message.
        playInApproval("[{\"item\": \"terminate_bill\"}]");
        assertEffect("[tjga_cerapply] error: “SB-0002”已在审批中，不可终止。");

        // Closing the dialog without confirming leaves the bill at status 20.
        playBill("[{\"item\": \"terminate_bill\"}, {\"in\": \"tjga_terminationapply\", \"steps\": [{\"close\": true}]}]", "{}");
        assertEquals("20", Store.load("tjga_empapply", 2).getString("assessstatus"));
    }

    @Test
    void withoutReviewOrArrangementTheNoDataPanelShows() {
        // Without tjga_datareview and tjga_examschedule, both review panels hide and nodatapanel
        // shows.
        FormView view = playBill("[]", "{}", "tjga_datareview", "tjga_examschedule");
        assertEquals(List.of(false, false, true), List.of(view.isVisible("datareviewpanel"), view.isVisible("reviewpanel"),
                view.isVisible("nodatapanel")));
    }
}
