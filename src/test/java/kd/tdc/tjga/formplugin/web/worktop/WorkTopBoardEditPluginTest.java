/*
 * Plays the worktop-board runner script on a fresh host and checks the board view it returns: the
 * counter labels, how they behave when a permission is denied, and the application list a click
 * opens. The list is checked through the host's effect lines and the rows of that list view.
 */
package kd.tdc.tjga.formplugin.web.worktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.FormView;
import standin.Host;
import standin.PlatformTest;

class WorkTopBoardEditPluginTest extends PlatformTest {

    @Test
    void countsFollowThePlanAndOrgAndACountOpensTheApplicationList() {
        // The script's own steps already click a counter, so the list effect below needs no extra
        // step.
        FormView board = play(script("worktop-board"));
        // plan 8, org 11 (talent file's assignment), orgs 11 and 12 permitted
        assertEquals("1", board.state("applynum", "text"));
        assertEquals("1", board.state("examinenum", "text"));
        assertEquals("0", board.state("rechecknum", "text"));
        assertEffect("[tjga_worktop] shows tjga_cerapply list "
                + "{\"assessplan.name\":\"8\",\"adminorg\":\"11\",\"fromWorktop\":\"1\",\"assessnode\":\"10\"}");
        assertEquals(List.of(901L), Host.view("tjga_cerapply").state("list", "rows"));
    }

    @Test
    void withoutThePermissionTheNoPermissionLabelsStayAndStillOpenTheList() {
        JSONObject script = script("worktop-board");
        script.put("permissions", JSON.parseObject("{\"denied\": [\"tjga_cerapply/47150e89000000ac\"]}"));
        // The steps are replaced so that the only action is a click on the no-permission label,
        // which must still open the list.
        script.put("steps", JSON.parseArray("[{\"click\": \"arrangenumnoperm\"}]"));
        FormView board = play(script);
        assertFalse(board.isVisible("arrangenum"));
        assertTrue(board.isVisible("arrangenumnoperm"));
        assertNull(board.state("arrangenum", "text"));
        // all running plans: plan 41's bill to arrange, not ended plan 43's
        assertEffect("[tjga_worktop] shows tjga_cerapply list {\"assessplan.name\":\"0\",\"fromWorktop\":\"1\",\"assessnode\":\"30\"}");
        // Host.view reads the list form that the click opened, and only row 903 shows in it.
        assertEquals(List.of(903L), Host.view("tjga_cerapply").state("list", "rows"));
    }
}
