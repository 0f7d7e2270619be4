package kd.tdc.tjga.formplugin.web.exam.arrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        assertEquals(List.of("tjga_batchexamschedule", "tjga_examschedule", "tjga_batchexamschedule", "tdcs_batchconfirm", "tjga_batchexamschedule"),
                effects("[tjga_examschedule list] shows ").stream().map(line -> line.split(" ")[3]).collect(Collectors.toList()));
        assertEquals(2, effects("[tjga_examschedule list] shows tjga_batchexamschedule {\"exambillmul\":[\"1\",\"2\"]}").size());
        assertEquals(1L, Host.view("tjga_examschedule").getModel().getDataEntity().getLong("id"));
        assertEffect("operation consent of tjga_examschedule [1, 2]: success [1, 2]");
        assertEffect("[tjga_examschedule list] success: 启动成功。");
        assertEffect("[tjga_examschedule list] tip: 数据已不存在，请刷新页面。");
    }

    @Test
    void aConsentRefusedForSomeRowsShowsTheResultAndCancelStartsNothing() {
        JSONObject script = script("exam-arrange-list", "[{\"select\": [1, 2]}, {\"op\": \"consent\"}, {\"answer\": \"Cancel\"},"
                + " {\"op\": \"consent\"}, {\"answer\": \"Yes\"}]");
        script.put("operationErrors", JSON.parseObject("{\"tjga_examschedule/consent\": {\"2\": \"评审评委未安排。\"}}"));
        play(script);
        assertEquals(1, effects("operation consent of tjga_examschedule").size());
        assertEquals(List.of("[tjga_examschedule list] operation result: failed [1] [2: 评审评委未安排。]"),
                effects("[tjga_examschedule list] operation result"));
    }

    @Test
    void over500SelectedRowsAreRefusedToArrangeStartAndAdd() {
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
        list.click("btnok");
        assertEquals(List.of("[tjga_examschedule list] tip: 最多可以选择500条数据执行。", "[tjga_examschedule list] tip: 最多可以选择500条数据执行。",
                "[tjga_examschedule list] tip: 最多可以添加500名员工。"), effects("[tjga_examschedule list] tip"));
        assertEquals(List.of(), effects("[tjga_examschedule list] confirm"));
        assertEquals(List.of(), effects("[tjga_examschedule list] shows"));
    }

    @Test
    void pickedRowsReturnAsNameAndNumberAndBecomeRowsOfTheBatchForm() {
        FormView batch = play(script("exam-arrange-pick"));
        assertEffect("[tjga_batchexamschedule] f7 muladdarrangeemp filters [id not in [], examinestatus in [40, 10], "
                + "assessapply.assessstatus != 10, activityins.handlers.fbasedataid in 7]: rows [1, 2]");
        assertTrue(effects("[tjga_examschedule list] returns to parent").get(0).contains("\"name\":\"Zhang San E201\""));
        assertEquals(List.of(1L, 2L), batch.getModel().getEntryEntity("examerentity").stream()
                .map(row -> row.getLong("arrangeinfo_entry.id")).collect(Collectors.toList()));
        assertTrue(effects("[tjga_batchexamschedule] f7 muladdarrangeemp filters [id not in [1, 2]").get(0).endsWith("rows []"));
    }
}
