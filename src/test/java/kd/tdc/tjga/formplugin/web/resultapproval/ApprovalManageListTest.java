/*
 * Plays the approval-list script against the tjga_resultapproval list and checks the deletions and
 * discards it carries out. The first test follows the refused-row path: the batch confirm reports
 * one unfitting bill, bills 902 and 904 are deleted, and discard shows the submitted-bill error.
 * The second replaces the steps and drops the scripted operation errors, so both operations run
 * without a dialog.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

class ApprovalManageListTest extends PlatformTest {

    @Test
    void deleteSkipsTheRefusedBillAfterConfirmingAndDiscardShowsTheErrorWhenAllAreRefused() {
        FormView list = play(script("approval-list"));
        assertEquals(List.of(901L, 902L, 904L), list.state("list", "rows"));
        // The bill page is checked through its show parameter, which records EDIT status and pkId
        // 902.
        BillShowParameter bill = (BillShowParameter) Host.view("tjga_resultapproval").getFormShowParameter();
        assertEquals(OperationStatus.EDIT, bill.getStatus());
        assertEquals(902L, bill.getPkId());
        // lbl_nofitnum of 1 is the count of selected rows the confirm dialog reports as not
        // fitting.
        assertEffect("[tdcs_batchconfirm] lbl_nofitnum.text = 1");
        assertNotNull(Store.load("tjga_resultapproval", 901L));
        assertNull(Store.load("tjga_resultapproval", 902L));
        assertNull(Store.load("tjga_resultapproval", 904L));
        assertNotNull(Store.load("tjga_resultapproval", 903L));
        assertEffect("[tjga_resultapproval list] error: JGBP-901：单据已提交，不能废弃。");
    }

    @Test
    void operationsThatAllRowsPassRunAtOnce() {
        JSONObject script = script("approval-list", "[{\"select\": [902, 904]}, {\"op\": \"delete\"}, {\"select\": [901]}, {\"op\": \"listdiscard\"}]");
        // Removing operationErrors lets every selected row pass, so no tdcs_batchconfirm dialog
        // should appear.
        script.remove("operationErrors");
        play(script);
        assertNull(Host.view("tdcs_batchconfirm"));
        assertEffect("operation delete of tjga_resultapproval [902, 904]: success [902, 904]");
        assertEffect("[tjga_resultapproval list] operation discard: success []");
        assertNotNull(Store.load("tjga_resultapproval", 901L));
    }
}
