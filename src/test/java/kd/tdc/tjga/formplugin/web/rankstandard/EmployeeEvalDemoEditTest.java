/*
 * Plays the evaluation-demo script and checks that the entry grid holds exactly two rows, each
 * compared as a colon-joined string of sequence, group, item, rank and self-evaluation result.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.PlatformTest;

class EmployeeEvalDemoEditTest extends PlatformTest {

    @Test
    void showsItsTwoSampleRows() {
        FormView view = play(script("rankstandard-evaldemo"));
        // Joining each row's fields into one string lets a single list equality check both the row
        // order and every field.
        assertEquals(List.of("1:通用能力:学习能力:1级:符合", "2:通用能力:学习能力:1级:符合"), view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.get("seq") + ":" + row.get("group") + ":" + row.get("item") + ":" + row.get("rank") + ":" + row.get("evalselfresult"))
                .collect(Collectors.toList()));
    }
}
