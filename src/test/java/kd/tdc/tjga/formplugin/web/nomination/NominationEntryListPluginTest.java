/*
 * Plays nomination-list scripts on the tjga_nominationentry list, whose rows are the entries of
 * nomination 31. The tests check adding through tjga_nominationaddemp, removing and restoring,
 * change logs and export. Removing sets isremove on the stored entry and keeps the row, so a
 * removed entry stays listed with restore as an operation and is left out of the export.
 * storedRows reads the entries back from Store after each play. The tab, the nomination's
 * distribute status and the plan status are varied to show the change controls hidden.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

class NominationEntryListPluginTest extends PlatformTest {

    /**
     * Entries of nomination 31 in stored order. An entry added by the dialog is appended after the
     * two existing ones.
     */
    private static DynamicObjectCollection storedRows() {
        return Store.load("tjga_nomination", 31L).getDynamicObjectCollection("entryentity");
    }

    @Test
    void entriesAreAddedRemovedAndRestoredWithChangeLogsAndRemovedOnesAreNotExported() {
        FormView list = play(script("nomination-list"));
        // The script first confirms the add dialog empty, which gives the required-fields tip,
        // before adding employee 24.
        assertEffect("[tjga_nominationaddemp] tip: 请填写必填字段：员工、提名处理人");
        DynamicObject added = storedRows().get(2);
        // The added entry holds employee 24, handler 8 and talent file 701, followed by the org,
        // company, job and grade ids, in the order of the concatenation.
        assertEquals("24 8 701 10 11 11 10 201 101", added.getLong("employee.id") + " " + added.getLong("prohandlersys.id") + " "
                + added.getLong("talentfile.id") + " " + added.getLong("org.id") + " " + added.getLong("affiliateadminorg.id") + " "
                + added.getLong("adminorg.id") + " " + added.getLong("company.id") + " " + added.getLong("currjob.id") + " " + added.getLong("currjobgrade.id"));
        // The added entry gets system advice "-", reason 70 and push flag 1, and is not removed.
        assertEquals("- 70 1 false", added.getString("sysproadvice") + " " + added.getString("sysreason") + " " + added.getString("ispush")
                + " " + added.getBoolean("isremove"));
        assertTrue(storedRows().get(0).getBoolean("isremove"));
        assertFalse(storedRows().get(1).getBoolean("isremove"));
        List<DynamicObject> logs = Store.query("tjga_changelog", null, "id");
        // One change log per change, in id order: types 10, 20 and 30 for employees 24, 21 and 22.
        assertEquals(List.of("10 24", "20 21", "30 22"), logs.stream().map(log -> log.getString("createtype") + " " + log.getLong("employee.id")).toList());
        assertTrue(logs.stream().allMatch(log -> "20".equals(log.getString("biztype")) && log.getLong("assessplan.id") == 61L));
        // The change log dialog opens with the biztype, plan id and plan name as strings.
        assertEffect("[tjga_nominationentry list] shows tjga_viewchangelog {\"bizType\":\"20\",\"assessPlanId\":\"61\",\"assessPlanName\":\"2026 晋升评定\"}");
        // The export holds entry 3102 and the added one, but not removed entry 3101.
        assertEquals(List.of(3102L, added.getLong("id")), list.state("list", "exported"));
        // refresh shows the removed entry again, with restore as its only operation
        assertEquals(List.of(3101L, 3102L, added.getLong("id")), list.state("list", "rows"));
        // list[3101] addresses row 3101. Its operation column offers restore and the reason
        // detail.
        assertEquals(List.of("restore", "viewreasondetail"), list.state("list[3101].listoperationcolumnap", "items"));
        assertTrue(list.isVisible("viewchangelogap"));
    }

    @Test
    void nothingCanBeChangedOnTheUnsentTabNorOnceSentOrThePlanEnded() {
        // Each variant plays a fresh script and changes one thing: the unsent tab, the nomination
        // marked as distributed, or the plan at status 2.
        for (String variant : List.of("tab", "sent", "ended")) {
            JSONObject script = script("nomination-list", "[]");
            if ("tab".equals(variant)) {
                script.getJSONObject("open").getJSONObject("customParams").put("tabKey", "nosendemployee");
            } else if ("sent".equals(variant)) {
                row(script, "tjga_nomination", 0).put("dstributestatus", "1");
            } else {
                row(script, "tjga_assessplan", 0).put("planstatus", "2");
            }
            FormView list = play(script);
            assertFalse(list.isVisible("addemp"), variant);
            assertFalse(list.isVisible("listoperationcolumnap"), variant);
            // After a refresh rebuilds the operation column, row 3101 gets no items.
            list.invokeOperation("refresh");
            assertEquals(List.of(), list.state("list[3101].listoperationcolumnap", "items"), variant);
        }
    }

    @Test
    void anEntryRemovedAfterAnExportStaysInTheListToBeRestored() {
        // The export runs before entry 3101 is removed. It therefore holds 3101, and 3101 stays
        // listed with restore.
        FormView list = play(script("nomination-list",
                "[{\"op\": \"export_from_list_hr\"}, {\"select\": [3101]}, {\"op\": \"remove\"}, {\"answer\": \"Yes\"}]"));
        assertEquals(List.of(3101L), list.state("list", "exported"));
        assertEquals(List.of(3101L, 3102L), list.state("list", "rows"));
        assertEquals(List.of("restore", "viewreasondetail"), list.state("list[3101].listoperationcolumnap", "items"));
    }

    @Test
    void removeAsksForARow() {
        // remove with no row selected only gives a tip.
        play(script("nomination-list", "[{\"op\": \"remove\"}]"));
        assertEffect("[tjga_nominationentry list] tip: 请先选择一条记录");
    }

    @Test
    void theAddDialogRefusesAnEmployeeOfAnotherRunningPlanOrAlreadyInThisOne() {
        // %d is the talent file picked in the add dialog. Handler 8 is set before btnok is
        // clicked.
        String steps = "[{\"op\": \"addemp\"}, {\"in\": \"tjga_nominationaddemp\", \"steps\": [{\"set\": \"talentfile\", \"value\": %d},"
                + " {\"set\": \"handler\", \"value\": 8}, {\"click\": \"btnok\"}]}]";
        JSONObject script = script("nomination-list", String.format(steps, 701));
        // Plan 41 has status 1, and its nomination 32 holds employee 24, who is the employee of
        // talent file 701.
        data(script, "tjga_assessplan").add(JSON.parseObject("{\"id\": 41, \"name\": \"专项评定\", \"planstatus\": \"1\"}"));
        data(script, "tjga_nomination").add(JSON.parseObject(
                "{\"id\": 32, \"assessplan\": 41, \"entryentity\": [{\"employee\": 24, \"isremove\": false}]}"));
        play(script);
        assertEffect("[tjga_nominationaddemp] error: 该员工已在其他进行中的评定计划中");
        // the removed entry of this plan still counts
        script = script("nomination-list", String.format(steps, 703));
        // Talent file 703 belongs to employee 22, who already has an entry in nomination 31.
        data(script, "tdcs_talentfile").add(JSON.parseObject("{\"id\": 703, \"employee\": 22, \"datastatus\": \"1\"}"));
        play(script);
        assertEffect("[tjga_nominationaddemp] error: 该员工已在当前评定计划中，不能重复添加");
        // The dialog stays open and the stored entries still number two.
        assertNotNull(Host.view("tjga_nominationaddemp"));
        assertEquals(2, storedRows().size());
    }
}
