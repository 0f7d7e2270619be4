/*
 * Tests the list-mode self-assessment sub-form against its parent apply bill. Each test replays a
 * script, sometimes with its own steps, and then reads the parent's page cache. There, "itemCache"
 * maps an item id to its value, summary and attachments, and "data" holds groups whose items carry
 * a finished flag. Effects are searched with found to check tips, the score totals written to the
 * parent's selflist metadata and the assistant start.
 */
package kd.tdc.tjga.formplugin.web.common;

import static kd.tdc.tjga.formplugin.web.common.AssessBaseBillEditPluginTest.found;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

/** SelfViewListSingleEditPlugin: the list-mode sub-form of an apply bill (scripts/bill-selfview.json). */
class SelfViewListSingleEditPluginTest extends PlatformTest {

    /**
     * Parses the whole item cache on each call and returns null for an item id it does not hold.
     */
    private static JSONObject item(FormView parent, String itemId) {
        return JSON.parseObject(parent.getPageCache().get("itemCache")).getJSONObject(itemId);
    }

    /**
     * Indices follow the cached data: the group first, then the item within its capItems.
     */
    private static Object finished(FormView parent, int group, int item) {
        return JSON.parseArray(parent.getPageCache().get("data")).getJSONObject(group).getJSONArray("capItems").getJSONObject(item).get("finished");
    }

    @Test
    void typedScoreGoesBackToTheParentAndTheSummaryToTheAssistant() {
        FormView parent = play(script("bill-selfview"));

        // Item 603 keeps the last typed score, 6.5, and its summary.
        assertEquals("6.5", item(parent, "603").getString("value"));
        assertEquals(true, finished(parent, 1, 0));
        assertEquals("Mentored two juniors through their first release", item(parent, "603").getString("selfsum"));
        // The range tip and the missing-summary tip must appear in this order.
        assertEquals(List.of("超出数值范围[0,10]", "请先填写“个人总结”。"), found("\\[tjga_selfviewlistsingle\\] tip: (.*)"));
        // 9×30% when the list opens, then 9×30% + 12×40% (out of range, still counted) and 9×30% + 6.5×40%
        assertEquals(List.of("2.70", "7.50", "5.30"), found("\\[tjga_empapply\\] selflist.metadata = .*总分：([\\d.]+)/"));
        // Exactly one assistant start is expected, with variables carrying the item name and its
        // 40% weight.
        assertEquals(1, found("(AI assistant: start process 7001 on page page1 .*\"var001\":\"Teamwork（40%）\")").size());
    }

    @Test
    void anItemWithoutSummaryKeepsNoTextAfterTheListAndBack() {
        // Going to the list, back to the guide and stepping through two items must not create a
        // selfsum key for an item that had none, and the parent label shows "-".
        FormView parent = play(script("bill-selfview", "[{\"op\": \"changelist\"}, {\"op\": \"changeguide\"}, {\"op\": \"nextitem\"}, {\"op\": \"nextitem\"}]"));
        assertFalse(item(parent, "603").containsKey("selfsum"));
        assertEquals("-", parent.getModel().getValue("selfsumviewlabel"));
    }

    @Test
    void anAttachmentUploadedOnARowLandsOnTheParentsItem() {
        // The upload runs inside the child on row 0, yet the file must land on the parent's entry
        // row 2 (item 603), be written once as bd_attachment and appear only in 603's attachIds.
        FormView parent = play(script("bill-selfview", "[{\"op\": \"changelist\"}, {\"in\": \"tjga_selfviewlistsingle\", \"steps\": [{\"upload\": "
                + "\"attachmentfield\", \"row\": 0, \"files\": [{\"uid\": \"rc-1605\", \"name\": \"plan.pdf\", \"url\": \"/tjga/plan.pdf\"}]}]}]"));
        DynamicObject teamwork = parent.getModel().getEntryEntity("selfassentry").get(2);
        assertEquals(603L, teamwork.getLong("abilityitemid.id"));
        assertEquals(List.of("rc-1605"), teamwork.getDynamicObjectCollection("attachmentfield").stream().map(r -> r.getString("fbasedataid.uid")).toList());
        assertEquals(1, Store.written().stream().filter(line -> line.startsWith("bd_attachment")).count());
        assertEquals(1, item(parent, "603").getJSONArray("attachIds").size());
        assertTrue(item(parent, "601").getJSONArray("attachIds").isEmpty());
    }

    @Test
    void eachScoreFilledIntoTheRowsAtOpeningMarksItsOwnItemFinished() {
        // Scores already on the bill rows at opening mark items 0 and 1 of group 0 finished
        // without any edit.
        FormView parent = play(script("bill-assess", "[{\"op\": \"changelist\"}]"));
        assertEquals(true, finished(parent, 0, 0));
        assertEquals(true, finished(parent, 0, 1));
    }

    @Test
    void pickedTagWritesItsIndexAndRecountsTheStars() {
        JSONObject script = script("bill-selfview");
        // Review type "40" with weight 2 makes each tag worth its seq times 2 points, so seq 2
        // shows as "8012=4分-Fair".
        row(script, "tjga_reviewform", 0).putAll(JSON.parseObject("{\"reviewtype\": \"40\", \"scoreweight\": 2, \"starnum\": 5, \"entryentity\": ["
                + "{\"id\": 8011, \"seq\": 1, \"scoretag\": \"Poor\"}, {\"id\": 8012, \"seq\": 2, \"scoretag\": \"Fair\"},"
                + "{\"id\": 8013, \"seq\": 3, \"scoretag\": \"Good\"}]}"));
        JSONObject coding = row(script, "tjga_empapply", 0).getJSONArray("selfassentry").getJSONObject(1);
        // With the typed value removed, only the tag id remains, so the item starts on the Fair
        // tag.
        coding.remove("selfassresvalue");
        coding.put("selfassres", "8012");
        // Replaces the child's steps so row 0 picks Good; the item stores the tag id as value and
        // its seq 3 as valueIndex.
        script.getJSONArray("steps").getJSONObject(1).put("steps", JSON.parseArray("[{\"set\": \"selfassres\", \"value\": \"8013\", \"row\": 0}]"));
        FormView parent = play(script);

        FormView child = Host.view("tjga_selfviewlistsingle");
        assertEquals(List.of("8011=2分-Poor", "8012=4分-Fair", "8013=6分-Good"), child.state("selfassres", "comboItems"));
        assertEquals("8013", item(parent, "603").getString("value"));
        assertEquals("3", item(parent, "603").getString("valueIndex"));
        assertEquals(true, finished(parent, 1, 0));
        // 2×2×30% when the list opens, then + 3×2×40%
        assertEquals(List.of("1.20", "3.60"), found("\\[tjga_empapply\\] selflist.metadata = .*总分：([\\d.]+)/"));
    }

    @Test
    void viewedBillLocksTheRowsAndHidesTheAssistant() {
        JSONObject script = script("bill-selfview");
        // With the second step removed, the child stays as opened, and there the operation column
        // is visible.
        script.getJSONArray("steps").remove(1);
        play(script);
        assertTrue(Host.view("tjga_selfviewlistsingle").isVisible("operationcolumnap"));

        // Bill status "B" locks the score and summary fields of the rows and hides the operation
        // column.
        row(script, "tjga_empapply", 0).put("billstatus", "B");
        play(script);
        FormView child = Host.view("tjga_selfviewlistsingle");
        assertEquals(false, child.state("selfassresvalue1[0]", "enable"));
        assertEquals(false, child.state("selfsummary[0]", "enable"));
        assertFalse(child.isVisible("operationcolumnap"));

        row(script, "tjga_empapply", 0).put("billstatus", "G");
        // With status "G" and the config parameter set to "0", the operation column is still
        // hidden.
        row(script, "tdcs_commcfgparam", 0).put("value", "0");
        play(script);
        assertFalse(Host.view("tjga_selfviewlistsingle").isVisible("operationcolumnap"));
    }
}
