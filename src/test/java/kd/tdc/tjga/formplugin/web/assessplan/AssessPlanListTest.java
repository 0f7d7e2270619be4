/*
 * Replays the assess plan list. The replay covers per-plan counts of assessed and passed people,
 * terminate through tdcs_batchconfirm, and delete. It also covers end plan, where the
 * tjga_assessplanend dialog confirms the chosen effective date and then runs endplan with that
 * date as the effecttime option. The refused-terminate case checks that an operation error keeps
 * the selection and skips the refresh.
 */
package kd.tdc.tjga.formplugin.web.assessplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

/** AssessPlanList on the list of tjga_assessplan, and AssessPlanEndEdit on tjga_assessplanend. */
class AssessPlanListTest extends PlatformTest {

    @Test
    void plansAreCountedThenTerminatedDeletedAndEnded() {
        FormView list = play(script("plan-list"));
        // Plan 8 counts two assessed and one passed, and plan 41 counts one of each.
        assertEquals(List.of(2, 1), List.of(Store.load("tjga_assessplan", 8).getInt("assessnum"), Store.load("tjga_assessplan", 8).getInt("passnum")));
        assertEquals(List.of(1, 1), List.of(Store.load("tjga_assessplan", 41).getInt("assessnum"), Store.load("tjga_assessplan", 41).getInt("passnum")));
        // The batch confirm reports one plan as fit for the operation.
        assertEffect("[tdcs_batchconfirm] lbl_fitnum.text = 1");
        assertEffect("[tjga_assessplan list] operation terminate: success []");
        assertNull(Store.load("tjga_assessplan", 43));
        assertEffect("[tjga_assessplanend] confirm OKCancel confirm: 员工的职级评定结果将于2026-06-30生效，确定继续吗？");
        assertEffect("[tjga_assessplan list] operation endplan option: {\"effecttime\":\"2026-06-30\"}");
        // After ending, the selection is cleared while plans 8 and 41 stay listed, and deleted
        // plan 43 is gone.
        assertEquals(List.of(), list.state("list", "selected"));
        assertEquals(List.of(8L, 41L), list.state("list", "rows"));
    }

    @Test
    void theEndDateIsConfirmedWithTodayNotedAndOnlyYesEndsThePlan() {
        // Today's date is computed at run time so the message can be matched, since the dialog
        // adds the (今天) note when the chosen date is today.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        play(script("plan-list", "[{\"select\": [8]}, {\"op\": \"endplan\"}, {\"in\": \"tjga_assessplanend\", \"steps\": [{\"set\": \"effecttime\", \"value\": \""
                + today + "\"}, {\"click\": \"btnok\"}, {\"answer\": \"Cancel\"}]}]"));
        assertEffect("[tjga_assessplanend] confirm OKCancel confirm: 员工的职级评定结果将于" + today + "（今天）生效，确定继续吗？");
        // Answering Cancel leaves the end dialog open and runs no endplan, so the test closes the
        // dialog itself.
        assertNotNull(Host.view("tjga_assessplanend"));
        Host.view("tjga_assessplanend").close();
        assertEquals(List.of(), effects("[tjga_assessplan list] operation endplan option"));
    }

    @Test
    void aTerminateRefusedForEveryPlanShowsTheReasonAndKeepsTheSelection() {
        JSONObject script = script("plan-list", "[{\"select\": [8, 41]}, {\"op\": \"terminate\"}]");
        // Plan 8 gets a terminate error. Its reason is shown, the batch confirm never opens, 8 and
        // 41 stay selected, and the list is not refreshed.
        script.getJSONObject("operationErrors").getJSONObject("tjga_assessplan/terminate").put("8", "方案已结束，不能终止。");
        FormView list = play(script);
        assertEffect("[tjga_assessplan list] error: 方案已结束，不能终止。");
        assertNull(Host.view("tdcs_batchconfirm"));
        assertEquals(List.of(8, 41), list.state("list", "selected"));
        assertFalse(Host.effects().contains("[tjga_assessplan list] refresh"));
    }
}
