/*
 * Drives the tjga_cerapply list through JSON scripts played by PlatformTest, then checks the
 * effects it records, the bills written to Store and the dialogs open in Host. playList starts
 * from the jobassess-cerlist script, adds plan 41 and any extra bills, and plays them. sent
 * matches message effects by their start and end. The assertions depend on the order of steps
 * inside each script, because every step acts on what Store holds after the step before it.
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

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

/** JobAssessCerApplyList and JobAssessBaseListPlugin on the list of tjga_cerapply. */
class JobAssessCerApplyListTest extends PlatformTest {

    /** The list script with other steps and more bills (and plans). */
    private static FormView playList(String steps, String... bills) {
        JSONObject script = script("jobassess-cerlist", steps);
        // Plan 41 is added to every list played through playList, with planstatus 2 and an effect
        // time. In the modification test, bill 6 belongs to this plan and keeps its result.
        data(script, "tjga_assessplan").add(JSON.parseObject("{\"id\": 41, \"name\": \"2020年职级评定\", \"planstatus\": \"2\", "
                + "\"effecttime\": \"2020-12-31\"}"));
        // Each bill string is parsed as its own JSON object and appended to the script's
        // tjga_cerapply rows. When no bill is given, the script's own bills are used unchanged.
        for (String bill : bills) {
            data(script, "tjga_cerapply").add(JSON.parseObject(bill));
        }
        return play(script);
    }

    private static boolean sent(String line) {
        // The prefix picks message effects, and the suffix must hold the recipients, the title and
        // the whole JSON payload. A different key order in the payload therefore fails the match.
        return Host.effects().stream().anyMatch(effect -> effect.startsWith("message: sent message") && effect.endsWith(line));
    }

    @Test
    void theHandlerTerminatesNotifiesAndChangesResultsOfSelectedBills() {
        // The default script carries its own steps. Bill 2 ends terminated, bill 4 is notified,
        // bills 3 and 4 get a new result, and the flowchart of bill 3 is shown.
        play(script("jobassess-cerlist"));
        assertEffect("[tjga_cerapply list] list.selectedNames = [\"张三 E011\",\"赵六 E012\"]");
        assertEffect("[tjga_cerapply list] filter assessplan.planstatus.items = [\"1\",\"2\",\"3\"]");
        // Status 40 together with the reason typed in the dialog marks bill 2 as terminated. Bill
        // 3 keeps status 20.
        assertEquals(List.of("40", "计划调整"), List.of(Store.load("tjga_empapply", 2).getString("assessstatus"),
                Store.load("tjga_empapply", 2).getString("terreason")));
        assertEquals("20", Store.load("tjga_empapply", 3).getString("assessstatus"));
        // The leader message goes to user 8 and carries the list of notified bill ids. The staff
        // message for bill 4 goes to user 11.
        assertTrue(sent("to [8] \"职级评定结果通知\" {\"formId\":\"tjga_resultnotice\",\"empApplyId\":4,\"evalPlanId\":8,"
                + "\"templateNumber\":\"tjga_resultnotice_leader\",\"empApplyIds\":[4]}"));
        assertTrue(sent("to [11] \"职级评定结果通知\" {\"formId\":\"tjga_resultnotice\",\"empApplyId\":4,\"templateNumber\":\"tjga_resultnotice_staff\"}"));
        // Both text checks apply to the same effect, so any sent message naming user 10 fails the
        // test.
        assertFalse(Host.effects().stream().anyMatch(effect -> effect.contains("sent message") && effect.contains("to [10]")));
        assertTrue(Store.load("tjga_empapply", 4).getBoolean("isnotification"));
        assertEffect("[tjga_allreasonsigconf] trompt.text = 已选2名员工，调整后不可撤销，请谨慎操作。");
        assertEffect("[tjga_allreasonsigconf] labelap2.text = 将所选员工申报结果调整为");
        assertEquals(List.of("20", "20"), List.of(Store.load("tjga_empapply", 3).getString("assessresult"),
                Store.load("tjga_empapply", 4).getString("assessresult")));
        // The query has no filter, so assessment records written by any step of the script count
        // toward this number.
        assertEquals(2, Store.query("tjga_assessrecord", null, "id").size());
        assertEffect("workflow: flowchart of 3 shown on page1");
    }

    @Test
    void billsThatChangedBeforeTheConfirmAreReportedAndKept() {
        // Bill 5 is selected together with bill 2. It still has status 20 when the terminate
        // dialog opens.
        playList("[{\"select\": [2, 5]}, {\"op\": \"terminate_list\"}]",
                "{\"id\": 5, \"billno\": \"SB-0005\", \"assessplan\": 8, \"assessstatus\": \"20\", \"assessnode\": \"30\", \"ordertime\": \"2026-03-05\"}");
        // The dialog counts both selected bills as fitting, so lbl_fitnum carries 2.
        assertEquals("2", Host.view("tjga_allreasonwithexp").getFormShowParameter().getCustomParam("lbl_fitnum"));
        // Bill 5 is changed to status 40 in Store between opening and confirming the dialog. The
        // confirm must therefore judge the stored bill, not the status shown when the dialog
        // opened.
        DynamicObject changed = Store.load("tjga_empapply", 5);
        changed.set("assessstatus", "40");
        Store.save(changed);
        FormView dialog = Host.view("tjga_allreasonwithexp");
        dialog.getModel().setValue("details", "计划调整");
        dialog.click("confirm");
        // The summary reads 2 bills in total, 1 succeeded (bill 2) and 1 failed, followed by bill
        // 5's number and the reason it was refused.
        assertTrue(Host.effects().stream().anyMatch(line -> line.startsWith("[tjga_cerapply list] confirm OK terminate_list: "
                + "共2条数据，操作成功1条，失败1条。 / SB-0005：仅可终止评定状态为“待申报/流程中”的数据。")));
        assertEquals("40", Store.load("tjga_empapply", 2).getString("assessstatus"));
        // Bill 5 gets no termination time, so the refused bill is not terminated.
        assertNull(Store.load("tjga_empapply", 5).getDate("terminatetime"));
    }

    @Test
    void resendingNotifiesNotifiedBillsAgainWithoutSavingThem() {
        // Setting radiosend to 1 in the notification dialog makes the confirm send to both
        // selected bills again.
        playList("[{\"select\": [3, 4]}, {\"op\": \"notification\"}, {\"in\": \"tjga_sigreasonconfirmntf\", \"steps\": ["
                + "{\"set\": \"radiosend\", \"value\": \"1\"}, {\"click\": \"confirm\"}]}]");
        // The leader message now lists bills 3 and 4. Bill 3's staff message goes to user 10.
        assertTrue(sent("to [8] \"职级评定结果通知\" {\"formId\":\"tjga_resultnotice\",\"empApplyId\":4,\"evalPlanId\":8,"
                + "\"templateNumber\":\"tjga_resultnotice_leader\",\"empApplyIds\":[3,4]}"));
        assertTrue(sent("to [10] \"职级评定结果通知\" {\"formId\":\"tjga_resultnotice\",\"empApplyId\":3,\"templateNumber\":\"tjga_resultnotice_staff\"}"));
        // Store.written lines start with the entity and id, so finding no line for bill 3 shows
        // the resend did not save it.
        assertFalse(Store.written().stream().anyMatch(line -> line.startsWith("tjga_empapply 3:")));
    }

    @Test
    void resultsOfEffectivePlansOrBillsWithoutResultAreNotChanged() {
        // Bills 2, 3 and 6 are selected and set to result 20. Bill 2 has a blank result, and bill
        // 6 belongs to plan 41.
        playList("[{\"select\": [2, 3, 6]}, {\"op\": \"modification\"}, {\"in\": \"tjga_sigreasonconfirm3\", \"steps\": ["
                + "{\"set\": \"radiosend\", \"value\": \"20\"}, {\"click\": \"confirm\"}]}]",
                "{\"id\": 6, \"billno\": \"SB-0006\", \"assessplan\": 41, \"assessstatus\": \"20\", \"assessresult\": \"10\"}");
        // Only bill 3 fits, so the dialog's label text is 1.
        assertEffect("[tjga_sigreasonconfirm3] lbl_fitnum.metadata = {\"id\":\"lbl_fitnum\",\"text\":\"1\"}");
        // Bill 2 keeps its single-space result, bill 3 takes 20, and bill 6 keeps 10.
        assertEquals(List.of(" ", "20", "10"), List.of(Store.load("tjga_empapply", 2).getString("assessresult"),
                Store.load("tjga_empapply", 3).getString("assessresult"), Store.load("tjga_empapply", 6).getString("assessresult")));
    }

    @Test
    void theFlowchartNeedsOneRow() {
        // With two rows selected, viewchart refuses and gives a tip naming the count.
        playList("[{\"select\": [2, 3]}, {\"op\": \"viewchart\"}]");
        assertEffect("[tjga_cerapply list] tip: 请选择一行数据，您当前选择了[2]行。");
        // An empty list means no flowchart effect was recorded.
        assertEquals(List.of(), effects("workflow: flowchart"));
    }

    @Test
    void fromTheWorktopANodeReplacesTheWaitingStatusAndOrgZeroMeansAll() {
        JSONObject script = script("jobassess-cerlist", "[]");
        // These custom params open the list as from the worktop: assessplan.name 0, node 40 and
        // adminorg 0.
        script.getJSONObject("open").put("customParams", Map.of("fromWorktop", "1", "assessplan.name", "0", "assessnode", "40", "adminorg", "0"));
        FormView list = play(script);
        // A given node becomes the default of the node filter and leaves the status filter without
        // a default. Adminorg 0 sets no org default, and the list shows bill 2 only.
        assertEquals("40", list.state("filter assessnode", "default"));
        assertNull(list.state("filter assessstatus", "default"));
        assertNull(list.state("filter talentfileid.adminorg.name", "default"));
        assertEquals(List.of(2L), list.state("list", "rows"));
        // Without a node, the status filter defaults to 10. A nonzero adminorg, here 3, becomes
        // the default of the org filter.
        list = openList("tjga_cerapply", Map.of("fromWorktop", "1", "assessplan.name", "0", "adminorg", "3"));
        assertEquals(List.of("10", "3"), List.of(list.state("filter assessstatus", "default"), list.state("filter talentfileid.adminorg.name", "default")));
    }
}
