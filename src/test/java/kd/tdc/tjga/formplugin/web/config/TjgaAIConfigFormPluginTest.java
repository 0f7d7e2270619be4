/*
 * Replays the AI config script and checks that the assistant switch shows true and that stored
 * parameters 71 and 72 end with the values "0" and "1".
 */
package kd.tdc.tjga.formplugin.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.PlatformTest;
import standin.Store;

class TjgaAIConfigFormPluginTest extends PlatformTest {

    @Test
    void switchesShowAndWriteTheStoredParameters() {
        play(script("config-ai"));
        assertEffect("[tjga_aiconfig] value isassistant = true");
        assertEquals("0", Store.load("tdcs_commcfgparam", 71).getString("value"));
        assertEquals("1", Store.load("tdcs_commcfgparam", 72).getString("value"));
    }
}
