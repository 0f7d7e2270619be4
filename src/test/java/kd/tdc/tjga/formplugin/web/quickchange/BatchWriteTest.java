/*
 * Tests the batch write dialog tjga_batchwrite, opened on bill 62 for rows 0 and 1, and how the
 * bill's edit plugin copies the dialog's values into only those rows. seedBill gives row 1 its own
 * effective date and leaves row 2 out of the selection, so copied, cleared and untouched values
 * can be told apart.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Host;

/** BatchWrite on the dialog tjga_batchwrite, and what BatchChangeGradeLevelEdit does with its values. */
class BatchWriteTest extends QuickChangeTest {

    @BeforeEach
    void seedBill() {
        seed("tjga_batchjob", "{id: 62, billno: 'PL-0002', billstatus: 'A', org: 10, changeentry: ["
                + "{employee: 41, name: '张三', number: 'E001', startdate: '2024-03-01', hrbu: 20, job: 31, jobgradescm: 1, jobgrade: 12},"
                + "{employee: 42, name: '李四', number: 'E002', startdate: '2025-06-01', hrbu: 20, job: 31, jobgradescm: 1, jobgrade: 13,"
                + " changeeffdate: '2025-07-01'},"
                + "{employee: 44, name: '赵六', number: 'E004', startdate: '2024-03-01', hrbu: 20, job: 31, jobgradescm: 1}]}");
    }

    /** The dialog opened on bill 62 for its rows 0 and 1. */
    private static FormView dialogFor(FormView bill) {
        // The rows must be selected before the click; with none selected, no dialog opens.
        bill.select("changeentry", new int[]{0, 1});
        bill.itemClick("batchwrite", null);
        return Host.view("tjga_batchwrite");
    }

    @Test
    void anEmptyFormIsRefusedAndTheFilledValuesGoToTheSelectedRows() {
        FormView bill = open("tjga_batchjob", 62L);
        FormView dialog = dialogFor(bill);
        // OK with nothing filled shows a message and keeps the dialog open.
        dialog.click("btnok");
        assertEffect("[tjga_batchwrite] message: 请至少填写一项调整信息。");
        assertEquals(dialog, Host.view("tjga_batchwrite"));

        dialog.getModel().setValue("job", 32);
        // Picking job 32 in the dialog locks the scheme and limits grades to 13 and 14, its low to
        // high range.
        assertEquals(false, dialog.state("jobgradescm", "enable"));
        dialog.f7("jobgrade", -1, List.of(14));
        assertEffect("[tjga_batchwrite] f7 jobgrade filters [id in [13, 14]]: rows [13, 14]");
        dialog.getModel().setValue("changeeffdate", "2025-01-01");
        dialog.getModel().setValue("changereason", "年度调整");
        dialog.click("btnok");
        assertNull(Host.view("tjga_batchwrite"));
        // Row 2 was not selected and keeps job 31. The selected rows take job 32, grade 14 and
        // level scheme 2 from the job.
        assertEquals(List.of(32L, 32L, 31L), column(bill, "job"));
        assertEquals(List.of(14L, 14L, 0L), column(bill, "jobgrade"));
        assertEquals(List.of(2L, 2L, 0L), column(bill, "joblevelscm"));
        assertEquals("管理/-/-", row(bill, 1).getString("seqfamclass"));
        assertEquals("年度调整", row(bill, 1).getString("changereason"));
        assertEquals("2025-01-01", String.format("%tF", row(bill, 0).getDate("changeeffdate")));
        // The date reaches row 0, but row 1 ends with no date at all, its own seeded date
        // included.
        assertNull(row(bill, 1).get("changeeffdate"));
    }

    @Test
    void anotherHrUnitClearsTheJobAndWhatFollowsFromIt() {
        FormView bill = open("tjga_batchjob", 62L);
        FormView dialog = dialogFor(bill);
        // Unit 30 differs from unit 20 of the rows, so job, scheme and grade of the selected rows
        // are emptied and grade is disabled. Row 1 keeps its own date because the dialog left the
        // date empty.
        dialog.getModel().setValue("hrbu", 30);
        dialog.click("btnok");
        assertEquals(List.of(30L, 30L, 20L), column(bill, "hrbu"));
        assertEquals(List.of(0L, 0L, 31L), column(bill, "job"));
        assertEquals(List.of(0L, 0L, 1L), column(bill, "jobgradescm"));
        assertEquals(List.of(0L, 0L, 0L), column(bill, "jobgrade"));
        assertEquals(false, bill.state("jobgrade[0]", "enable"));
        assertEquals("2025-07-01", String.format("%tF", row(bill, 1).getDate("changeeffdate")));
    }

    @Test
    void batchWriteNeedsSelectedRows() {
        // On a new bill with no selected rows, batch write shows a tip and opens no dialog.
        FormView bill = open("tjga_batchjob", Map.of());
        bill.itemClick("batchwrite", null);
        assertEffect("[tjga_batchjob] tip: 请选择要执行的数据。");
        assertNull(Host.view("tjga_batchwrite"));
    }
}
