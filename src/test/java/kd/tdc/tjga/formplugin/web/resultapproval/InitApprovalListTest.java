/*
 * Exercises the tjga_initapproval list through played scripts: starting an approval from selected
 * rows, adjusting decider results, and following the hyperlinks to the apply item and the approval
 * bill. Each test plays a script, then inspects the views Host has opened, their show parameters
 * and the records in Store. shown casts the show parameter of whichever view Host holds for a form
 * id, so it is meant for forms opened as bills.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

class InitApprovalListTest extends PlatformTest {

    static BillShowParameter shown(String formId) {
        return (BillShowParameter) Host.view(formId).getFormShowParameter();
    }

    @Test
    void initialApprovalOfPartlyPendingRowsConfirmsThenOpensABillOfThePendingOnes() {
        play(script("approval-initapproval"));
        // The reason-confirm dialog must be gone by the end, leaving the bill opened for pending
        // applies 301 and 302.
        assertNull(Host.view("tjga_sigreasonconfirm"));
        FormView bill = Host.view("tjga_resultapproval");
        assertEquals(List.of(301L, 302L), bill.getModel().getEntryEntity("approvalentry").stream()
                .map(row -> row.getLong("applybasedata.id")).toList());
        // SELECT_ORG_ID is passed as the string "10", and the bill's org is expected to take that
        // org.
        assertEquals("10", shown("tjga_resultapproval").getCustomParam("SELECT_ORG_ID"));
        assertEquals(10L, bill.getModel().getDataEntity().getLong("org.id"));
        // agreerate is text with one decimal place and a percent sign, 50.0% here.
        assertEquals("50.0%", bill.getModel().getValue("agreerate"));
        // The dialog's label gets its count through a metadata update rather than a text effect.
        assertEffect("[tjga_sigreasonconfirm] lbl_nofitnum.metadata = {\"id\":\"lbl_nofitnum\",\"text\":\"1\"}");
    }

    @Test
    void allPendingRowsOpenTheBillAtOnceUnderTheCurrentOrgWhenAllOrgsArePermitted() {
        JSONObject script = script("approval-initapproval", "[{\"select\": [801, 802]}, {\"op\": \"initapproval\"}]");
        // Without the permissions entry every org is permitted, so no SELECT_ORG_ID is passed and
        // the bill takes org 11.
        script.remove("permissions");
        play(script);
        assertNull(Host.view("tjga_sigreasonconfirm"));
        // applyBill carries the apply ids as a list of Long, in selection order.
        assertEquals(List.of(301L, 302L), shown("tjga_resultapproval").getCustomParam("applyBill"));
        assertNull(shown("tjga_resultapproval").getCustomParam("SELECT_ORG_ID"));
        assertEquals(11L, Host.view("tjga_resultapproval").getModel().getDataEntity().getLong("org.id"));
    }

    @Test
    void adjustingTheResultWritesTheDecisionsOfThePendingRows() {
        play(script("approval-adjustresult"));
        // A tip for a missing field is expected on the second confirm dialog before the decisions
        // are written.
        assertEffect("[tjga_sigreasonconfirm2] tip: 请按要求填写“决议结果”。");
        // Deciders 401 and 402 take result "20" and the reason text while 403 keeps "10", so only
        // the pending rows are written.
        for (long id : new long[]{401, 402}) {
            DynamicObject decider = Store.load("tjga_deciderassess", id);
            assertEquals("20", decider.getString("deciderresult"));
            assertEquals("综合表现未达晋升要求", decider.getString("resoluteresjudge"));
        }
        assertEquals("10", Store.load("tjga_deciderassess", 403L).getString("deciderresult"));
        assertEffect("[tjga_initapproval list] success: 操作成功");
    }

    @Test
    void linksOpenTheApplyItemAndTheCreatorsApprovalBill() {
        play(script("approval-initlinks"));
        assertEquals(List.of(801L, 802L, 803L), Host.view("tjga_initapproval").state("list", "rows"));
        // a pending row shows no approval number to click
        Map<Object, Map<String, Object>> cells = (Map<Object, Map<String, Object>>) Host.view("tjga_initapproval").state("list", "cells");
        // Only row 801 has a cells entry; containsKey together with the null check tells an empty
        // approval number apart from a missing cell.
        assertEquals(Set.of(801L), cells.keySet());
        assertTrue(cells.get(801L).containsKey("approval.billno") && cells.get(801L).get("approval.billno") == null);
        // The apply item opens by pkId 301 in VIEW state.
        BillShowParameter item = shown("tjga_initapprovalitem");
        assertEquals(301L, item.getPkId());
        assertEquals(OperationStatus.VIEW, item.getStatus());
        // A link on a row whose approval status changed is refused with a refresh message.
        assertEffect("[tjga_initapproval list] error: 该单据报批状态已变更，请刷新列表。");
        // The approval bill 901 is expected to open read-only in VIEW.
        assertEquals(901L, shown("tjga_resultapproval").getPkId());
        assertEquals(OperationStatus.VIEW, shown("tjga_resultapproval").getStatus());
    }

    @Test
    void theApprovalBillLinkIsRefusedToOthersAndForAMissingBill() {
        JSONObject script = script("approval-initlinks", "[{\"show\": {\"form\": \"tjga_initapproval\", \"list\": true}},"
                + " {\"in\": \"tjga_initapproval\", \"steps\": [{\"hyperlink\": \"approval_billno\", \"row\": 1},"
                + " {\"hyperlink\": \"approval_billno\", \"row\": 2}]}]");
        // Changing the bill's creator to 8 triggers the creator-only tip when row 1's link is
        // clicked.
        row(script, "tjga_resultapproval", 0).put("creator", 8);
        // Row 1 is given status "20" and approval 999, an id with no record, so its link logs the
        // missing-number error.
        row(script, "tjga_initapproval", 1).putAll(JSON.parseObject("{\"approvalstatus\": \"20\", \"approval\": 999}"));
        play(script);
        assertEffect("[tjga_initapproval list] error: 当前报批单号不存在。");
        assertEffect("[tjga_initapproval list] tip: 仅单据创建人有权限查看。");
        // Neither refused link may leave a tjga_resultapproval view open.
        assertNull(Host.view("tjga_resultapproval"));
    }
}
