/*
 * Tests the employee card plugin. The image path is joined to the image.server parameter. Empty
 * text fields and their icons are hidden, and so are the fields listed in visibleFields.
 * Performance results are joined for display, or their label and panel are hidden when there are
 * none.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Host;
import standin.PlatformTest;

class HeadUserInfoPluginTest extends PlatformTest {

    @Test
    void fillsTheCardAndHidesWhatIsEmpty() {
        // The expected url is this server parameter, a slash, then the imageap path.
        Host.setParam("image.server", "http://localhost:9000/img");
        Map<String, Object> params = new HashMap<>();
        params.put("imageap", "head/e021.png");
        params.put("name", "Zhang Wei");
        params.put("diploma", "");
        // Fields named in this list are hidden, while unlisted ones such as currlevel stay
        // visible.
        params.put("visibleFields", "[\"currgrade\",\"gradeduration\"]");
        params.put("perfresults", "[\"2025 A|92\",\"2024 B|85\"]");
        FormView view = open("tjga_headuserinfo", params);
        assertEquals("http://localhost:9000/img/head/e021.png", view.state("imageap", "url"));
        assertEquals("Zhang Wei", view.state("name", "text"));
        assertFalse(view.isVisible("diploma"));
        assertFalse(view.isVisible("diploma_icon"));
        assertFalse(view.isVisible("currgrade"));
        assertFalse(view.isVisible("gradeduration"));
        assertTrue(view.isVisible("currlevel"));
        // The JSON array entries are joined with a full-width comma into one label text.
        assertEquals("2025 A|92，2024 B|85", view.state("perflabel", "text"));
        assertTrue(view.isVisible("lasttwoyrperf"));
    }

    @Test
    void hidesThePerformanceWhenThereIsNone() {
        FormView view = open("tjga_headuserinfo", Map.of("perfresults", "[]"));
        assertFalse(view.isVisible("perflabel"));
        assertFalse(view.isVisible("lasttwoyrperf"));
    }
}
