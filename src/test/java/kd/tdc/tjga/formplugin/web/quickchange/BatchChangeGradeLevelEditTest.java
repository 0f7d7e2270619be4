/*
 * Tests the edit plugin of bill tjga_batchjob on the staff seeded by QuickChangeTest. It covers
 * adding employees through the talent file picker and filling rows from their current job records,
 * and narrowing grade and level pickers by job. It also covers the confirmations on save, the
 * workflow needed to submit, deleting rows, terminating, and which buttons each status shows. Most
 * tests start from newBillWithStaff, where file 53 is dropped because bill 61 still has employee
 * 43 waiting. That leaves three rows, for employees 41, 42 and 44 in that order.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.Store;

/** BatchChangeGradeLevelEdit on the bill tjga_batchjob. */
class BatchChangeGradeLevelEditTest extends QuickChangeTest {

    /** A new bill PL-0002 where the user picked the talent files 51 to 54 (53 is in bill 61). */
    private static FormView newBillWithStaff() {
        // An empty parameter map opens a new, unsaved bill.
        FormView bill = open("tjga_batchjob", Map.of());
        bill.getModel().setValue("billno", "PL-0002");
        bill.itemClick("addemp", null);
        // Row -1 picks into the header field talentfile; the plugin turns each accepted file into
        // an entry row.
        bill.f7("talentfile", -1, List.of(51, 52, 53, 54));
        return bill;
    }

    private static void setOnRow(FormView bill, String field, Object value, int row) {
        // The current row is moved first, so a handler reacting to the change works on the same
        // row that is written.
        bill.getModel().setEntryCurrentRowIndex("changeentry", row);
        bill.getModel().setValue(field, value, row);
    }

    @Test
    void pickedTalentFilesBecomeRowsFilledFromTheCurrentJob() {
        FormView bill = newBillWithStaff();
        assertEffect("[tjga_batchjob] tip: 员工“王五”存在在途的职级职等调整单据，已自动过滤。");
        // File 53 is filtered out with a tip, leaving 51, 52 and 54.
        assertEquals(List.of(51L, 52L, 54L), bill.getModel().getDataEntity().getDynamicObjectCollection("talentfile").stream()
                .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
        DynamicObject zhang = row(bill, 0);
        // The class path joins sequence 71 and family 72 names, with "-" for the missing class.
        // The bill number is copied into each row's billnoentry.
        assertEquals(List.of("E001", "张三", "管理/研发管理/-", "管理/研发管理/-", "PL-0002"), List.of(zhang.getString("number"),
                zhang.getString("name"), zhang.getString("bseqfamclass"), zhang.getString("seqfamclass"), zhang.getString("billnoentry")));
        // Employee 44 (row 2) has no job record, so all of that row's looked-up ids are 0. Before
        // grades 12 and 13 come from records 81 and 82.
        assertEquals(List.of(12L, 13L, 0L), column(bill, "bjobgrade"));
        assertEquals(List.of(20L, 20L, 0L), column(bill, "hrbu"));
        assertEquals(List.of(31L, 31L, 0L), column(bill, "job"));
        assertEquals(List.of(1L, 1L, 0L), column(bill, "jobgradescm"));
        // Unit, job and scheme are copied as after values, but the after grade stays empty.
        assertEquals(List.of(0L, 0L, 0L), column(bill, "jobgrade"));
        assertEquals("赵六", row(bill, 2).getString("name"));
        // The scheme is locked and the grade is editable on a row with a job. Row 2 has no hr
        // unit, so its job field is disabled.
        assertEquals(false, bill.state("jobgradescm[0]", "enable"));
        assertEquals(true, bill.state("jobgrade[0]", "enable"));
        assertEquals(false, bill.state("job[2]", "enable"));
        assertEquals(true, bill.state("changeentry.number", "isFixed"));
        assertEquals(true, bill.state("changeentry.name", "isFixed"));
    }

    @Test
    void theAfterValuesStayEmptyWhenTheUserMayNotUseTheHrUnit() {
        // Only org 10 is permitted here. Unit 20 is kept as the before value bhrbu but not copied
        // to hrbu, so job stays empty and disabled.
        setting("permissions", "{\"orgs\": [10]}");
        FormView bill = newBillWithStaff();
        assertEquals(List.of(20L, 20L, 0L), column(bill, "bhrbu"));
        assertEquals(List.of(0L, 0L, 0L), column(bill, "hrbu"));
        assertEquals(List.of(0L, 0L, 0L), column(bill, "job"));
        assertEquals(false, bill.state("job[0]", "enable"));
    }

    @Test
    void aJobGivesItsSchemesAndTheRangeOfItsGradesAndLevels() {
        FormView bill = newBillWithStaff();
        // Job 32 has sequence 71 but no family, giving "管理/-/-". It uses scheme 1 like job 31, so
        // the scheme column does not change.
        setOnRow(bill, "job", 32, 1);
        assertEquals("管理/-/-", row(bill, 1).getString("seqfamclass"));
        assertEquals(List.of(1L, 1L, 0L), column(bill, "jobgradescm"));
        // Job 32 spans lowjobgrade 13 to highjobgrade 14, so row 1 is offered 13 and 14. Job 31 on
        // row 0 spans levels 21 to 22.
        bill.f7("jobgrade", 1, null);
        assertEffect("[tjga_batchjob] f7 jobgrade filters [id in [13, 14]]: rows [13, 14]");
        bill.f7("joblevel", 0, List.of(22));
        assertEffect("[tjga_batchjob] f7 joblevel filters [id in [21, 22]]: rows [21, 22]");
        assertEquals(22L, row(bill, 0).getLong("joblevel.id"));

        // Clearing the job clears the class path and the scheme and disables scheme and grade; the
        // job itself stays editable.
        setOnRow(bill, "job", null, 1);
        assertEquals("", row(bill, 1).getString("seqfamclass"));
        assertNull(row(bill, 1).get("jobgradescm"));
        assertEquals(false, bill.state("jobgradescm[1]", "enable"));
        assertEquals(false, bill.state("jobgrade[1]", "enable"));
        assertEquals(true, bill.state("job[1]", "enable"));
    }

    @Test
    void saveAsksWhenAGradeOrLevelWasSetBeforeAndIsEmptyAfter() {
        FormView bill = newBillWithStaff();
        bill.invokeOperation("save");
        // Rows 0 and 1 had a grade and a level before and none after, so save asks first, naming
        // both employees in one line per field.
        assertEffect("[tjga_batchjob] confirm OKCancel save: 请确认以下信息，确定继续吗？ / 员工“张三、李四”调整前职等不为空，调整后职等为空。\n"
                + "员工“张三、李四”调整前职级不为空，调整后职级为空。");
        bill.answer("Cancel");
        // Cancel stops the save, so the store still holds only bill 61.
        assertTrue(Store.ids("tjga_batchjob", null).equals(List.of(61L)));

        // Giving both rows grade 13 removes the grade line, so only the level line is asked about.
        // Yes then saves all three rows, and totalnum counts them.
        bill.f7("jobgrade", 0, List.of(13));
        bill.f7("jobgrade", 1, List.of(13));
        bill.invokeOperation("save");
        assertEffect("[tjga_batchjob] confirm OKCancel save: 请确认以下信息，确定继续吗？ / 员工“张三、李四”调整前职级不为空，调整后职级为空。");
        bill.answer("Yes");
        DynamicObject saved = Store.load("tjga_batchjob", bill.getModel().getDataEntity().getPkValue());
        assertEquals(3, saved.getInt("totalnum"));
        assertEquals(3, saved.getDynamicObjectCollection("changeentry").size());
    }

    @Test
    void submitNeedsAWorkflowForTheBill() {
        FormView bill = newBillWithStaff();
        bill.invokeOperation("submit");
        bill.answer("Yes");
        // Without a workflow setting, submit ends in an error and nothing new is stored.
        assertEffect("[tjga_batchjob] error: 未匹配到工作流，请先完成相关流程配置。");
        assertEquals(List.of(61L), Store.ids("tjga_batchjob", null));

        // Once a workflow is set for submit of tjga_batchjob, the same submit stores the bill with
        // status B.
        setting("workflows", "{\"tjga_batchjob\": [\"submit\"]}");
        bill.invokeOperation("submit");
        bill.answer("Yes");
        assertEquals("B", Store.load("tjga_batchjob", bill.getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    @Test
    void saveStopsOnTheServerCheckAndOnABillNoLongerInProcess() {
        // The server check for bill 61 returns an error; the plugin shows it and cancels the save.
        setting("operationErrors", "{\"tjga_batchjob/savecheck\": {\"61\": \"王五的调整生效日期不能为空。\"}}");
        FormView bill = open("tjga_batchjob", 61L);
        bill.invokeOperation("save");
        assertEffect("[tjga_batchjob] error: 王五的调整生效日期不能为空。");
        assertEffect("[tjga_batchjob] operation save: cancelled");

        // Reseeding bill 61 with status F and change status 3 leaves the opened bill out of date.
        // The next save fails, the bill is refreshed, and savecheck never runs. Clearing the
        // effects first keeps the first attempt's savecheck out of the last assertion.
        seed("tjga_batchjob", "{id: 61, billno: 'PL-0001', billstatus: 'F', changeentry: [{employee: 43, changestatus: '3'}]}");
        Host.effects().clear();
        bill.invokeOperation("save");
        assertEffect("[tjga_batchjob] error: 操作失败，当前单据状态已变更。");
        assertEffect("[tjga_batchjob] operation refresh: success []");
        assertEquals(List.of(), effects("operation savecheck"));
    }

    @Test
    void deletingEmployeesAsksFirstAndUpdatesThePickedTalentFiles() {
        FormView bill = newBillWithStaff();
        // Rows 0 and 2 are selected. Delete asks first, so the count stays 3 until Yes; then only
        // employee 42's row and file 52 remain.
        bill.select("changeentry", new int[]{0, 2});
        bill.itemClick("delemp", null);
        assertEquals(3, bill.getModel().getEntryRowCount("changeentry"));
        bill.answer("Yes");
        assertEquals(List.of(31L), column(bill, "job"));
        assertEquals(List.of(52L), bill.getModel().getDataEntity().getDynamicObjectCollection("talentfile").stream()
                .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
    }

    @Test
    void terminatingAsksTheReasonThenTerminatesTheBill() {
        FormView bill = open("tjga_batchjob", 61L);
        bill.itemClick("bar_terminate", null);
        FormView dialog = Host.view("tjga_allreasonwithexp");
        // Closing the reason dialog without confirming terminates nothing.
        dialog.close();
        assertFalse(Host.effects().contains("[tjga_batchjob] operation terminate: success []"));

        bill.itemClick("bar_terminate", null);
        dialog = Host.view("tjga_allreasonwithexp");
        // The reason typed into details reaches the terminate operation as option terreason.
        dialog.getModel().setValue("details", "组织调整");
        dialog.click("confirm");
        assertEffect("[tjga_batchjob] operation terminate: success []");
        assertEffect("[tjga_batchjob] operation terminate option: {\"terreason\":\"组织调整\"}");
        assertEffect("[tjga_batchjob] success: 终止成功。");
    }

    @Test
    void theBillStatusDecidesTheButtonsShown() {
        // Bills 62 and 63 both have status C, but only 62, whose employee waits with change status
        // 1, shows terminate. Bill 64 (status F with a workflow) shows the terminate panel and
        // flowchart, with a caption of title and bill number. Bill 65 (status D) hides unsubmit.
        seed("tjga_batchjob", "{id: 62, billno: 'PL-0002', billstatus: 'C', changeentry: [{employee: 41, changestatus: '1'}]},"
                + "{id: 63, billno: 'PL-0003', billstatus: 'C', changeentry: [{employee: 41, changestatus: '2'}]},"
                + "{id: 64, billno: 'PL-0004', billstatus: 'F', isexistsworkflow: true}, {id: 65, billstatus: 'D'}");
        assertTrue(open("tjga_batchjob", 62L).isVisible("bar_terminate"));
        assertFalse(open("tjga_batchjob", 63L).isVisible("bar_terminate"));
        FormView terminated = open("tjga_batchjob", 64L);
        assertTrue(terminated.isVisible("terminateflex"));
        assertTrue(terminated.isVisible("bar_viewflowchart"));
        assertEquals("批量职级职等调整单-PL-0004", terminated.getFormShowParameter().getCaption());
        assertFalse(open("tjga_batchjob", 65L).isVisible("bar_unsubmit"));
    }
}
