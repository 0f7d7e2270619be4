/*
 * Drives the entry import of tjga_batchexamschedule through the play harness and checks two
 * things: the error messages the import records for each row number, and the rows that reach the
 * examerentity grid. The first test plays the whole import script. It checks refusals for a
 * missing plan or employee, for duplicates, for rows with no arrangement, for a wrong flow status
 * and for an unmatched plan code, and it checks the reviewers, decider and group of the accepted
 * rows. The second test builds a one-row script and plays it twice under different current users,
 * so the same row is refused first for another user's arrangement and then for its reviewer count.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Imports;
import standin.PlatformTest;

/** BatchExamArrangeEntryImportPlugin and its validator on the entry import of tjga_batchexamschedule. */
class BatchExamArrangeEntryImportPluginTest extends PlatformTest {

    /**
     * Both tests share this message, because a row whose arrangement is absent and a row the
     * current user may not handle get the same text.
     */
    private static final String NO_ARRANGEMENT = "该评定计划下不存在当前员工的评审安排数据：\r\n1.请确认员工已经流转到评审安排环节并且你有权限进行处理；\r\n"
            + "2.请确认员工信息是否填写正确。";

    @Test
    void rowsWithAnArrangementToDoAreFilledAndTheOthersRefused() {
        FormView batch = play(script("exam-arrange-import"));
        String duplicate = "表格中有当前员工重复的评审安排数据，请重新确认。";
        // Imports.errors() is keyed by import row number. Rows 4 and 5 both carry the duplicate
        // message, so every copy of a repeated employee is refused, not only the later one.
        assertEquals(Map.of(3, List.of("请按要求填写“评定计划编码（名称）”或者“员工工号”。"), 4, List.of(duplicate), 5, List.of(duplicate),
                6, List.of(NO_ARRANGEMENT), 7, List.of("仅“评审流程状态”为“待安排、待启动”的数据可安排评审。"),
                8, List.of("“assessplan_ipt”的值“P0”没有匹配的数据（tjga_assessplan）。")), Imports.errors());
        // Only the two accepted rows reach the grid, in import order, linked to arrangements 1 and
        // 2.
        assertEquals(List.of(1L, 2L), batch.getModel().getEntryEntity("examerentity").stream().map(r -> r.getLong("arrangeinfo_entry.id"))
                .collect(Collectors.toList()));
        assertEquals(List.of("Sun Qi,Ext A", "Zhou Ba", 3L, 44L), List.of(batch.getModel().getValue("all_examer_entry", 0),
                batch.getModel().getValue("all_resoer_entry", 0), batch.getModel().getEntryEntity("examerentity").get(0).getLong("cergroup.id"),
                batch.getModel().getEntryEntity("examerentity").get(0).getLong("decider.id")));
        // The second row's reviewers land in the multi-select bos_examinermul and its decider in
        // bos_decider, while the first row is checked through its comma-joined text fields.
        assertEquals(List.of(9L, 21L), batch.getModel().getEntryEntity("examerentity").get(1).getDynamicObjectCollection("bos_examinermul").stream()
                .map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList()));
        assertEquals(22L, batch.getModel().getEntryEntity("examerentity").get(1).getLong("bos_decider.id"));
    }

    @Test
    void moreThan20ReviewersOrAnotherUsersArrangementAreRefused() {
        JSONObject script = script("exam-arrange-import", "[{\"import\": {\"entry\": \"examerentity\", \"rows\": [{\"assessplan_ipt\": \"P1\", "
                + "\"employee_ipt\": {\"empnumber\": \"E201\"}}]}}]");
        StringBuilder names = new StringBuilder("Sun Qi");
        // Sun Qi plus the twenty added users gives 21 names, one over the limit of 20.
        for (int i = 0; i < 20; i++) {
            data(script, "bos_user").add(JSON.parseObject("{\"id\": " + (1001 + i) + ", \"name\": \"User " + i + "\", \"enable\": true}"));
            names.append(",User ").append(i);
        }
        // Under user 8 the row is refused for lacking an arrangement before its reviewers are
        // counted.
        script.put("user", JSON.parseObject("{\"id\": 8}"));
        play(script);
        assertEquals(Map.of(1, List.of(NO_ARRANGEMENT)), Imports.errors());
        script.put("user", JSON.parseObject("{\"id\": 7}"));
        // The same script object is reused, so the twenty added bos_user rows stay; only the user
        // and the reviewer names change.
        script.getJSONArray("steps").getJSONObject(0).getJSONObject("import").getJSONArray("rows").getJSONObject(0).put("examer_name_ipt", names.toString());
        FormView batch = play(script);
        assertEquals(Map.of(1, List.of("最多可以选择20名评议评委。")), Imports.errors());
        assertEquals(0, batch.getModel().getEntryEntity("examerentity").size());
        // The parsed row still holds all 21 reviewers, so the refusal comes from counting them,
        // not from names being dropped.
        assertEquals(21, Imports.rows().get(0).getJSONArray("bos_examinermul").size());
    }
}
