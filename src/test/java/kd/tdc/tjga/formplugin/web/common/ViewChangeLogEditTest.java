/*
 * Tests the change-log viewer, which fills its entry rows from the seeded tjga_changelog records.
 * Each test opens it with plan id, plan name and business type parameters. For business type "20"
 * only the current user's logs of the plan are listed, newest first, and the count label is set.
 * For other types every user's logs are listed, and without a plan nothing is loaded.
 */
package kd.tdc.tjga.formplugin.web.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

class ViewChangeLogEditTest extends PlatformTest {

    @BeforeEach
    void seedLogs() {
        // Current user 7 is the creator the type "20" listing is filtered on.
        Host.setUser(7);
        seed("tjga_assessplan", "{\"id\": 61, \"name\": \"2026 plan\"}, {\"id\": 41, \"name\": \"other plan\"}");
        seed("hrpi_employee", "{\"id\": 21, \"name\": \"Zhang Wei\"}, {\"id\": 22, \"name\": \"Wang Fang\"}");
        // Three logs are plan 61 with type "20", two of them by user 7; one is type "10" in plan
        // 61 by user 8; one belongs to plan 41.
        seed("tjga_changelog", "{\"id\": 501, \"assessplan\": 61, \"employee\": 21, \"biztype\": \"20\", \"creator\": 7, \"createtime\": \"2026-12-01\"},"
                + "{\"id\": 502, \"assessplan\": 61, \"employee\": 22, \"biztype\": \"20\", \"creator\": 8, \"createtime\": \"2026-12-02\"},"
                + "{\"id\": 503, \"assessplan\": 61, \"employee\": 22, \"biztype\": \"20\", \"creator\": 7, \"createtime\": \"2026-12-03\"},"
                + "{\"id\": 504, \"assessplan\": 61, \"employee\": 21, \"biztype\": \"10\", \"creator\": 8, \"createtime\": \"2026-12-04\"},"
                + "{\"id\": 505, \"assessplan\": 41, \"employee\": 21, \"biztype\": \"10\", \"creator\": 7, \"createtime\": \"2026-12-05\"}");
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
    }

    @Test
    void listsTheCurrentUsersLogsOfThePlanNewestFirst() {
        FormView view = open("tjga_viewchangelog", Map.of("assessPlanId", "61", "assessPlanName", "2026 plan", "bizType", "20"));
        assertEquals("2026 plan", view.state("assessplanlab", "text"));
        // Logs 501 and 503 match, so the count is "2", and 503, created later, comes first.
        assertEquals("2", view.state("changenumlab", "text"));
        assertEquals(503L, rows(view).get(0).getLong("changelog.id"));
        assertEquals("Wang Fang", rows(view).get(0).getString("employee.name"));
        assertEquals(501L, rows(view).get(1).getLong("changelog.id"));
    }

    @Test
    void listsEveryUsersLogsForAnotherBizType() {
        FormView view = open("tjga_viewchangelog", Map.of("assessPlanId", "61", "bizType", "10"));
        // Only 504 matches, although its creator 8 is not the current user; 505 is left out
        // because it belongs to another plan.
        assertEquals(1, rows(view).size());
        assertEquals(504L, rows(view).get(0).getLong("changelog.id"));
    }

    @Test
    void showsNothingWithoutAPlan() {
        FormView view = open("tjga_viewchangelog", Map.of("bizType", "20"));
        // With no plan, no rows are loaded and the count label is never set.
        assertEquals(0, rows(view).size());
        assertNull(view.state("changenumlab", "text"));
    }
}
