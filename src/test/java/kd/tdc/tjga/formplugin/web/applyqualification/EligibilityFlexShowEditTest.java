/*
 * Checks the embedded view of an eligibility setting. Opened for a current grade, or for a level
 * on basis 10, it keeps only the matching entry row and hides conditionlap. The stored record 501
 * keeps both of its rows, so the filtering affects the page model alone.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.PlatformTest;
import standin.Store;

class EligibilityFlexShowEditTest extends PlatformTest {

    @Test
    void embeddedViewKeepsOnlyTheRowOfTheGivenGradeWithoutChangingTheStoredSetting() {
        FormView view = play(script("qualification-flexshow"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("eligibilityentry");
        assertEquals(1, rows.size());
        // The row kept is the one whose jobgradevid is 312; the other row is dropped from the page
        // model only.
        assertEquals(312L, rows.get(0).getLong("jobgradevid.id"));
        assertFalse(view.isVisible("conditionlap"));
        assertEquals(2, Store.load("tjga_eligibility", 501).getDynamicObjectCollection("eligibilityentry").size());
    }

    @Test
    void onTheLevelBasisTheRowOfTheLevelIsKept() {
        JSONObject script = script("qualification-flexshow");
        JSONArray entries = row(script, "tjga_eligibility", 0).getJSONArray("eligibilityentry");
        // Gives the two stored rows levels 411 and 412. Passing currbasedon 10 with
        // currjoblevelgradeid 411 then makes the view match on joblevelvid instead of jobgradevid,
        // keeping row 0.
        entries.getJSONObject(0).put("joblevelvid", 411);
        entries.getJSONObject(1).put("joblevelvid", 412);
        script.getJSONObject("open").getJSONObject("customParams").putAll(JSONObject.parseObject("{\"currbasedon\": \"10\", \"currjoblevelgradeid\": \"411\"}"));
        FormView view = play(script);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("eligibilityentry");
        assertEquals(1, rows.size());
        assertEquals(411L, rows.get(0).getLong("joblevelvid.id"));
    }
}
