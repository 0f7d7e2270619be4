/*
 * Exercises the batch confirm dialog plugin by opening its reason dialogs as children of a
 * data-review list. Tests check the prompt, captions and labels the plugin derives from the custom
 * parameters. They also check that confirm is refused with a tip until a result is chosen, and
 * what the dialog returns when it closes.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

/** TjgaBatchConfirmPlugin on the tjga_*reason* dialogs. */
class BatchConfirmDialogTest extends PlatformTest {

    /**
     * The data-review list is opened first so the dialog has a parent; the dialog is then looked
     * up in Host by its form id.
     */
    private static FormView showFromList(String formId, Map<String, Object> params) {
        FormView list = openList("tjga_datareview", Map.of());
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId(formId);
        dialog.setCustomParams(params);
        // The close callback with action id "batchreview" makes the dialog a child that reports
        // back to the list.
        dialog.setCloseCallBack(new CloseCallBack(null, "batchreview"));
        list.showForm(dialog);
        return Host.view(formId);
    }

    @Test
    void dataReviewNeedsAReasonThenReturnsItToTheParent() {
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", "tjga_datareview");
        params.put("showType", "dateResultForAllSuccess");
        params.put("listSelectedSize", 3);
        params.put("lbl_allnum", "共选中数据：3");
        FormView dialog = showFromList("tjga_sigreasonconfirm", params);
        // lbl_allnum is passed through unchanged as label metadata, while the prompt text is built
        // from listSelectedSize 3.
        assertEquals(Map.of("id", "lbl_allnum", "text", "共选中数据：3"), dialog.state("lbl_allnum", "metadata"));
        assertEquals("已选3员工。", dialog.state("prompt", "text"));
        assertEquals("复核意见", dialog.state("details", "caption"));
        assertEquals("复核意见", dialog.getModel().getDataEntityType().getProperty("details").getDisplayName().getLocaleValue());

        // A confirm with no radio choice only raises the tip and leaves the return data null.
        dialog.click("confirm");
        assertEffect("[tjga_sigreasonconfirm] tip: 请按要求填写“复核结果”。");
        assertNull(dialog.getReturnData());

        // With result "2" and details filled in, confirm returns both values plus the iscofirm
        // flag and closes the dialog, so Host no longer finds it.
        dialog.getModel().setValue("radiogroup", "2");
        dialog.getModel().setValue("details", "缺少证书");
        dialog.click("confirm");
        assertEquals(Map.of("iscofirm", true, "details", "缺少证书", "reason", "2"), dialog.getReturnData());
        assertNull(Host.view("tjga_sigreasonconfirm"));
    }

    @Test
    void initialApprovalHidesRejectAndRelabels() {
        // For tjga_initapproval the reject and confirm buttons are hidden and the captions
        // relabelled; clicking the hidden confirm still runs its handler and shows the
        // missing-result tip.
        FormView dialog = showFromList("tjga_sigreasonconfirm2", Map.of("entityNumber", "tjga_initapproval", "lbl_fitnum", "0", "details", "说明"));
        assertFalse(dialog.isVisible("reject"));
        assertFalse(dialog.isVisible("confirm"));
        assertEquals("综合评价", dialog.state("details", "caption"));
        assertEquals("将所选员工决议结果调整为", dialog.state("labelap", "text"));
        dialog.click("confirm");
        assertEffect("[tjga_sigreasonconfirm2] tip: 请按要求填写“决议结果”。");
    }
}
