/*
 * Replays scripted sessions on the tjga_eligibility edit and change pages and checks the stored
 * setting afterwards. Helpers flatten an entry row's real condition rows into
 * channel|description|tag strings. They also build the filter tag for a minimum divisionage, so
 * stored conditions compare as plain lists. Several tests add a third grade to the scheme after
 * saving; the form must detect this on save or change and rebuild its rows, and a Cancel answer
 * then leaves the store unwritten.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

class EligibilityEditTest extends PlatformTest {

    /** The scheme of the script gets a third grade, M3, after the setting was saved with two rows. */
    static JSONObject withThirdGrade(JSONObject script) {
        // Adds M3 with sequence 3 to scheme 31, the scheme the scripted setting uses, so the saved
        // two-row setting is one grade short.
        data(script, "hbjm_jobgradehr")
                .add(JSON.parseObject("{\"id\": 313, \"name\": \"M3\", \"jobgradeseq\": 3, \"jobgradescm\": 31, \"enable\": \"1\"}"));
        return script;
    }

    /** The real condition rows of an entry row of the stored setting, as "channel|description|tag". */
    static List<String> real(DynamicObject eligibility, int row) {
        // The list follows the stored order of realablconentry, so assertions also check row
        // order, not just content.
        return eligibility.getDynamicObjectCollection("eligibilityentry").get(row).getDynamicObjectCollection("realablconentry")
                .stream().map(r -> r.getString("channel") + "|" + r.getString("realcondescription") + "|" + r.getString("rulecondition_tag"))
                .toList();
    }

    static String tag(int years) {
        // For example, tag(3) yields
        // {"filterRow":[{"fieldName":"divisionage","compareType":">=","value":[3]}]}.
        return "{\"filterRow\":[{\"fieldName\":\"divisionage\",\"compareType\":\">=\",\"value\":[" + years + "]}]}";
    }

    static int rows(FormView view) {
        return view.getModel().getEntryEntity("eligibilityentry").size();
    }

    @Test
    void newSettingKeepsEachRowsConditionsAndSavesThemAfterTheConfirmDialog() {
        FormView view = play(script("qualification-edit"));
        DynamicObject saved = Store.query("tjga_eligibility", new QFilter[]{new QFilter("number", "=", "ELI-001")}, null).get(0);
        // Row 0 keeps both channels with their own tags. Row 1's channel 2 condition has a
        // description but an empty tag.
        assertEquals(List.of("1|本科以上学历，司龄满3年|" + tag(3), "2|年度绩效连续两年优秀|" + tag(1)), real(saved, 0));
        assertEquals(List.of("1|硕士以上学历，司龄满5年|" + tag(5), "2|获省部级奖励|"), real(saved, 1));
        // the grade basis offers no level duration in the condition grids
        List<Object> fields = ((FilterGrid) view.getControl("greenfiltergridap")).getFilterColumns().stream().map(c -> c.get("fieldName")).toList();
        assertFalse(fields.contains("levelduration"));
        assertTrue(fields.contains("positiongradeage"));
    }

    @Test
    void quoteCopiesTheChosenRowsGreenConditionIntoTheSelectedRow() {
        play(script("qualification-quote"));
        // the dialog offers the selected row (M2, index 1) first
        assertEffect("[tjga_quotecondition] value jobgrade = 1");
        // Row 1 now holds row 0's green description and tag under channel 1, and its channel 2 row
        // is left empty.
        assertEquals(List.of("1|年度绩效连续两年优秀|" + tag(1), "2||"), real(Store.load("tjga_eligibility", 501), 1));
        // row 0, which the form focused on opening and the user never clicked, keeps its conditions
        assertEquals(List.of("1|本科以上学历，司龄满3年|" + tag(3), "2|年度绩效连续两年优秀|" + tag(1)), real(Store.load("tjga_eligibility", 501), 0));
    }

    @Test
    void changePageConfirmsTheChangedConditionsIntoTheStoredRows() {
        play(script("qualification-change"));
        // The change page is opened with his_action open_insert_data_page.
        assertEquals("open_insert_data_page", Host.view("tjga_eligibility").getFormShowParameter().getCustomParam("his_action"));
        DynamicObject saved = Store.load("tjga_eligibility", 501);
        // Confirming the change writes the edits into record 501. Row 1's channel 1 tag drops from
        // 5 to 4 years and its channel 2 condition gains a 2-year tag, while row 0 is unchanged.
        assertEquals(List.of("1|本科以上学历，司龄满3年|" + tag(3), "2|年度绩效连续两年优秀|" + tag(1)), real(saved, 0));
        assertEquals(List.of("1|硕士以上学历，司龄满4年|" + tag(4), "2|获省部级奖励|" + tag(2)), real(saved, 1));
    }

    @Test
    void switchingAFilledSchemeIsConfirmedAndCancelKeepsTheOldSchemeAndRows() {
        // Switching a filled setting from scheme 31 to 32 asks for confirmation. Answering Cancel
        // must restore 31 and keep both grade rows rather than rebuild them for 32.
        FormView view = play(script("qualification-edit", "[{\"set\": \"jobgradescmhr\", \"value\": 31},"
                + "{\"set\": \"jobgradescmhr\", \"value\": 32}, {\"answer\": \"Cancel\"}]"));
        assertEquals(31L, view.getModel().getDataEntity().getLong("jobgradescmhr.id"));
        assertEquals(2, rows(view));
    }

    @Test
    void saveAfterTheBasisParameterChangedIsRefusedAndResetsTheSetting() {
        JSONObject script = script("qualification-quote", "[{\"op\": \"save\"}, {\"answer\": \"Cancel\"}]");
        // Setting tjga.basedon to 10 makes the parameter disagree with the setting's basis, which
        // save has to detect.
        script.getJSONObject("params").put("tjga.basedon", "10");
        FormView view = play(script);
        assertEffect("[tjga_eligibility] confirm OK basedOnConfirmChange: 检测到职级评定参数设置更改为“基于职级进行评定”，"
                + "将会清空您已录入的部分信息，请重新选择职级方案及调整条件配置信息。");
        // After the notice the form takes basis 10, clears the scheme and hides advconap, and the
        // refused save writes nothing.
        assertEquals("10", view.getModel().getValue("basedon"));
        assertNull(view.getModel().getValue("jobgradescmhr"));
        assertFalse(view.isVisible("advconap"));
        assertTrue(Store.written().isEmpty());
    }

    @Test
    void saveAfterTheSchemeGainedAGradeIsRefusedAndRebuildsTheRows() {
        FormView view = play(withThirdGrade(script("qualification-quote", "[{\"op\": \"save\"}, {\"answer\": \"Cancel\"}]")));
        assertEffect("[tjga_eligibility] confirm OK jobGradeSchemeConfirmChange: 检测到“职等方案”发生变更，"
                + "将会清空您已录入的部分信息，请重新调整“条件配置”信息。");
        // The rebuilt form has one row each for M1, M2 and M3, and the save stops before
        // tjga_operateconfirm would open.
        assertEquals(3, rows(view));
        assertNull(Host.view("tjga_operateconfirm"));
        assertTrue(Store.written().isEmpty());
    }

    @Test
    void aRowWithOnlyAGreenConditionIsRefused() {
        // Row 0 gets only a green description and filter, with no common-channel condition. The
        // save is refused with a message naming M1, and the confirm dialog never opens.
        play(script("qualification-edit", "[{\"set\": \"jobgradescmhr\", \"value\": 31}, {\"set\": \"isopengreen\", \"value\": true},"
                + "{\"set\": \"greencondescription\", \"value\": \"获省部级奖励\", \"row\": 0},"
                + "{\"set\": \"greenfiltergridap\", \"value\": " + tag(1) + "}, {\"op\": \"save\"}]"));
        assertEffect("[tjga_eligibility] error: “M1”只配置了绿色晋升通道的系统检验条件，请填写常规晋升通道的系统检验条件。");
        assertNull(Host.view("tjga_operateconfirm"));
    }

    @Test
    void changeAfterTheSchemeGainedAGradeOpensTheChangePageWithRebuiltRows() {
        play(withThirdGrade(script("qualification-change", "[{\"op\": \"change\"}, {\"answer\": \"Cancel\"}]")));
        FormView changePage = Host.view("tjga_eligibility");
        // The grade added to scheme 31 makes the change page open with isChangeJobGrade true and
        // three rows, with the new grade M3 last.
        assertEquals("true", changePage.getFormShowParameter().getCustomParam("isChangeJobGrade"));
        assertEquals(3, rows(changePage));
        assertEquals("M3", changePage.getModel().getEntryEntity("eligibilityentry").get(2).getString("jobgradename"));
    }

    @Test
    void confirmChangeAfterTheSchemeGainedAGradeRemakesTheChangePage() {
        play(script("qualification-change", "[{\"op\": \"change\"}]"));
        FormView changePage = Host.view("tjga_eligibility");
        // Seeding M3 after the change page is already open leaves only confirmchange to detect it.
        // That check rebuilds the page to three rows, and with Cancel nothing is stored.
        seed("hbjm_jobgradehr", "{\"id\": 313, \"name\": \"M3\", \"jobgradeseq\": 3, \"jobgradescm\": 31, \"enable\": \"1\"}");
        changePage.invokeOperation("confirmchange");
        changePage.answer("Cancel");
        assertEquals(3, rows(changePage));
        assertTrue(Store.written().isEmpty());
    }

    @Test
    void closingTheGreenChannelHidesItsTabAndConfirmChangeDropsTheGreenRows() {
        play(script("qualification-change", "[{\"op\": \"change\"}, {\"in\": \"tjga_eligibility\", \"steps\": ["
                + "{\"set\": \"isopengreen\", \"value\": false}, {\"op\": \"confirmchange\"}]}]"));
        FormView changePage = Host.view("tjga_eligibility");
        // Turning isopengreen off hides greentab and moves the tab control to commontab.
        // confirmchange then stores row 0 with only its channel 1 condition.
        assertFalse(changePage.isVisible("greentab"));
        assertEquals("commontab", changePage.state("tabap", "currentTab"));
        assertEquals(List.of("1|本科以上学历，司龄满3年|" + tag(3)), real(Store.load("tjga_eligibility", 501), 0));
    }
}
