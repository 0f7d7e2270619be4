/*
 * Plays the jobassess-emplist script on the tjga_empapply list and checks which rows the applicant
 * sees and the message of a refused unsubmit.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.PlatformTest;

/** JobAssessEmpApplyList on the list of tjga_empapply. */
class JobAssessEmpApplyListTest extends PlatformTest {

    @Test
    void theApplicantSeesOnlyTheirOwnApplicationsAndARefusedUnsubmitShowsOnlyTheLastChecksErrors() {
        FormView list = play(script("jobassess-emplist"));
        // Rows 1 and 3 are the applicant's own applications.
        assertEquals(List.of(1L, 3L), list.state("list", "rows"));
        // rows 1 and 3 refused by two checks
        assertEffect("[tjga_empapply list] operation result: failed [] [3: SB-0003：审批流程已结束，不能撤销。]");
    }
}
