package kd.tdc.tjga.formplugin.formservice.arrange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Meta;
import standin.PlatformTest;
import standin.Store;

class ArrangeServiceTest extends PlatformTest {

    @BeforeEach
    void seedMembers() {
        seed("tdcs_ctteeper", "{\"id\": 31, \"name\": \"in system\", \"bosuser\": 9}");
        seed("tdcs_ctteeper", "{\"id\": 32, \"name\": \"outside\"}");
        seed("tdcs_certmemberentry", "{\"id\": 41, \"boid\": 3, \"isemp\": \"1\"}");
        seed("tdcs_certmemberentry", "{\"id\": 42, \"boid\": 3, \"isemp\": \"0\", \"ctteeper\": 31}");
        seed("tdcs_certmemberentry", "{\"id\": 43, \"boid\": 3, \"isemp\": \"0\", \"ctteeper\": 32}");
        seed("tdcs_certmemberentry", "{\"id\": 44, \"boid\": 4, \"isemp\": \"1\"}");
    }

    private static List<Long> members(List<QFilter> filters) {
        return Store.ids("tdcs_certmemberentry", filters.toArray(new QFilter[0]));
    }

    @Test
    void memberFiltersKeepTheGroupsEmployeesAndUsers() {
        seed("tjga_empapply", "{\"id\": 7, \"billno\": \"SB-0007\"}");
        seed("tjga_examschedule", "{\"id\": 5, \"assessapply\": 7, \"cergroup\": {\"id\": 3, \"name\": \"group\"}}");
        FormView view = open("tjga_examschedule", 5L);
        assertEquals(List.of(41L, 42L), members(ArrangeService.filterCertMemberNotIncludeCurr(view)));
    }

    @Test
    void memberFiltersWithoutAGroupKeepEveryGroup() {
        FormView view = open("tjga_examschedule", Map.of());
        assertEquals(List.of(41L, 42L, 44L), members(ArrangeService.filterCertMemberNotIncludeCurr(view)));
    }

    private static String reviewTime(String start, int minutes) {
        DynamicObject schedule = new DynamicObject(Meta.type("tjga_examschedule"));
        schedule.set("reviewstarttime", start);
        schedule.set("reviewduration", minutes);
        ArrangeService.countReviewTime(schedule);
        return schedule.getString("reviewtime");
    }

    @Test
    void reviewTimeSpansFromTheStartForTheDuration() {
        assertEquals("2026-12-20 09:30~11:00", reviewTime("2026-12-20 09:30", 90));
        assertEquals("2026-12-20 23:00~2026-12-21 01:00", reviewTime("2026-12-20 23:00", 120));
        assertEquals("2026-12-20 09:30", reviewTime("2026-12-20 09:30", 0));
        assertEquals(" ", reviewTime(null, 30));
    }
}
