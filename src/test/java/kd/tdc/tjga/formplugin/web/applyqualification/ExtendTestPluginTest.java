/*
 * Replays a nomination whose reason detail is filled from registered extension templates, then
 * checks the parameters shown to tjga_reasondetail.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.PlatformTest;

class ExtendTestPluginTest extends PlatformTest {

    @Test
    void registeredPartnerTemplatesFillTheReasonDetailWithTheNomineesValues() {
        play(script("qualification-extension"));
        JSONObject shown = params("[tjga_promotion] shows tjga_reasondetail ").get(0);
        // Boolean true shows as 是. The two-placeholder date template repeats the same yyyy-MM-dd
        // value.
        assertEquals("xxx checkboxfield：是", shown.getString("checkboxfield"));
        assertEquals("datefield:2026-03-01 2026-03-01", shown.getString("datefield"));
        // a template without a placeholder is not shown
        assertFalse(shown.containsKey("combofield"));
        assertEquals("司龄满3年且现职等满2年", shown.getString("common-description"));
    }
}
