/*
 * Tests terminating bills from the tjga_batchjob list. Bill 61 from the base class and bills 62 to
 * 64 seeded here differ in bill status and change status. terminate opens the list, selects the
 * ids and runs terminate_list, and it confirms the reason dialog only when the list opened one. By
 * the outcomes below, 61 and 64 can be terminated; 62 (change status 2) and 63 (status A) cannot.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;

/** BatchChangeGradeLevelList on the list of tjga_batchjob. */
class BatchChangeGradeLevelListTest extends QuickChangeTest {

    /**
     * Used both as the refusal message and after each failed bill number in the result form.
     */
    private static final String RULE = "仅可终止单据状态为“待重新提交、已提交、审批中、审批通过”且员工的调整状态为“待调整”的单据。";

    @BeforeEach
    void seedBills() {
        seed("tjga_batchjob", "{id: 62, billno: 'PL-0002', billstatus: 'C', changeentry: [{employee: 41, changestatus: '2'}]},"
                + "{id: 63, billno: 'PL-0003', billstatus: 'A', changeentry: [{employee: 42, changestatus: '1'}]},"
                + "{id: 64, billno: 'PL-0004', billstatus: 'D', changeentry: [{employee: 44, changestatus: '1'}]}");
    }

    /** Terminates the selected bills of the list with the reason given in the dialog. */
    private static ListView terminate(List<Object> ids) {
        ListView list = (ListView) openList("tjga_batchjob", Map.of());
        list.select(ids);
        list.invokeOperation("terminate_list");
        FormView dialog = Host.view("tjga_allreasonwithexp");
        // When none of the bills can be terminated the dialog never opens, so the null case is
        // skipped.
        if (dialog != null) {
            dialog.getModel().setValue("details", "组织调整");
            dialog.click("confirm");
        }
        return list;
    }

    @Test
    void someBillsCannotBeTerminatedAndAreListedWithTheRule() {
        // With one terminable bill, only that bill is terminated; the two failures are listed in a
        // result form titled with the counts 3, 1 and 2.
        terminate(List.of(61L, 62L, 63L));
        assertEffect("[tjga_batchjob list] operation terminate: success []");
        assertEffect("[tjga_batchjob list] shows bos_operationresult {\"messages\":[\"PL-0002：" + RULE + "\",\"PL-0003：" + RULE
                + "\"],\"title\":\"共3条数据，终止成功1条，失败2条。\"}");
    }

    @Test
    void terminationNeedsATerminableBillAndSaysWhenAllWere() {
        // With no terminable bill, an error is shown, the operation is cancelled and no dialog
        // opens.
        terminate(List.of(62L, 63L));
        assertEffect("[tjga_batchjob list] error: " + RULE);
        assertEffect("[tjga_batchjob list] operation terminate_list: cancelled");
        assertNull(Host.view("tjga_allreasonwithexp"));

        // When every selected bill can be terminated, a plain success is shown and no result form.
        terminate(List.of(61L, 64L));
        assertEffect("[tjga_batchjob list] success: 终止成功。");
        assertFalse(Host.effects().stream().anyMatch(line -> line.contains("shows bos_operationresult")));
    }
}
