/*
 * Drives the rank-standard edit form through played scripts and checks what Store holds
 * afterwards, what the form and its child pages show, and which messages appear in Host's effect
 * lines. The edit helper cuts the rankstandard-edit script's step list to a prefix and appends
 * extra steps, so each test replays the same setup up to a chosen point and then branches. The
 * step and set helpers build the small JSON step objects the scripts use. The page helper reaches
 * a child page through the id its parent keeps in the page cache, and logged searches Host's
 * effect lines for a substring.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

/** RankStandardInfoEdit on tjga_rankstandardinfo, with its child pages, on the data of the edit and change scripts. */
class RankStandardInfoEditTest extends PlatformTest {

    /** The edit script's new record, played up to the steps kept (from the start). */
    private static FormView edit(int steps, Object... moreSteps) {
        JSONObject script = script("rankstandard-edit");
        JSONArray all = script.getJSONArray("steps");
        // subList(0, steps) keeps the first steps entries; a count larger than the script's step
        // list throws IndexOutOfBoundsException, and 0 keeps none of them.
        JSONArray kept = new JSONArray(all.subList(0, steps));
        // The extra steps run only once the form has reached the state the kept prefix leaves it
        // in.
        kept.addAll(List.of(moreSteps));
        script.put("steps", kept);
        return play(script);
    }

    /**
     * kind becomes the step's only key and value its value, so step("op", "submit") gives
     * {"op":"submit"}.
     */
    private static JSONObject step(String kind, Object value) {
        JSONObject step = new JSONObject();
        step.put(kind, value);
        return step;
    }

    /**
     * A set step names the field under "set" and carries the new value under "value", so
     * set("job", 504) gives {"set":"job","value":504}.
     */
    private static JSONObject set(String field, Object value) {
        JSONObject step = step("set", field);
        step.put("value", value);
        return step;
    }

    /**
     * cacheKey is the key under which the parent stores a child page's id, such as
     * rankstdbehandlevelentry_1131 below; Host then resolves that id to the child's view.
     */
    private static FormView page(FormView view, String cacheKey) {
        return Host.viewByPage(view.getPageCache().get(cacheKey));
    }

    /**
     * Reads the id of a base-data field from each row of the entry, in row order; the jobgradev
     * check below expects 0 for rows where that field is unset.
     */
    private static List<Long> ids(DynamicObject data, String entry, String field) {
        return data.getDynamicObjectCollection(entry).stream().map(row -> row.getLong(field + ".id")).collect(Collectors.toList());
    }

    /**
     * True when any line Host has recorded contains the text, so a message only has to appear
     * somewhere in a line to count.
     */
    private static boolean logged(String text) {
        return Host.effects().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void savesTheStandardBuiltInTheLevelTabs() {
        FormView view = play(script("rankstandard-edit"));
        // Reloading through Store checks the persisted record by the form's primary key rather
        // than the form's in-memory model.
        DynamicObject saved = Store.load("tjga_rankstandardinfo", view.getModel().getDataEntity().getPkValue());
        assertEquals("10", saved.getString("basedon"));
        assertEquals("P1-P2", saved.getString("levelgraderangetxt"));
        assertEquals("技术序列/软件族/开发类", saved.getString("jobseqfclasstxt"));
        assertEquals(List.of(11L, 12L), ids(saved, "rankstdrentry", "joblevelv"));
        assertEquals(List.of(0L, 0L), ids(saved, "rankstdrentry", "jobgradev"));
        assertEquals(List.of(61L, 62L), ids(saved, "rankstdrentry", "reviewformv"));
        // only the dimension left in evaldim ("专业能力") is copied from the child pages
        assertEquals(List.of(41L, 41L), ids(saved, "rankstdablentry", "capitemv"));
        assertEquals(List.of(91L, 92L), ids(saved, "rankstdablentry", "caprankv"));
        // The tab id "11" matches the first joblevelv id, so the first level's tab is expected to
        // be current.
        assertEquals("11", view.state("ranktab", "currentTab"));
    }

    @Test
    void aSubmittedStandardReopensWithTheSubmitToolbar() {
        // Seventeen steps of the edit script followed by a submit; status B is what the stored
        // record is expected to carry afterwards.
        FormView view = edit(17, step("op", "submit"));
        Object pkId = view.getModel().getDataEntity().getPkValue();
        assertEquals("B", Store.load("tjga_rankstandardinfo", pkId).getString("status"));
        // Opening the record again by pkId builds a new view, so the toolbar visibility checked
        // below comes from how the form opens a status-B record.
        view = open("tjga_rankstandardinfo", pkId);
        for (String item : List.of("bar_submit", "bar_unsubmit", "bar_audit")) {
            assertEquals(Boolean.TRUE, view.state(item, "visible"));
        }
    }

    @Test
    void aJobWithoutRangeOrWithAStandardIsRefused() {
        // After three steps, job 504 is refused for lacking a level range, and the job field is
        // expected to go back to null.
        FormView view = edit(3, set("job", 504));
        assertTrue(logged("找不到所选职位对应的职级范围"));
        assertNull(view.getModel().getValue("job"));

        // The change script's data is reused but its steps are replaced and the form is opened as
        // a new record, so job 501 meets an existing standard and is refused.
        JSONObject script = script("rankstandard-change", "[{\"set\": \"createorg\", \"value\": 100}, {\"set\": \"job\", \"value\": 501}]");
        script.put("open", JSONObject.parseObject("{\"form\": \"tjga_rankstandardinfo\", \"status\": \"ADDNEW\"}"));
        view = play(script);
        assertTrue(logged("所选职位已经存在对应的职级标准。"));
        assertNull(view.getModel().getValue("job"));
    }

    @Test
    void weightOffAsksFirstWhenWeightsAreFilled() {
        // At step 10 the form asks an OK/Cancel confirmation about isweighton; Yes turns weighting
        // off and clears weights on the child pages, while No keeps it on with the weight 60
        // intact.
        FormView view = edit(10, step("answer", "Yes"));
        assertTrue(logged("confirm OKCancel isweighton"));
        assertFalse((Boolean) view.getModel().getValue("isweighton"));
        DynamicObject row = page(view, "rankstdbehandlevelentry_1131").getModel().getEntryRowEntity("entryentity", 0);
        assertNull(row.get("weight"));
        // The weight column is also hidden on another level's child page, not only on the page
        // whose row was checked.
        assertEquals(Boolean.FALSE, page(view, "rankstdbehandlevelentry_1232").state("weight", "visible"));

        view = edit(10, step("answer", "No"));
        assertTrue((Boolean) view.getModel().getValue("isweighton"));
        assertEquals(60, page(view, "rankstdbehandlevelentry_1131").getModel().getEntryRowEntity("entryentity", 0).get("weight"));
    }

    @Test
    void anEmptyEvalDimIsRefusedAndNarrowingItClearsTheDroppedDimension() {
        // Clearing evaldim is refused and the value reverts to ",31,32,", the comma-wrapped id
        // list used for this multi-select field.
        FormView view = edit(4, set("evaldim", ""));
        assertTrue(logged("请选择至少一项评估维度。"));
        assertEquals(",31,32,", view.getModel().getValue("evaldim"));

        // Narrowing to ",31," after eight steps leaves one realevaldim row, empties the 1132 child
        // page's grid and keeps the single row on the 1131 page.
        view = edit(8, set("evaldim", ",31,"));
        assertEquals(List.of(31L), ids(view.getModel().getDataEntity(), "realevaldim", "fbasedataid"));
        assertTrue(page(view, "rankstdbehandlevelentry_1132").getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals(1, page(view, "rankstdbehandlevelentry_1131").getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void aNonScoringReviewFormLocksTheSumScore() {
        // An f7 step picks review form 62 for row 0 of reviewformv; issumscore on that row is then
        // expected to be forced to "20" and disabled.
        FormView view = edit(4, JSONObject.parseObject("{\"f7\": \"reviewformv\", \"row\": 0, \"pick\": [62]}"));
        assertEquals("20", view.getModel().getValue("issumscore", 0));
        assertEquals(Boolean.FALSE, view.state("issumscore[0]", "enable"));
    }

    @Test
    void anotherLevelsSetupIsCopiedIntoTheCurrentTab() {
        // Clicking useotherconfig opens tjga_rankstdrefconfig, and the nested steps make it return
        // "12"; the current tab's pages are then expected to hold rank 92, weight 70 and review
        // form 62.
        FormView view = edit(16, step("click", "useotherconfig"),
                JSONObject.parseObject("{\"in\": \"tjga_rankstdrefconfig\", \"steps\": [{\"returns\": \"12\"}]}"));
        DynamicObject row = page(view, "rankstdbehandlevelentry_1131").getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(92L, row.getLong("caprankv.id"));
        assertEquals(70, row.get("weight"));
        assertEquals(62L, page(view, "rankstdevalsch_11").getModel().getDataEntity().getLong("reviewformv.id"));
    }

    @Test
    void viewJobInfoShowsTheJobOrAsksForOne() {
        // With only two steps no job is chosen yet, so viewjobinfo logs a prompt and no
        // tjga_rankstdjobinfo page may be shown.
        edit(2, step("op", "viewjobinfo"));
        assertTrue(logged("请先选择“适用职位”。"));
        assertTrue(effects("[tjga_rankstandardinfo] shows tjga_rankstdjobinfo ").isEmpty());

        edit(16, step("op", "viewjobinfo"));
        // After sixteen steps the job page's parameters are compared as one JSON object, with
        // every value given as a string.
        assertEquals(JSONObject.parseObject("{\"jobid\": \"501\", \"jobscmid\": \"71\", \"jobseqfclasstxt\": \"技术序列/软件族/开发类\", "
                + "\"joblevelscmvid\": \"1\", \"currbasedon\": \"10\", \"levelgraderangetxt\": \"P1-P2\"}"),
                params("[tjga_rankstandardinfo] shows tjga_rankstdjobinfo ").get(0));
    }

    @Test
    void previewShowsTheCurrentLevelsItemsInTheEvaluation() {
        edit(16, step("op", "previewscm"));
        // capItemEvalParamInfos comes as a JSON string and is parsed below so its single item
        // compares structurally, field by field.
        JSONObject shown = params("[tjga_rankstandardinfo] shows tjga_evaluation ").get(0);
        assertEquals("P1-答辩评审", shown.getString("caption"));
        assertEquals(JSONArray.parseArray("[{\"capItemId\": 41, \"capItemName\": \"Java编程\", \"capacityGroupId\": 31, \"capacityGroupName\": \"专业能力\", "
                + "\"caprankId\": 91, \"caprankName\": \"1级\", \"caprankDefinition\": \"能在指导下完成编码\", \"weight\": 60}]"),
                JSONArray.parseArray(shown.getString("capItemEvalParamInfos")));
    }

    @Test
    void changeAsksAboutNewerVersionsAndTheAnswerTakesThem() {
        JSONObject script = script("rankstandard-change");
        // Only the change script's first two steps are played, stopping before anything later in
        // the change flow.
        script.put("steps", new JSONArray(script.getJSONArray("steps").subList(0, 2)));
        FormView view = play(script);
        FormView changePage = Host.view("tjga_rankstandardinfo");
        // The change runs on a second tjga_rankstandardinfo view, which took the newer
        // eligilibityv 83 and the extra capitemv 42, while stored record 900 keeps 82.
        assertTrue(changePage != view);
        assertEquals(83L, changePage.getModel().getDataEntity().getLong("eligilibityv.id"));
        assertEquals(List.of(41L, 41L, 42L), ids(changePage.getModel().getDataEntity(), "rankstdablentry", "capitemv"));
        assertEquals(82L, Store.load("tjga_rankstandardinfo", 900L).getLong("eligilibityv.id"));
    }

    @Test
    void aWiderRangeReloadsTheTabsAndKeepsWhatTheLevelPagesHeld() {
        JSONObject script = script("rankstandard-change");
        // row(script, table, index) edits a data row before playing; raising highjoblevel to 13 is
        // expected to widen the range to P1-P3 and add level 13.
        row(script, "hbjm_jobhr", 0).put("highjoblevel", 13);
        play(script);
        DynamicObject changed = Host.view("tjga_rankstandardinfo").getModel().getDataEntity();
        assertEquals("P1-P3", changed.getString("levelgraderangetxt"));
        assertEquals(List.of(11L, 12L, 13L), ids(changed, "rankstdrentry", "joblevelv"));
        // confirmchange is refused (no review forms yet for the new range), after copying the pages back
        assertTrue(logged("operation confirmchange: cancelled"));
        // rootgroup ids 31, 31 and 32 show the ability rows held by the level pages survived the
        // reload of the tabs.
        assertEquals(List.of(31L, 31L, 32L), ids(changed, "rankstdablentry", "rootgroup"));
    }

    @Test
    void aChangedBasisStopsTheSaveUntilTheDialogIsClosed() {
        JSONObject script = script("rankstandard-change", "[{\"op\": \"submit\"}]");
        // The submit runs on stored record 900 opened in EDIT while the tjga.basedon parameter is
        // "20"; the submit is cancelled, the dialog text is logged and status C stays.
        script.getJSONObject("params").put("tjga.basedon", "20");
        script.put("open", JSONObject.parseObject("{\"form\": \"tjga_rankstandardinfo\", \"pkId\": 900, \"status\": \"EDIT\"}"));
        FormView view = play(script);
        assertTrue(logged("operation submit: cancelled"));
        assertTrue(logged("基于职等进行评定"));
        assertEquals("C", Store.load("tjga_rankstandardinfo", 900L).getString("status"));

        // Closing tjga_dialogtip is what applies the new basis: basedon becomes "20",
        // rankstdrentry takes jobgradev 21 and 22, and the ability entry is emptied.
        Host.view("tjga_dialogtip").close();
        assertEquals("20", view.getModel().getValue("basedon"));
        assertEquals(List.of(21L, 22L), ids(view.getModel().getDataEntity(), "rankstdrentry", "jobgradev"));
        assertTrue(view.getModel().getEntryEntity("rankstdablentry").isEmpty());
    }
}
