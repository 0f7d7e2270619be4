/*
 * Checks the bill header plugin. Custom parameters fill the model fields and the status label, and
 * a missing operator or time shows "-". When the header is opened under a data-review parent, the
 * operator and time panels are hidden, and the status label is hidden when no tip is passed.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

class HeadBillInfoPluginTest extends PlatformTest {

    /**
     * Builds a fresh mutable map on each call so a test can remove a key without affecting the
     * others.
     */
    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("billtypename", "资料复核");
        params.put("billno", "ZLFH-0001");
        params.put("org", "HQ");
        params.put("statustip", "待复核");
        params.put("fc", "#FF991C");
        params.put("bc", "#FFF7E8");
        params.put("operationtimekey", "复核时间");
        return params;
    }

    @Test
    void fillsTheHeaderFromTheParameters() {
        FormView view = open("tjga_headbillinfo", params());
        IDataModel model = view.getModel();
        assertEquals("资料复核", model.getValue("billtypename"));
        assertEquals("ZLFH-0001", model.getValue("billno"));
        assertEquals("HQ", model.getValue("org"));
        // Operator and time are not passed, so both fall back to "-".
        assertEquals("-", model.getValue("operator"));
        assertEquals("-", model.getValue("operationtime"));
        // The status tip and its foreground and background colours are combined into one metadata
        // map on linkstatus.
        assertEquals(Map.of("text", "待复核", "fc", "#FF991C", "bc", "#FFF7E8"), view.state("linkstatus", "metadata"));
        assertEquals("复核时间", view.state("operationtimekey", "text"));
        assertTrue(view.isVisible("operatorap"));
    }

    @Test
    void hidesTheStatusWithoutATipAndTheOperatorUnderAReviewParent() {
        // The header is shown as a child of the data-review form so the plugin can see which form
        // its parent is.
        FormView parent = open("tjga_datareview", Map.of());
        Map<String, Object> params = params();
        params.remove("statustip");
        FormShowParameter child = new FormShowParameter();
        child.setFormId("tjga_headbillinfo");
        child.setCustomParams(params);
        parent.showForm(child);
        // showForm does not hand back the child, so it is looked up in Host by form id.
        FormView view = Host.view("tjga_headbillinfo");
        assertFalse(view.isVisible("linkstatus"));
        assertFalse(view.isVisible("operatorap"));
        assertFalse(view.isVisible("operationtimeap"));
    }
}
