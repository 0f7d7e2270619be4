/*
 * Drives the tjga_resultapproval bill through played scripts and checks saving, submitting, result
 * changes, level columns and opening by link. Each test reads Host's effect lines, the bill's
 * model and the records Store holds afterwards. notices keeps only tip and error lines in logged
 * order, so a test can compare the exact list of messages a play produced.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

class ResultApprovalEditTest extends PlatformTest {

    static List<String> notices() {
        // Matches the "] tip: " and "] error: " markers that follow the bracketed form id on each
        // effect line.
        return Host.effects().stream().filter(line -> line.contains("] tip: ") || line.contains("] error: ")).toList();
    }

    @Test
    void theBillRefusesABlockedRowKeepsThePendingOnesAndSubmitsThem() {
        FormView view = play(script("approval-bill"));
        List<String> effects = Host.effects();
        // The confirm line is matched by exact text including the platform line separator; if it
        // is missing, indexOf gives -1 and skip(-1) throws IllegalArgumentException, failing the
        // test.
        int refused = effects.indexOf("[tjga_resultapproval] confirm OK initapproval: 保存失败 / DBP-803：报批状态为已报批，不可保存。"
                + System.lineSeparator());
        // answering keeps the rows still pending
        assertEquals("[tjga_resultapproval] value mulbasedatafield = [{\"id\":301},{\"id\":302}]", effects.stream().skip(refused)
                .filter(line -> line.contains("value mulbasedatafield")).findFirst().orElse(null));
        DynamicObject bill = view.getModel().getDataEntity();
        // Status B in Store shows the submit went through once the blocked row was dropped.
        assertEquals("B", Store.load("tjga_resultapproval", bill.getPkValue()).getString("billstatus"));
        assertEquals(List.of(301L, 302L), bill.getDynamicObjectCollection("approvalentry").stream()
                .map(row -> row.getLong("applybasedata.id")).toList());
        assertEquals("50.0%", bill.getString("agreerate"));
        // Both kept initapproval rows point at this bill with status "20", while 803 stays linked
        // to bill 901.
        for (long id : new long[]{801, 802}) {
            DynamicObject initApproval = Store.load("tjga_initapproval", id);
            assertEquals(bill.getLong("id"), initApproval.getLong("approval.id"));
            assertEquals("20", initApproval.getString("approvalstatus"));
        }
        assertEquals(901L, Store.load("tjga_initapproval", 803L).getLong("approval.id"));
        // A null filter returns every tjga_assessrecord; one record per kept apply is expected, in
        // that order.
        assertEquals(List.of(301L, 302L), Store.query("tjga_assessrecord", null, "id").stream()
                .map(record -> record.getLong("assessapply.id")).toList());
        assertTrue(view.isVisible("bar_viewflowchart"));
        assertFalse(view.isVisible("addentry"));
    }

    @Test
    void changingAResultChecksTheDialogThenLogsTheChangeOnTheBill() {
        play(script("approval-changeresult"));
        // Three tips are expected in this order before the dialog accepts a change.
        assertEquals(List.of("[tjga_changedecideresult] tip: 请选择决议结果", "[tjga_changedecideresult] tip: 不支持变更为当前相同的决议结果",
                "[tjga_changedecideresult] tip: 请填写变更原因"), notices());
        assertEffect("[tjga_changedecideresult] radiofield1.enable = false");
        DynamicObject bill = Store.load("tjga_resultapproval", 902L);
        // Row 1 of approvalentry now holds result "10".
        assertEquals("10", bill.getDynamicObjectCollection("approvalentry").get(1).getString("deciderresult"));
        DynamicObject change = bill.getDynamicObjectCollection("apprecordentity").get(0);
        // The change record's before and after results, reason, employee id and creator id are
        // joined with spaces so one comparison covers all five.
        assertEquals("20 10 复议后认定通过 202 7", String.join(" ", change.getString("beforeresult"), change.getString("afterresult"),
                change.getString("changereason"), change.getString("changeemp.id"), change.getString("changecreater.id")));
    }

    @Test
    void aChangedResultStaysWhenAnotherRowIsRemovedBeforeSaving() {
        // Row 1's result is changed to "10" through the dialog, then row 0 is deleted; the
        // remaining row, apply 302, must still hold "10", so the change follows the row rather
        // than its index.
        FormView view = play(script("approval-changeresult", "[{\"rowclick\": \"approvalentry\", \"row\": 1}, {\"op\": \"changedecideresult\"},"
                + " {\"in\": \"tjga_changedecideresult\", \"steps\": [{\"set\": \"radiogroup\", \"value\": \"10\"},"
                + " {\"set\": \"changereason\", \"value\": \"复议后认定通过\"}, {\"click\": \"btnok\"}]},"
                + " {\"select\": [0], \"entry\": \"approvalentry\"}, {\"op\": \"deleteentry\"}]"));
        DynamicObject kept = view.getModel().getEntryRowEntity("approvalentry", 0);
        assertEquals("302 10", kept.getString("applybasedata.id") + " " + kept.getString("deciderresult"));
    }

    @Test
    void saveAndSubmitAreRefusedWithoutRowsWorkflowPermissionOrAnOpenStatus() {
        JSONObject script = script("approval-bill", "[{\"op\": \"save\"}, {\"op\": \"submit\"}]");
        // Dropping applyBill opens the bill without rows and dropping workflows leaves none to
        // match, so save and submit each log one message.
        script.getJSONObject("open").getJSONObject("customParams").remove("applyBill");
        script.remove("workflows");
        play(script);
        assertEquals(List.of("[tjga_resultapproval] tip: 请添加至少1位员工。", "[tjga_resultapproval] error: 未匹配到工作流，请先完成相关流程配置。"),
                notices());

        script = script("approval-changeresult", "[{\"op\": \"save\"}]");
        // The denied list names a permission entry for this form; with it in place, save logs the
        // no-permission error.
        script.put("permissions", JSON.parseObject("{\"denied\": [\"tjga_resultapproval/47150e89000000ac\"]}"));
        play(script);
        assertEquals(List.of("[tjga_resultapproval] error: 您没有当前结果报批单的操作权限。"), notices());

        FormView view = play(script("approval-changeresult", "[]"));
        DynamicObject stored = Store.load("tjga_resultapproval", 902L);
        // The stored status is set to D behind the open view, so the next save sees a status other
        // than the one loaded.
        stored.set("billstatus", "D");
        Store.save(stored);
        view.invokeOperation("save");
        assertEquals(List.of("[tjga_resultapproval] error: 操作失败，该单据审批状态已变更，请重新打开页面。"), notices());
        // The refused save leaves initapproval 801 at "10" and the stored D status untouched.
        assertEquals("10", Store.load("tjga_initapproval", 801L).getString("approvalstatus"));
        assertEquals("D", Store.load("tjga_resultapproval", 902L).getString("billstatus"));
    }

    @Test
    void aLevelPlanFillsLevelColumnsAndATerminatedApplyLocksTheBill() {
        JSONObject script = script("approval-bill", "[]");
        // basedon "10" on the plan, two job levels, and a promotion row pointing at them make the
        // level name columns fill while the grade name stays empty.
        row(script, "tjga_assessplan", 0).put("basedon", "10");
        script.getJSONObject("data").put("hbjm_joblevelhr", JSON.parseArray("[{\"id\": 51, \"name\": \"L3\"}, {\"id\": 52, \"name\": \"L4\"}]"));
        row(script, "tjga_promoentry", 0).putAll(JSON.parseObject("{\"currjoblevel\": 51, \"supjoblevel\": 52}"));
        // assessstatus "40" on the apply is expected to show terminatedap and hide the save,
        // submit and add-entry controls.
        row(script, "tjga_empapply", 0).put("assessstatus", "40");
        FormView view = play(script);
        DynamicObject row = view.getModel().getEntryRowEntity("approvalentry", 0);
        assertEquals("L3 L4", row.getString("currjoblevelname") + " " + row.getString("supjoblevelname"));
        assertEquals("", row.getString("supjobgradename"));
        assertTrue(view.isVisible("terminatedap"));
        assertFalse(view.isVisible("bar_save") || view.isVisible("bar_submit") || view.isVisible("addentry"));
    }

    @Test
    void aLinkToAMissingBillDoesNotOpen() {
        JSONObject script = script("approval-changeresult", "[]");
        // With pkId null the id comes through customParams as a string; 903 finds no bill, so the
        // form is not opened.
        script.getJSONObject("open").putAll(JSON.parseObject("{\"pkId\": null, \"customParams\": {\"pkId\": \"903\"}}"));
        play(script);
        assertEffect("[tjga_resultapproval] not opened: 当前单据状态已变更，访问链接已失效。");
        assertNull(Host.view("tjga_resultapproval"));
        // The same script with "902" opens the bill, with id 902 in its model.
        script.getJSONObject("open").put("customParams", JSON.parseObject("{\"pkId\": \"902\"}"));
        assertEquals(902L, play(script).getModel().getDataEntity().getLong("id"));
    }
}
