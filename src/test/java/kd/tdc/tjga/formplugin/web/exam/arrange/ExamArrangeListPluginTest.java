/*
 * Exercises the arrangement list of tjga_examschedule: opening the batch or single form from the
 * selection, the consent operation behind its confirm, the 500-row limit, and the arrange picker.
 * The first two tests play scripted list sessions. The third seeds 501 schedules itself and drives
 * the ListView directly. The fourth plays the pick script, then checks that picking a bill already
 * in the grid, or a completed one, makes play throw.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

/** ExamArrangeListPlugin and ExamArrangeBaseListPlugin on the list of tjga_examschedule. */
class ExamArrangeListPluginTest extends PlatformTest {

    @Test
    void arrangeOpensTheFormForTheSelectionAndConsentStartsAfterTheConfirm() {
        play(script("exam-arrange-list"));
        assertEffect("[tjga_examschedule list] list.rows = [1,2,5]");
        // line.split(" ")[3] takes the form name from lines such as "[tjga_examschedule list]
        // shows tjga_batchexamschedule {...}", whose parts are "[tjga_examschedule", "list]",
        // "shows" and the form name.
        assertEquals(List.of("tjga_batchexamschedule", "tjga_examschedule", "tjga_batchexamschedule", "tdcs_batchconfirm", "tjga_batchexamschedule"),
                effects("[tjga_examschedule list] shows ").stream().map(line -> line.split(" ")[3]).collect(Collectors.toList()));
        // Two of the batch openings carry the selection 1 and 2 as the exambillmul parameter, with
        // the ids as strings.
        assertEquals(2, effects("[tjga_examschedule list] shows tjga_batchexamschedule {\"exambillmul\":[\"1\",\"2\"]}").size());
        assertEquals(1L, Host.view("tjga_examschedule").getModel().getDataEntity().getLong("id"));
        assertEffect("operation consent of tjga_examschedule [1, 2]: success [1, 2]");
        assertEffect("[tjga_examschedule list] success: 启动成功。");
        // Acting on a row that has gone since the list loaded ends in this tip.
        assertEffect("[tjga_examschedule list] tip: 数据已不存在，请刷新页面。");
    }

    @Test
    void aConsentRefusedForSomeRowsShowsTheResultAndCancelStartsNothing() {
        JSONObject script = script("exam-arrange-list", "[{\"select\": [1, 2]}, {\"op\": \"consent\"}, {\"answer\": \"Cancel\"},"
                + " {\"op\": \"consent\"}, {\"answer\": \"Yes\"}]");
        // operationErrors makes consent fail for bill 2 only, so the result reports bill 1 passed
        // and bill 2 failed with its message.
        script.put("operationErrors", JSON.parseObject("{\"tjga_examschedule/consent\": {\"2\": \"评审评委未安排。\"}}"));
        play(script);
        // Only one consent runs, because the first confirm is answered Cancel.
        assertEquals(1, effects("operation consent of tjga_examschedule").size());
        assertEquals(List.of("[tjga_examschedule list] operation result: failed [1] [2: 评审评委未安排。]"),
                effects("[tjga_examschedule list] operation result"));
    }

    @Test
    void over500SelectedRowsAreRefusedToArrangeStartAndAdd() {
        // All 501 schedules share one activity handled by user 7 and one submitted application, so
        // only the row count can cause the refusals.
        seed("tdcs_activityins", "{\"id\": 71, \"handlers\": [7]}");
        seed("tjga_empapply", "{\"id\": 11, \"assessstatus\": \"20\"}");
        List<Object> ids = new ArrayList<>();
        for (long id = 1; id <= 501; id++) {
            seed("tjga_examschedule", "{\"id\": " + id + ", \"assessapply\": 11, \"activityins\": 71, \"examinestatus\": \"10\"}");
            ids.add(id);
        }
        Host.setUser(7);
        ListView list = (ListView) openList("tjga_examschedule", Map.of());
        list.select(ids);
        list.invokeOperation("do_arrange_list");
        list.invokeOperation("consent");
        // With 501 rows selected, btnok is refused with the add limit of 500 employees, after the
        // two execution-limit tips.
        list.click("btnok");
        assertEquals(List.of("[tjga_examschedule list] tip: 最多可以选择500条数据执行。", "[tjga_examschedule list] tip: 最多可以选择500条数据执行。",
                "[tjga_examschedule list] tip: 最多可以添加500名员工。"), effects("[tjga_examschedule list] tip"));
        // None of the three actions reaches a confirm or opens a form.
        assertEquals(List.of(), effects("[tjga_examschedule list] confirm"));
        assertEquals(List.of(), effects("[tjga_examschedule list] shows"));
    }

    @Test
    void theArrangePickListsNameAndNumberRowsAndOffersNoBillInTheGridOrCompleted() {
        FormView batch = play(script("exam-arrange-pick"));
        // The second listing leaves out 33 once it is in the grid, which is why the entry order
        // below is 33, 31, 32.
        assertEquals(List.of("[tjga_examschedule list] list.rows = [31,32,33]", "[tjga_examschedule list] list.rows = [31,32]"),
                effects("[tjga_examschedule list] list.rows"));
        assertEffect("[tjga_examschedule list] list.selectedNames = [\"Zhang San E201\",\"Wang Wu E202\"]");
        assertEquals(List.of(33L, 31L, 32L), batch.getModel().getEntryEntity("examerentity").stream()
                .map(row -> row.getLong("arrangeinfo_entry.id")).collect(Collectors.toList()));
        // mulbasearrange holds the same bills in ascending id order, unlike the entry.
        assertEquals(List.of(31L, 32L, 33L), batch.getModel().getDataEntity().getDynamicObjectCollection("mulbasearrange").stream()
                .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList()));
        // bill 33 is already in the grid and bill 35 is completed
        for (String bill : List.of("33", "35")) {
            // Each case picks 33 first and then bill 33 again or the completed bill 35. The test
            // expects play to throw IllegalArgumentException for that second pick.
            JSONObject script = script("exam-arrange-pick", "[{\"f7\": \"muladdarrangeemp\", \"pick\": [33]}, {\"f7\": \"muladdarrangeemp\", \"pick\": [" + bill + "]}]");
            assertThrows(IllegalArgumentException.class, () -> play(script));
        }
    }
}
