/*
 * Tests the apply-material edit form. The caption names the material. The requirement combo stays
 * disabled and empty until a submission form is chosen, and its choices then follow the chosen
 * form.
 */
package kd.tdc.tjga.formplugin.web.applymaterial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Json;
import standin.PlatformTest;

class ApplyMaterialEditTest extends PlatformTest {

    @Test
    void captionNamesTheMaterialAndTheRequirementFollowsTheForm() {
        FormView view = play(script("material-edit"));
        assertEquals("申报材料-学历证明", view.getFormShowParameter().getCaption());
        assertEquals("[\"1=线上提交\"]", Json.show(view.state("requirement", "comboItems")));
        // The replayed material offers only the online item, yet no requirement value is
        // preselected.
        assertNull(view.getModel().getValue("requirement"));
    }

    @Test
    void aNewMaterialLocksTheRequirementUntilAFormIsChosen() {
        FormView view = open("tjga_applymaterial", Map.of());
        assertNull(view.getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, view.state("requirement", "enable"));
        // Choosing form 1 enables the combo and offers both the online and the offline item.
        view.getModel().setValue("form", "1");
        assertEquals(Boolean.TRUE, view.state("requirement", "enable"));
        assertEquals("[\"1=线上提交\",\"2=线下提交\"]", Json.show(view.state("requirement", "comboItems")));
    }
}
