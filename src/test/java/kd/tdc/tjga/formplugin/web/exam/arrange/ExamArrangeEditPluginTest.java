/*
 * Plays the exam-arrange-edit script on a single arrangement form. It checks reviewer and decider
 * replacement, the refusals that guard it, task handover and the layout chosen by status. playEdit
 * changes one stored row of the script data before play: it sets one field, or removes the row
 * when the value is null, so each test starts from a variant of the same data. CHANGE_EXAMINER and
 * CHANGE_DECIDER are step lists that select the first row of the reviewer or decider entry, run
 * the change operation, pick a member and confirm. column reads one field from every row of a form
 * entry.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.PlatformTest;
import standin.Store;

/** ExamArrangeEditPlugin on tjga_examschedule. */
class ExamArrangeEditPluginTest extends PlatformTest {

    /**
     * Selects the first reviewer, picks member 44 as the replacement and confirms with OK.
     */
    private static final String CHANGE_EXAMINER = "[{\"select\": [0], \"entry\": \"reviewevaluateentry\"}, {\"op\": \"do_changeexaminer\"},"
            + "{\"f7\": \"certmember\", \"pick\": [44]}, {\"answer\": \"OK\"}]";

    /**
     * Follows the same flow for the first decider, picking member 41.
     */
    private static final String CHANGE_DECIDER = "[{\"select\": [0], \"entry\": \"deciderentry\"}, {\"op\": \"do_changedecider\"},"
            + "{\"f7\": \"certmember\", \"pick\": [41]}, {\"answer\": \"OK\"}]";

    /** The edit script with other steps, after a change of one stored row's field (entity, index, field, value). */
    private static FormView playEdit(String steps, Object... change) {
        JSONObject script = script("exam-arrange-edit", steps);
        JSONArray rows = data(script, (String) change[0]);
        // A null value means the row is deleted; one test uses this to take away an existing task
        // record.
        if (change[3] == null) {
            // The cast to int selects List.remove(int index) rather than remove(Object), so the
            // row at that position is removed.
            rows.remove((int) change[1]);
        } else {
            rows.getJSONObject((Integer) change[1]).put((String) change[2], change[3]);
        }
        return play(script);
    }

    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void reviewerAndDeciderAreReplacedThenTheArrangementModified() {
        JSONObject script = script("exam-arrange-edit");
        // The script's final step is removed, so the form is checked before it and
        // bar_mdfarrsubmit is clicked by the test at the end.
        script.getJSONArray("steps").remove(script.getJSONArray("steps").size() - 1);
        FormView view = play(script);
        assertEquals("评审安排-Liu Yi", view.getFormShowParameter().getCaption());
        DynamicObject apply = Store.load("tjga_empapply", 15);
        // After the reviewer change, the application's review row points at employee 212 and user
        // 22. Review bill 81 points at the same pair, and the pending task is handed from user 21
        // to user 22.
        assertEquals(List.of(212L, 22L), List.of(apply.getLong("reviewevaluateentry.employeeid.id"), apply.getLong("reviewevaluateentry.examsysuser.id")));
        assertEquals(List.of(211L, 21L), List.of(apply.getLong("resoluteperson.id"), apply.getLong("resoluteuser.id")));
        DynamicObject assess = Store.load("tjga_examineassess", 81);
        assertEquals(List.of(212L, 22L), List.of(assess.getLong("empresoer.id"), assess.getLong("secuser.id")));
        assertEffect("message: task 900100 handed from 21 to 22");
        // After the decider change, decider bill 91 and activity 74 belong to user 21.
        assertEquals(21L, Store.load("tjga_deciderassess", 91).getLong("secuser.id"));
        assertEffect("activity 74: assigned to users [21]");
        // The member picker is limited to group 3 and to members who are employees or committee
        // members with a user, which offers 41, 42 and 44.
        assertEffect("[tjga_examschedule] f7 examinermul filters [boid = 3, (isemp = 1) or (ctteeper.bosuser != 0)]: rows [41, 42, 44]");
        assertEquals(List.of("E211"), column(view, "examiner_entry", "examiner_number"));
        assertEffect("[tjga_examschedule] value examinermul = [{\"id\":41}]");
        assertEquals(List.of(21L), view.getModel().getEntryEntity("examiner_entry").stream().map(r -> r.getLong("examiner_user.id"))
                .collect(Collectors.toList()));
        // The decider row shows an external member, with is_emp "0", alongside that member's user
        // 9.
        assertEquals(List.of("Ext A", "C031", "0", 9L), List.of(view.getModel().getValue("decider_name", 0), view.getModel().getValue("decider_number", 0),
                view.getModel().getValue("decider_is_emp", 0), view.getModel().getEntryEntity("decider_entry").get(0).getLong("decider_user.id")));
        assertEquals(42L, view.getModel().getDataEntity().getLong("decider.id"));
        view.itemClick("bar_mdfarrsubmit", null);
        // Submitting the modification sets the modify_arrange page-cache flag to "0" and refreshes
        // the form.
        assertEquals("0", view.getPageCache().get("modify_arrange"));
        assertEffect("[tjga_examschedule] operation refresh: success []");
    }

    @Test
    void aReviewerWhoReviewedOrATerminatedBillIsNotReplaced() {
        // A reviewer whose review has status 20, or a bill terminated with status 30, cannot be
        // replaced, and nothing is saved in either case.
        playEdit(CHANGE_EXAMINER, "tjga_examineassess", 0, "examinestatus", "20");
        assertEffect("[tjga_examschedule] error: 评委变更失败，“Sun Qi”已评议。");
        playEdit(CHANGE_EXAMINER, "tjga_examineassess", 0, "examinestatus", "30");
        assertEffect("[tjga_examschedule] error: 评委变更失败，单据已终止。");
        assertEquals(List.of(), effects("store: saved"));
        // A decider whose decision has status 20 is likewise kept.
        playEdit(CHANGE_DECIDER, "tjga_deciderassess", 0, "examinestatus", "20");
        assertEffect("[tjga_examschedule] error: 评委变更失败，“Zhou Ba”已决议。");
        assertEquals(List.of(), effects("store: saved"));
    }

    @Test
    void aReplacedReviewerWithoutATaskGetsANewOne() {
        // With the only task record removed, the reviewer change sends a new task to user 22. It
        // then stores a record with the new message id, bill 81 and status 10.
        playEdit(CHANGE_EXAMINER, "tjga_msgmaintain", 0, null, null);
        assertEffect("message: sent task 900001 to [22] \"评审评议：Liu Yi（SB-015）\" {}");
        DynamicObject msg = Store.query("tjga_msgmaintain", null, "id").get(0);
        assertEquals(List.of(900001L, 81L, "10"), List.of(msg.getLong("msgid"), msg.getLong("billid"), msg.getString("status")));
    }

    @Test
    void theLayoutFollowsTheArrangementStatus() {
        // A schedule in status 10 opens on the arrangement tab, with the record tab and both
        // modify buttons hidden. The reviewer and decider grids are filled from the stored rows.
        FormView view = playEdit("[]", "tjga_examschedule", 0, "examinestatus", "10");
        assertEquals("arrangeinfotabpage", view.state("tabap", "currentTab"));
        assertEquals(List.of(false, true, false, false), List.of(view.isVisible("assrecord"), view.isVisible("arrangeinfotabpage"),
                view.isVisible("bar_modify_arrange"), view.isVisible("bar_mdfarrsubmit")));
        assertEquals(List.of("Sun Qi", "Ext A"), column(view, "examiner_entry", "examiner_name"));
        assertEquals(List.of("Zhou Ba"), column(view, "decider_entry", "decider_name"));
        assertEquals(212L, view.getModel().getDataEntity().getLong("emp_decider.id"));
        // Once the second review bill has status 20, the form opens on the record tab and shows
        // the submit-modification button instead of the modify button, and the decider field is
        // empty.
        view = playEdit("[]", "tjga_examineassess", 1, "examinestatus", "20");
        assertEquals("assrecord", view.state("tabap", "currentTab"));
        assertEquals(List.of(false, true), List.of(view.isVisible("bar_modify_arrange"), view.isVisible("bar_mdfarrsubmit")));
        assertNull(view.getModel().getValue("decider"));
    }

    @Test
    void withoutARankStandardViewingItTellsSo() {
        // With no rank standard for the arrangement, viewing it only shows a tip.
        play(script("exam-arrange-edit", "[{\"op\": \"viewstdinfo\"}]"));
        assertEffect("[tjga_examschedule] tip: 未找到对应的职级标准。");
    }
}
