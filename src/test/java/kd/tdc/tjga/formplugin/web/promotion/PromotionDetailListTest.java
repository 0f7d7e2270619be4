/*
 * Plays promotion-detail scripts on the tjga_promotiondetail list, opened from the worktop or from
 * the nomination page. The tests check the row filter, the caption and which nominator columns
 * show. The default script opens the list from the worktop and then from a nomination. The second
 * view is reached through Host and its parent view.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.FormView;
import standin.Host;
import standin.PlatformTest;

class PromotionDetailListTest extends PlatformTest {

    @Test
    void theDetailListFiltersByTheNominationsAndHidesTheNominatorsAdviceWhileNominating() {
        FormView worktopList = play(script("promotion-detail"));
        // from the worktop: its nominations, in the plan given, nominating; the count is blank while nominating
        assertEquals(List.of(1L), worktopList.state("list", "rows"));
        // The cells state maps row 1 to a blank suppronum.
        assertEquals("{1={suppronum=null}}", String.valueOf(worktopList.state("list", "cells")));
        assertEffect("[tjga_promotiondetail] form.caption = 晋升提名明细-2026 晋升提名-总部");
        assertEffect("[tjga_promotiondetail] supadvice.visible = false");
        assertEffect("[tjga_promotiondetail] supjobgradeempty.visible = true");
        // from the nomination page: the plans of its nominations, any status; a committed bill shows the advice
        FormView committed = Host.view("tjga_promotiondetail");
        // The parent of the committed detail view is the nomination list, which holds rows 1 and
        // 2.
        FormView nominationList = (FormView) committed.getParentView();
        assertEquals(List.of(1L, 2L), nominationList.state("list", "rows"));
        assertEquals(List.of("61", "61"), nominationList.state("filter assessplan.name", "default"));
        // A committed bill hides supjobgradeempty and leaves the visibility of supadvice unset.
        assertEquals(Boolean.FALSE, committed.state("supjobgradeempty", "visible"));
        assertNull(committed.state("supadvice", "visible"));
    }

    @Test
    void aWorktopWithoutPlanListsItsNominationsOfEveryPlan() {
        JSONObject script = script("promotion-detail");
        // Removing the steps leaves only the worktop opening. assessplan.name 0 sets no plan
        // filter, and the rows come from nominations 32 and 33.
        script.remove("steps");
        JSONObject params = script.getJSONObject("open").getJSONObject("customParams");
        params.put("assessplan.name", "0");
        params.put("nominationIds", "[\"32\", \"33\"]");
        // Row index 2 of tjga_promotion gets prostatus 10, and only row 3 is listed.
        row(script, "tjga_promotion", 2).put("prostatus", "10");
        FormView list = play(script);
        assertEquals(List.of(3L), list.state("list", "rows"));
        assertNull(list.state("filter assessplan.name", "default"));
    }
}
