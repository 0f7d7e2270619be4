/*
 * Checks the eligibility list. On load it sets isexistexception on each stored setting that no
 * longer fits the basis parameter or its scheme, and it shows an isreallyexception cell on flagged
 * rows. In history-version mode it writes nothing, hides the insert, change and delete buttons,
 * and uses a fixed column set that includes joblevelscmhr.name.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.FormView;
import standin.Host;
import standin.Json;
import standin.PlatformTest;
import standin.Store;

class EligibilityListTest extends PlatformTest {

    @Test
    void listFlagsSettingsThatNoLongerMatchTheBasisOrTheirScheme() {
        FormView list = play(script("qualification-list"));
        // Records 502 and 503 are stored with flag 1 and record 501 with flag 0. Only the flagged
        // rows get an isreallyexception cell.
        assertEquals("0", Store.load("tjga_eligibility", 501).getString("isexistexception"));
        assertEquals("1", Store.load("tjga_eligibility", 502).getString("isexistexception"));
        assertEquals("1", Store.load("tjga_eligibility", 503).getString("isexistexception"));
        assertEquals("{502:{\"isreallyexception\":\"1\"},503:{\"isreallyexception\":\"1\"}}", Json.show(list.state("list", "cells")));
        assertFalse(((List<?>) list.state("list", "columns")).contains("joblevelscmhr.name"));
    }

    @Test
    void historyVersionsKeepTheFlagsAndHideTheirButtonsAndOperateColumn() {
        Host.setParam("tjga.basedon", "10");
        // Record 503 is seeded with basis 20 and flag 0 while the parameter says 10. The store
        // staying empty shows that history mode skips the recheck.
        seed("tjga_eligibility", "{\"id\": 503, \"number\": \"ELI-003\", \"basedon\": \"20\", \"isexistexception\": \"0\"}");
        FormView list = openList("tjga_eligibility", Map.of("option", "showhisversion"));
        assertTrue(Store.written().isEmpty());
        assertFalse(list.isVisible("insertdatabtn") || list.isVisible("confirmchange") || list.isVisible("deletehisbtn"));
        assertEquals(JSON.parseArray("[\"number\", \"name\", \"basedon\", \"joblevelscmhr.name\", \"status\", \"isreallyexception\"]"),
                JSON.parseArray(Json.show(list.state("list", "columns"))));
    }
}
