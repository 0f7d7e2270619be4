/*
 * Opens the confirm and quote dialogs with the custom parameters the eligibility setting passes,
 * then checks what they show and return. In both dialogs the grade column is captioned 职级. On OK
 * the confirm dialog returns confirmSave true, and the quote dialog returns the chosen channel
 * with the entry row number.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Json;
import standin.PlatformTest;

/** The confirm dialog tjga_operateconfirm and the quote dialog tjga_quotecondition as the setting opens them. */
class EligibilityDialogsTest extends PlatformTest {

    @Test
    void confirmDialogOnTheLevelBasisListsTheRowsUnderLevelLabelsAndConfirms() {
        // The entryData parameter is a JSON array text with one row per grade. Its cells arrive
        // unchanged in the dialog's entryentity, as the "-" check below shows.
        FormView view = open("tjga_operateconfirm", Map.of("basedon", "10", "entryData",
                "[{\"jobgrade\": \"L1\", \"commondescription\": \"√\", \"commonsyscheckcondition\": \"-\", \"greendescription\": \"-\","
                        + " \"greensyscheckcondition\": \"-\"}]"));
        assertEquals("以下为每个职级已经配置的内容，请确定是否已经配置完整？", view.state("labelap", "text"));
        assertEquals("职级", view.state("jobgrade", "caption"));
        assertEquals("-", view.getModel().getEntryEntity("entryentity").get(0).getString("commonsyscheckcondition"));
        view.click("btnok");
        assertEquals("{\"confirmSave\":\"true\"}", view.getReturnData());
    }

    @Test
    void quoteDialogOnTheLevelBasisWithoutTheGreenChannelOffersOnlyTheCommonChannel() {
        // With isOpenGreenChannel false, only channel 0 is offered and the combo is locked. OK
        // therefore returns channel 0 together with the row given by selectRownum.
        FormView view = open("tjga_quotecondition", Map.of("basedon", false, "isOpenGreenChannel", false, "selectRownum", 0,
                "currentTab", "commontab", "eligibilityEntryData", List.of(Map.of("entryRownum", 0, "entryRowName", "L1"),
                        Map.of("entryRownum", 1, "entryRowName", "L2"))));
        assertEquals("职级", view.state("jobgrade", "caption"));
        assertEquals("[\"0=常规晋升通道\"]", Json.show(view.state("channel", "comboItems")));
        assertEquals(Boolean.FALSE, view.state("channel", "enable"));
        view.click("btnok");
        assertEquals("{\"channel\":\"0\",\"entryRownum\":0}", view.getReturnData());
    }
}
