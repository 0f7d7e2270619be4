/*
 * Checks that the tip dialog copies the textContent parameter into its content field and keeps the
 * field's default when the parameter is absent.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.PlatformTest;

class DialogTipEditTest extends PlatformTest {

    @Test
    void showsTheTextItIsOpenedWith() {
        assertEquals("方案已结束。", open("tjga_dialogtip", Map.of("textContent", "方案已结束。")).getModel().getValue("content"));
    }

    @Test
    void keepsTheDefaultWithoutText() {
        assertEquals("请注意", open("tjga_dialogtip", Map.of()).getModel().getValue("content"));
    }
}
