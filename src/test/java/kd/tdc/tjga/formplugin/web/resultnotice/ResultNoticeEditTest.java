/*
 * Plays the result-notice form tjga_resultnotice for a staff member and for a leader and checks
 * the values, colours and visible panels it sets. The staff script opens it with customParams
 * naming the apply and the template; changing empApplyId switches from a passed to a failed
 * result, and removing templateNumber keeps the form from opening. The leader script fills the
 * applyentity grid from the leader's staff and colours failed results.
 */
package kd.tdc.tjga.formplugin.web.resultnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

class ResultNoticeEditTest extends PlatformTest {

    @Test
    void theStaffNoticeShowsTheOwnPassedResultWithTheNewJobAndTheOpinions() {
        FormView view = play(script("notice-staff"));
        IDataModel model = view.getModel();
        assertEquals("在2026年度职级评定中，您的职级评定结果如下", model.getValue("staffplanname"));
        assertEquals("李明 10 高级工程师 P6", String.join(" ", (String) model.getValue("staffname"), (String) model.getValue("applyresult"),
                (String) model.getValue("supjobname"), (String) model.getValue("supjobgradename")));
        // A result of "10" is shown with font colour #1BA854 through the field's metadata.
        assertEquals(Map.of("fc", "#1BA854"), view.state("applyresult", "metadata"));
        assertFalse(view.isVisible("failresult") || view.isVisible("leaderflexpanelap") || view.isVisible("flexlevel"));
        // examoverall is filled with one label control per opinion, each text numbered from 1.
        assertEquals(List.of("1. 项目成果突出，具备高级工程师能力。", "2. 技术深度好，建议通过。"),
                ((List<Map<String, Object>>) view.state("examoverall", "controls")).stream().map(label -> label.get("text")).toList());
    }

    @Test
    void aFailedResultShowsTheCurrentJobAndAMissingParameterRefusesToOpen() {
        JSONObject script = script("notice-staff");
        // Apply 302 has result "20"; the notice then shows the current job and grade and the
        // failresult panel instead of the success panels.
        script.getJSONObject("open").getJSONObject("customParams").put("empApplyId", "302");
        FormView view = play(script);
        assertEquals("20 工程师 P5", String.join(" ", (String) view.getModel().getValue("applyresult"),
                (String) view.getModel().getValue("supjobname"), (String) view.getModel().getValue("supjobgradename")));
        assertFalse(view.isVisible("successresult") || view.isVisible("invalidresult") || view.isVisible("flexdateap"));
        assertTrue(view.isVisible("failresult"));

        // Without templateNumber the notice logs the invalid-link message and no view stays open.
        script.getJSONObject("open").getJSONObject("customParams").remove("templateNumber");
        play(script);
        assertEffect("[tjga_resultnotice] not opened: 当前单据状态已变更，访问链接已失效。");
        assertNull(Host.view("tjga_resultnotice"));
    }

    @Test
    void theLeaderNoticeListsTheLeadersStaffOfTheMessageInColour() {
        FormView view = play(script("notice-leader"));
        assertEquals("张经理", view.getModel().getValue("leadername"));
        List<DynamicObject> rows = view.getModel().getEntryEntity("applyentity");
        // Each grid row is joined from seven fields into one string, so one list comparison checks
        // values and order.
        assertEquals(List.of("301 李明 E201 研发中心 高级工程师 P6 10", "302 王芳 E202 研发中心 高级工程师 P6 20"), rows.stream()
                .map(row -> String.join(" ", row.getString("applyid"), row.getString("entitystaffname"), row.getString("entitystaffnumber"),
                        row.getString("entitystaffemp"), row.getString("entitysupjobname"), row.getString("entitysupjobgradename"),
                        row.getString("entityassessresult"))).toList());
        // Only row 1, whose result is "20", gets a red foreground on entityassessresult; the
        // cellStyle effect lists exactly that one style.
        assertEffect("[tjga_resultnotice] applyentity.cellStyle = [{\"fieldKey\":\"entityassessresult\",\"foreColor\":\"red\",\"row\":1}]");
        assertFalse(view.isVisible("staffflexpanelap") || view.isVisible("entitysupjoblevelname"));
    }

    @Test
    void anApplicationWhoseFirstNodeHasNoHandlerIsSkippedAndTheLaterOnesShown() {
        JSONObject script = script("notice-leader");
        // Row 1 of tjga_promotion loses prohandlersys on its first entry row and apply row 0 is
        // pointed at promotion 52; only apply 302 is then expected in the grid.
        row(script, "tjga_promotion", 1).getJSONArray("entryentity").getJSONObject(0).remove("prohandlersys");
        row(script, "tjga_empapply", 0).put("promotionid", 52);
        FormView view = play(script);
        assertEquals(List.of("302"), view.getModel().getEntryEntity("applyentity").stream().map(row -> row.getString("applyid")).toList());
    }
}
