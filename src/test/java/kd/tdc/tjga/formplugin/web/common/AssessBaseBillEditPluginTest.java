/*
 * Replays a review bill linked to an apply bill, plus variants, and checks what
 * AssessBaseBillEditPlugin builds. This covers the employee card parameters; the self-assessment,
 * reviewer and decider entries; the progress percentages; the guide menu and its navigation; the
 * total in the guide title; attachment downloads; star scoring; and the level basis. Each variant
 * edits the script's data before replay, so a test reads as the base scenario plus one change.
 * Helpers pull values from recorded effect lines by regex and read the title from selfguide's
 * metadata.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

/** AssessBaseBillEditPlugin on a review bill linked to an apply bill (scripts/bill-assess.json) and on its variants. */
class AssessBaseBillEditPluginTest extends PlatformTest {

    /** The first group of the regex in each effect line where it is found. */
    static List<String> found(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Lines the regex does not match are skipped, and the rest keep effect order, so
        // assertions can check the sequence of events.
        return Host.effects().stream().map(pattern::matcher).filter(Matcher::find).map(m -> m.group(1)).collect(Collectors.toList());
    }

    static String title(FormView view) {
        // The metadata text is a LocaleString; its locale value is the guide title carrying the
        // self-assessment total.
        return ((LocaleString) ((Map<?, ?>) view.state("selfguide", "metadata")).get("text")).getLocaleValue();
    }

    @Test
    void billPageBuildsCardEntriesMenuAndTotal() {
        FormView view = play(script("bill-assess"));

        FormShowParameter card = Host.view("tjga_headuserinfo").getFormShowParameter();
        // Grade age and service length reach the card as one-decimal strings, such as 3.3 and
        // 11.0.
        assertEquals("3.3", card.getCustomParam("gradeage"));
        assertEquals("11.0", card.getCustomParam("servicelen"));
        // On this basis the card shows the current level and level duration. The level-basis test
        // below expects currgrade and gradeduration instead.
        assertEquals("[\"currlevel\",\"levelduration\"]", card.getCustomParam("visibleFields"));
        assertEquals("[\"2025 A\",\"2024 87.6\"]", card.getCustomParam("perfresults"));
        assertEquals("2026年度", card.getCustomParam("range"));

        assertEquals(3, view.getModel().getEntryEntity("selfassentry").size());
        assertEquals(List.of("Chen Jie", "Li Na", "Wang Fang"), view.getModel().getEntryEntity("reviewevaluateentry").stream()
                .map(r -> r.getString("examername")).collect(Collectors.toList()));
        DynamicObject decider = view.getModel().getEntryEntity("deciderentry").get(0);
        // With the schedule arranged, the decider row has status 20 and carries the decider's
        // overall comment and number.
        assertEquals("20", decider.getString("deciderstatus"));
        assertEquals("Clear pass", decider.getString("decideroverall"));
        assertEquals("E103", decider.getString("decidernumber"));
        assertEquals("66.7", view.state("finishpercent", "text"));
        assertEquals("33.3", view.state("passpercent", "text"));
        // This form type shows the value field selfassresvalue1 and hides the combo selfassres,
        // the reverse of the star form below.
        assertFalse(view.isVisible("selfassres"));
        assertTrue(view.isVisible("selfassresvalue1"));

        // open, list2Guide, next, prev, prev (wraps to the last item), changeMenu, changeguide
        assertEquals(List.of("601", "601", "602", "601", "603", "602", "602"), found("\"activeItemId\":\"(\\d+)\""));
        assertEquals(2, found("shows (tjga_selfviewlistsingle)").size());
        assertEquals("员工自评（总分：7.90/10.00）", title(view));
        assertEquals("/tjga/report.pdf", found("attachmentpanel.attachments = .*\"url\":\"([^\"]+)\"").get(0));
    }

    @Test
    void materialDownloadCarriesTheFormOrFromAWorkflowTaskTheFileName() {
        // The same script is played twice. From the bill app, the download address carries the
        // form and app ids. Opened as a workflow task (appId wftask), it carries the encoded file
        // name instead.
        JSONObject script = script("bill-assess", "[{\"hyperlink\": \"download\", \"row\": 0}]");
        play(script);
        assertEffect("[tjga_examineassess] download http://localhost:8080/attachment/tjga/template.docx&fId=tjga_examineassess&appId=tjga");
        script.getJSONObject("open").put("appId", "wftask");
        play(script);
        assertEffect("[tjga_examineassess] download http://localhost:8080/attachment/tjga/template.docx?attachmentName=report+template.docx");
    }

    @Test
    void deciderWaitsOnlyWhenTheScheduleIsArranged() {
        JSONObject script = script("bill-assess");
        script.getJSONObject("data").remove("tjga_deciderassess");
        script.remove("steps");
        // With no decider assessment and no steps, the decider waits with status 10.
        assertEquals("10", play(script).getModel().getEntryEntity("deciderentry").get(0).getString("deciderstatus"));

        // Setting the schedule's examinestatus to 40 leaves the decider status empty, while the
        // decider's name is still filled.
        row(script, "tjga_examschedule", 0).put("examinestatus", "40");
        DynamicObject decider = play(script).getModel().getEntryEntity("deciderentry").get(0);
        assertEquals("", decider.getString("deciderstatus"));
        assertEquals("Zhao Min", decider.getString("decidername"));
    }

    @Test
    void starScoreFormOffersTaggedChoicesAndSumsStars() {
        JSONObject script = script("bill-assess");
        script.remove("steps");
        JSONObject form = row(script, "tjga_reviewform", 0);
        // Review type 40 with five stars turns the form into star scoring. Each star tag becomes a
        // combo item worth seq × 2 points, so seq 1 gives 2分 and seq 5 gives 10分.
        form.putAll(JSON.parseObject("{\"reviewtype\": \"40\", \"scoreweight\": 2, \"starnum\": 5, \"entryentity\": ["
                + "{\"id\": 8011, \"seq\": 1, \"scoretag\": \"Poor\"}, {\"id\": 8012, \"seq\": 2, \"scoretag\": \"Fair\"},"
                + "{\"id\": 8013, \"seq\": 3, \"scoretag\": \"Good\"}, {\"id\": 8014, \"seq\": 4, \"scoretag\": \"Strong\"},"
                + "{\"id\": 8015, \"seq\": 5, \"scoretag\": \"Excellent\"}]}"));
        JSONArray self = row(script, "tjga_empapply", 0).getJSONArray("selfassentry");
        // The three self-assessment items pick the 4-, 5- and 3-star tags, with their value
        // answers removed.
        String[] choices = {"8014", "8015", "8013"};
        for (int i = 0; i < choices.length; i++) {
            self.getJSONObject(i).remove("selfassresvalue");
            self.getJSONObject(i).put("selfassres", choices[i]);
        }
        FormView view = play(script);

        assertEquals(List.of("8011=2分-Poor", "8012=4分-Fair", "8013=6分-Good", "8014=8分-Strong", "8015=10分-Excellent"),
                view.state("selfassres", "comboItems"));
        assertFalse(view.isVisible("selfassresvalue1"));
        // Star forms cache no scoreRange. Item 602's cached valueIndex is its chosen star count,
        // 5.
        assertNull(view.getPageCache().get("scoreRange"));
        assertEquals("5", JSON.parseObject(view.getPageCache().get("itemCache")).getJSONObject("602").getString("valueIndex"));
        // (4×30 + 5×30 + 3×40) × 2 / 100 of 5 stars × 2
        assertEquals("员工自评（总分：7.80/10.00）", title(view));
    }

    @Test
    void certificationWaitingForItsApplyShowsNoSelfAssessment() {
        JSONObject script = script("bill-assess");
        script.remove("steps");
        // Opening tjga_cerapply with assessstatus 10 gives a certification whose apply is still
        // pending. So no self-assessment value, summary, cached value or attachments appear, and
        // every preview is opened with zeroShow false.
        script.put("open", JSON.parseObject("{\"form\": \"tjga_cerapply\", \"pkId\": 1}"));
        row(script, "tjga_empapply", 0).put("assessstatus", "10");
        FormView view = play(script);

        DynamicObject self = view.getModel().getEntryEntity("selfassentry").get(0);
        assertNull(self.get("selfassresvalue1"));
        assertEquals("", self.getString("selfsummary"));
        assertFalse(JSON.parseObject(view.getPageCache().get("itemCache")).getJSONObject("601").containsKey("value"));
        assertEquals(List.of("false"), found("shows tjga_reviewformpreview .*\"zeroShow\":(\\w+)").stream().distinct().collect(Collectors.toList()));
        assertNull(view.state("attachmentpanel", "attachments"));
    }

    @Test
    void levelBasedUnweightedStandardUsesLevelsAndTotalsEveryItem() {
        JSONObject script = script("bill-assess");
        script.remove("steps");
        script.getJSONObject("data").put("hbjm_joblevelhr", JSON.parseArray("[{\"id\": 13, \"name\": \"L5\"}, {\"id\": 14, \"name\": \"L6\"}]"));
        // Basis 10 with levels L5 and L6, and the standard's rows pointed at level 14, exercises
        // the level basis. With isweighton false the weight column is hidden.
        row(script, "tjga_assessplan", 0).put("basedon", "10");
        row(script, "tjga_promoentry", 0).putAll(JSON.parseObject(
                "{\"currjoblevel\": 13, \"supjoblevel\": 14, \"supjobgrade\": null, \"levelduration\": 1.96}"));
        JSONObject std = row(script, "tjga_rankstandardinfo", 0);
        std.put("isweighton", false);
        std.getJSONArray("rankstdablentry").forEach(r -> ((JSONObject) r).put("joblevel", 14));
        std.getJSONArray("rankstdrentry").getJSONObject(0).put("joblevelv", 14);
        FormView view = play(script);

        FormShowParameter card = Host.view("tjga_headuserinfo").getFormShowParameter();
        assertEquals("[\"currgrade\",\"gradeduration\"]", card.getCustomParam("visibleFields"));
        assertEquals("L5", card.getCustomParam("currjobgrade"));
        // A levelduration of 1.96 shows as gradeage 2.0 after rounding to one decimal.
        assertEquals("2.0", card.getCustomParam("gradeage"));
        assertFalse(view.isVisible("weightper"));
        assertEquals("Professional", JSON.parseArray(view.getPageCache().get("data")).getJSONObject(0).getString("topGroupName"));
        // Unweighted, the total adds up every item, so the maximum is 30.00 rather than 10.00.
        assertEquals("员工自评（总分：24.00/30.00）", title(view));
    }
}
