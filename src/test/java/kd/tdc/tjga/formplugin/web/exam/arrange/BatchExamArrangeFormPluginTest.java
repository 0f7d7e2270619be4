/*
 * Plays the exam-batch-arrange script against the batch arrange form and checks what save and
 * start write to the stored schedules, applications, review bills and task records. It also checks
 * the messages shown and whether the form closes. playBatch lets a test replace the script's steps
 * and append rows to one data entity before playing. column reads one field from every stored row
 * of an entity, ordered by id. The tests cover the normal save-then-start run, a start launched
 * from the list, rows missing reviewers or a decider, and the picker limits with a group change
 * that is cancelled.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

/** BatchExamArrangeFormPlugin on tjga_batchexamschedule. */
class BatchExamArrangeFormPluginTest extends PlatformTest {

    /** The batch script's data and bills, with other steps and more rows of the entity. */
    private static FormView playBatch(String steps, String entity, String... rows) {
        // The extra rows are added to the script data before play, so they exist when the form
        // loads; the picker test uses this to supply 21 users.
        JSONObject script = script("exam-batch-arrange", steps);
        for (String row : rows) {
            data(script, entity).add(JSON.parseObject(row));
        }
        return play(script);
    }

    private static List<Object> column(String entity, String field) {
        // Rows are ordered by id, so list positions line up with bill ids 1, 2 and 3 in the
        // assertions below.
        return Store.query(entity, null, "id").stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void rowsAreSavedThenStartedWhereTheirBillsStillAllowIt() {
        play(script("exam-batch-arrange"));
        // Of three rows, the one whose flow is already in progress is refused on save, which gives
        // the title three rows, two saved and one failed.
        assertEffect("[tjga_batchexamschedule] shows bos_operationresult {\"messages\":[\"Zhao Liu E203：评审流程状态为进行中，"
                + "仅可保存“待安排/待启动”的数据。\"],\"title\":\"共3条数据，保存成功2条，失败1条。\"}");
        assertEquals(Arrays.asList("20", "20", "20"), column("tjga_examschedule", "examinestatus"));
        // A review time runs from the start to the start plus the duration, so 09:00 with 60
        // minutes gives 09:00~10:00. The refused third row keeps an empty time.
        assertEquals(Arrays.asList("2026-12-20 09:00~10:00", "2026-12-20 10:10~11:10", ""), column("tjga_examschedule", "reviewtime"));
        assertEquals(List.of(3L, 3L), List.of(Store.load("tjga_examschedule", 1).getLong("cergroup.id"), Store.load("tjga_examschedule", 2).getLong("cergroup.id")));
        DynamicObject apply = Store.load("tjga_empapply", 12);
        // After start, application 12 moves to node 40, and its deciding person and user come from
        // the decider arranged on the row.
        assertEquals(List.of("40", 212L, 22L), List.of(apply.getString("assessnode"), apply.getLong("resoluteperson.id"), apply.getLong("resoluteuser.id")));
        // The application's review entries list the arranged reviewers' users, 21 then 9.
        assertEquals(List.of(21L, 9L), apply.getDynamicObjectCollection("reviewevaluateentry").stream().map(row -> row.getLong("examsysuser.id"))
                .collect(Collectors.toList()));
        // One review bill is created per reviewer of each started schedule: schedule 1 has one
        // reviewer and schedule 2 has two.
        assertEquals(List.of(1L, 2L, 2L), column("tjga_examineassess", "examschedule_id"));
        assertEquals(List.of(21L, 21L, 9L), Store.query("tjga_examineassess", null, "id").stream().map(row -> row.getLong("secuser.id"))
                .collect(Collectors.toList()));
        assertEquals(List.of(0L, 0L, 31L), column("tjga_examineassess", "cttresoer_id"));
        // One task record is kept per review bill.
        assertEquals(3, Store.query("tjga_msgmaintain", null, "id").size());
        assertEffect("message: sent task 900003 to [9] \"评审评议：Wang Wu（SB-012）\" {}");
        // After a successful start the batch form is closed.
        assertNull(Host.view("tjga_batchexamschedule"));
    }

    @Test
    void startingEveryRowFromTheListTellsTheListAndCloses() {
        JSONObject script = script("exam-batch-arrange", "[{\"show\": {\"form\": \"tjga_batchexamschedule\", \"status\": \"ADDNEW\", \"customParams\": "
                + "{\"exambillmul\": [\"1\", \"2\"]}}}, {\"in\": \"tjga_batchexamschedule\", \"steps\": ["
                + "{\"set\": \"reviewstarttime\", \"value\": \"2026-12-20 23:30\", \"row\": 0}, {\"set\": \"reviewduration\", \"value\": 60, \"row\": 0},"
                + "{\"op\": \"do_start\"}, {\"answer\": \"Yes\"}]}]");
        // The schedule list is opened first, so the batch form's start message is reported on the
        // list.
        script.put("open", JSON.parseObject("{\"form\": \"tjga_examschedule\", \"list\": true}"));
        play(script);
        assertEffect("[tjga_examschedule list] success: 启动成功。");
        // A start of 23:30 plus 60 minutes crosses midnight, so the end of the range carries the
        // following day.
        assertEquals("2026-12-20 23:30~2026-12-21 00:30", Store.load("tjga_examschedule", 1).getString("reviewtime"));
        assertEquals(List.of("40", "40"), List.of(Store.load("tjga_empapply", 11).getString("assessnode"), Store.load("tjga_empapply", 12).getString("assessnode")));
        assertEquals(2, Store.query("tjga_examineassess", null, "id").size());
        assertNull(Host.view("tjga_batchexamschedule"));
    }

    @Test
    void saveAndStartNeedReviewersAndADeciderOnEveryRow() {
        playBatch("[{\"set\": \"all_resoer_entry\", \"value\": \"\", \"row\": 0}, {\"set\": \"all_examer_entry\", \"value\": \"\", \"row\": 1},"
                + "{\"op\": \"do_start\"}]", "bos_user");
        // One message per row names that row's missing fields, and row 3 lacks both. The start is
        // then cancelled, so the stored statuses below stay 10, 40 and 20.
        assertEquals(List.of("请填写“安排信息”第1行：“决议评委”。", "请填写“安排信息”第2行：“评议评委”。", "请填写“安排信息”第3行：“评议评委、决议评委”。"),
                Host.view("bos_operationresult").getFormShowParameter().getCustomParams().get("messages"));
        assertEffect("[tjga_batchexamschedule] operation do_start: cancelled");
        assertEquals(List.of("10", "40", "20"), column("tjga_examschedule", "examinestatus"));
    }

    @Test
    void pickersKeepTheirLimitsAndAGroupChangeCanBeTakenBack() {
        // 21 users are supplied so the reviewer picker can be given one more pick than the limit
        // of 20.
        String[] users = new String[21];
        for (int i = 0; i < 21; i++) {
            users[i] = "{\"id\": " + (1001 + i) + ", \"name\": \"User " + i + "\"}";
        }
        // Picking 21 reviewers on row 1 is refused with a tip. Picking group 3 asks for
        // confirmation, and Cancel keeps the row's reviewers and decider. Quick arrange with an
        // empty selection then ends in a tip.
        FormView batch = playBatch("[{\"f7\": \"bos_examinermul\", \"row\": 1, \"pick\": [1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, "
                + "1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1018, 1019, 1020, 1021]}, {\"f7\": \"cergroup\", \"row\": 1, \"pick\": [3]},"
                + "{\"answer\": \"Cancel\"}, {\"select\": [], \"entry\": \"examerentity\"}, {\"item\": \"quickarrange\"}]", "bos_user", users);
        assertEffect("[tjga_batchexamschedule] tip: 最多可以选择20名评委。");
        assertEffect("[tjga_batchexamschedule] confirm OKCancel changeCerGroup: 调整认证组后，将清空已选择的评议评委、决议评委信息，是否确认继续？");
        // After Cancel the group stays null while row 1 keeps its reviewer and decider text.
        assertEquals(Arrays.asList(null, "Qian Yi", "Zhou Ba"), Arrays.asList(batch.getModel().getValue("cergroup", 1),
                batch.getModel().getValue("all_examer_entry", 1), batch.getModel().getValue("all_resoer_entry", 1)));
        assertEffect("[tjga_batchexamschedule] tip: 请选择要快速安排的数据。");
    }
}
