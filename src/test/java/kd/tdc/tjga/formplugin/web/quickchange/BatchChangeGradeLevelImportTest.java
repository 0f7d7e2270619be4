/*
 * Imports rows into changeentry of bill 62, a draft whose row 0 is employee 44, and checks the
 * errors per sheet row in Imports.errors and the rows added to the bill. openBill adds employee
 * 45, whose only file is in org 30, and employee 46, whose labor status is 2. It also adds job 33,
 * which is disabled, so each refusal rule has a row that meets it. Error keys count sheet rows
 * from 1.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Imports;

/** The entry import of changeentry: BatchChangeGradeLevelImport and its two validators. */
class BatchChangeGradeLevelImportTest extends QuickChangeTest {

    /**
     * Reopened before each test, after the base class and this class have seeded the store.
     */
    private FormView bill;

    @BeforeEach
    void openBill() {
        seed("hrpi_employee", "{id: 45, name: '孙七', empnumber: 'E005'}, {id: 46, name: '周八', empnumber: 'E006', laborrelstatus: '2'}");
        seed("tdcs_talentfile", "{id: 55, employee: 45, org: 30, datastatus: '1', assignment: 91, empposrel: 91},"
                + "{id: 56, employee: 46, org: 10, datastatus: '1', assignment: 91, empposrel: 91}");
        seed("hbjm_jobhr", "{id: 33, name: '旧职位', jobgradescm: 1, status: 'C', enable: '0', iscurrentversion: '1', datastatus: '1'}");
        seed("tjga_batchjob", "{id: 62, billno: 'PL-0002', billstatus: 'A', org: 10, changeentry: [{employee: 44, name: '赵六',"
                + " number: 'E004', hrbu: 20, job: 31, jobgradescm: 1, jobgrade: 15}]}");
        bill = open("tjga_batchjob", 62L);
    }

    private void importRows(String rows) {
        // Wraps the given row objects into an import payload for changeentry and runs it on the
        // open bill.
        Imports.play(bill, JSON.parseObject("{entry: 'changeentry', rows: [" + rows + "]}"));
    }

    @Test
    void validRowsAreFilledFromTheCurrentJobAndTheOthersGetTheirError() {
        // Only the first row passes: E009 has no employee, E005's file is in org 30, E006 has
        // left, and E003 is waiting in bill 61.
        importRows("{number: 'E001', name: '张三', hrbu: '研发BU', job: '研发经理', jobgrade: 'G3', joblevel: 'L2'},"
                + "{number: 'E009', hrbu: '研发BU', job: '研发经理'}, {number: 'E005', hrbu: '研发BU', job: '研发经理'},"
                + "{number: 'E006', hrbu: '研发BU', job: '研发经理'}, {number: 'E003', hrbu: '研发BU', job: '研发经理'}");
        assertEquals(Map.of(2, List.of("请确认员工工号填写正确。"), 3, List.of("确认该员工存在生效中的人才档案并且在你的管理权限范围内。"),
                4, List.of("当前员工已经离职无法继续调整职级职等。"), 5, List.of("当前员工存在在途的批量职级职等调整单据“PL-0001”，请勿重复调整。")),
                Imports.errors());
        // Row 0 is the seeded row, so the single accepted row becomes row 1.
        assertEquals(2, bill.getModel().getEntryRowCount("changeentry"));
        assertEquals(List.of(51L), List.of(row(bill, 1).getLong("talentfileentry.id")));
        // The before grade 12 and level 21 come from record 81. G3 and L2 resolve to 13 and 22,
        // and the schemes 1 and 2 come from job 31.
        assertEquals(List.of(12L, 21L, 13L, 22L, 1L, 2L), List.of(row(bill, 1).getLong("bjobgrade.id"), row(bill, 1).getLong("bjoblevel.id"),
                row(bill, 1).getLong("jobgrade.id"), row(bill, 1).getLong("joblevel.id"), row(bill, 1).getLong("jobgradescm.id"),
                row(bill, 1).getLong("joblevelscm.id")));
        assertEquals("管理/研发管理/-", row(bill, 1).getString("seqfamclass"));
        assertEquals("PL-0002", row(bill, 1).getString("billnoentry"));
    }

    @Test
    void anEmployeeWithAnotherFileOutsideThePermittedOrgsGetsThePermittedFile() {
        // Employee 41 now also has file 50 in org 30; the import takes file 51 in the permitted
        // org 10.
        seed("tdcs_talentfile", "{id: 50, employee: 41, org: 30, datastatus: '1', assignment: 91, empposrel: 91}");
        importRows("{number: 'E001', hrbu: '研发BU', job: '研发经理'}");
        assertEquals(List.of(0L, 51L), column(bill, "talentfileentry"));
    }

    @Test
    void anEmployeeTwiceInTheSheetIsRefusedOnBothRows() {
        importRows("{number: 'E001', hrbu: '研发BU', job: '研发经理'}, {number: 'E002', hrbu: '研发BU', job: '研发经理'},"
                + "{number: 'E001', hrbu: '研发BU', job: '研发经理'}");
        // Both E001 rows are refused and only E002 is added, as row 1.
        assertEquals(List.of(1, 3), List.copyOf(Imports.errors().keySet()));
        assertEquals(List.of(0L, 52L), column(bill, "talentfileentry"));
    }

    @Test
    void invalidAfterValuesAreClearedWithWhatDependsOnThem() {
        importRows("{number: 'E001', hrbu: '平台BU', job: '研发经理', jobgrade: 'G3', changeeffdate: '2025-01-01'},"
                + "{number: 'E002', hrbu: '研发BU', job: '旧职位', jobgrade: 'G3'}");
        importRows("{number: 'E001', hrbu: '研发BU', job: '研发经理', jobgrade: 'T1', joblevel: 'L2', changeeffdate: '2024-03-01'}");
        // No errors: invalid after values are cleared, not refused.
        assertEquals(Map.of(), Imports.errors());
        // Row 1 names unit 30, outside the permitted orgs, so unit, job and grade are cleared but
        // its date stays. Row 2 names the disabled job 33, so job and grade go. Row 3 names T1 of
        // scheme 3, not job 31's scheme 1, so only its grade goes, and its date is cleared.
        assertEquals(List.of(20L, 0L, 20L, 20L), column(bill, "hrbu"));
        assertEquals(List.of(31L, 0L, 0L, 31L), column(bill, "job"));
        assertEquals(List.of(0L, 0L, 0L, 0L), column(bill, "jobgrade"));
        assertEquals(List.of(0L, 0L, 0L, 22L), column(bill, "joblevel"));
        assertEquals("2025-01-01", String.format("%tF", row(bill, 1).getDate("changeeffdate")));
        assertNull(row(bill, 3).get("changeeffdate"));
    }

    @Test
    void aRowWithOnlyAReasonImportsWithItsBeforeValues() {
        // A row with only a number and a reason still takes the before grade and level from record
        // 82.
        importRows("{number: 'E002', changereason: '年度调整'}");
        assertEquals(Map.of(), Imports.errors());
        assertEquals(List.of(0L, 52L), column(bill, "talentfileentry"));
        assertEquals(List.of(13L, 22L), List.of(row(bill, 1).getLong("bjobgrade.id"), row(bill, 1).getLong("bjoblevel.id")));
        assertEquals("年度调整", row(bill, 1).getString("changereason"));
    }
}
