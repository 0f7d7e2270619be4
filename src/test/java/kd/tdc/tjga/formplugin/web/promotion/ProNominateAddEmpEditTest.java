/*
 * Plays promotion-addemp scripts that add an employee to promotion 1 through the
 * tjga_pronominateaddemp dialog. The tests check either the entry written with the employee's data
 * and a change log, or the error that keeps the dialog open. ADD is a step template whose %d is
 * the suggested job, so 202 and 203 choose between a job with and without a rank standard.
 * assertRefused plays a script and checks that nothing was written. The tests vary the status of
 * another plan, whether the employee was removed there, a duplicate in this plan, and the plan's
 * basedon.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;
import standin.PlatformTest;
import standin.Store;

class ProNominateAddEmpEditTest extends PlatformTest {

    /**
     * The dialog picks talent file 701 by F7, sets advice 40, the suggested job from %d and grade
     * 104, then confirms.
     */
    private static final String ADD = "[{\"op\": \"addemp\"}, {\"in\": \"tjga_pronominateaddemp\", \"steps\": [{\"f7\": \"talentfile\", \"pick\": [701]},"
            + " {\"set\": \"supadvice\", \"value\": \"40\"}, {\"set\": \"supjob\", \"value\": %d}, {\"set\": \"supjobgrade\", \"value\": 104},"
            + " {\"click\": \"btnok\"}]}]";

    /**
     * Promotion 1 starts with three entries, so an added entry is at index 3.
     */
    private static DynamicObjectCollection storedRows() {
        return Store.load("tjga_promotion", 1L).getDynamicObjectCollection("entryentity");
    }

    @Test
    void theAddedEmployeeBecomesASavedRowWithHisFilledInformation() {
        play(script("promotion-addemp"));
        assertEffect("[tjga_pronominateaddemp] tip: 请填写必填字段：员工、提名人晋升建议、提名人建议职位、提名人建议职等");
        // The grade F7 is filtered to ids 102, 103 and 104 and shows exactly those rows.
        assertEffect("[tjga_pronominateaddemp] f7 supjobgrade filters [id in [102, 103, 104]]: rows [102, 103, 104]");
        DynamicObject added = storedRows().get(3);
        assertEquals(24L, added.getLong("employee.id"));
        // The expected string is advice 40, job 202, grade 104 and the nominator's reason.
        assertEquals("40 202 104 项目骨干", added.getString("supadvice") + " " + added.getLong("supjob.id") + " "
                + added.getLong("supjobgrade.id") + " " + added.getString("supreason"));
        assertEquals("- 70 false", added.getString("sysproadvice") + " " + added.getString("sysreason") + " " + added.getBoolean("isremove"));
        // the employee's information: primary org relation, job relation, card, handler, and the suggested job's standard
        assertEquals("11 10 201 101 701 901", added.getLong("adminorg.id") + " " + added.getLong("company.id") + " " + added.getLong("currjob.id")
                + " " + added.getLong("currjobgrade.id") + " " + added.getLong("talentfile.id") + " " + added.getLong("diploma.id"));
        // Service length and grade duration are compared with compareTo, so a different scale such
        // as 6.50 still matches.
        assertEquals(36, added.getInt("age"));
        assertEquals(0, new BigDecimal("6.5").compareTo(added.getBigDecimal("entservicelen")));
        assertEquals(0, new BigDecimal("3.75").compareTo(added.getBigDecimal("gradeduration")));
        // The expected string is the handler ids 7 and 25, rank standard 302 and review form 401.
        assertEquals("7 25 302 401", added.getLong("prohandlersys.id") + " " + added.getLong("prohandler.id") + " "
                + added.getLong("rankstd.id") + " " + added.getLong("reviewformv.id"));
        DynamicObject eligibility = Store.load("tjga_eligibility", 501L);
        // The entry links to the second row of eligibility 501.
        assertEquals(eligibility.getDynamicObjectCollection("eligibilityentry").get(1).getLong("id"), added.getLong("eligibilityentry.id"));
        DynamicObject log = Store.query("tjga_changelog", null, "id").get(0);
        // The log has type 10 and biztype 10 for employee 24 in org 10.
        assertEquals("10 10 24 10", log.getString("createtype") + " " + log.getString("biztype") + " " + log.getLong("employee.id") + " " + log.getLong("org.id"));
    }

    /**
     * A refused add leaves the dialog open, the three entries in place and no change log.
     */
    private static void assertRefused(JSONObject script, String error) {
        play(script);
        assertEffect("[tjga_pronominateaddemp] error: " + error);
        assertNotNull(Host.view("tjga_pronominateaddemp"));
        assertEquals(3, storedRows().size());
        assertTrue(Store.query("tjga_changelog", null, "id").isEmpty());
    }

    @Test
    void anEmployeeOfAnotherRunningPlanIsRefusedUnlessRemovedThereOrThatPlanEnded() {
        // Each variant gives plan 41's status and the isremove of employee 24 in promotion 2. Only
        // "1 false" refuses the add.
        for (String variant : List.of("1 false", "1 true", "2 false")) {
            JSONObject script = script("promotion-addemp", String.format(ADD, 202));
            data(script, "tjga_assessplan").add(JSON.parseObject("{\"id\": 41, \"name\": \"2026 专项评定\", \"planstatus\": \"" + variant.split(" ")[0] + "\"}"));
            data(script, "tjga_promotion").add(JSON.parseObject("{\"id\": 2, \"assessplan\": 41, \"entryentity\": [{\"employee\": 24, \"isremove\": "
                    + variant.split(" ")[1] + "}]}"));
            if ("1 false".equals(variant)) {
                assertRefused(script, "该员工已在其他进行中的评定计划中");
            } else {
                play(script);
                // The other two variants let the add through, giving four entries.
                assertEquals(4, storedRows().size(), variant);
            }
        }
    }

    @Test
    void anEmployeeAlreadyInThisPlanIsRefusedEvenWhenRemoved() {
        JSONObject script = script("promotion-addemp", String.format(ADD, 202));
        // Employee 24 is placed on existing entry index 2, which makes the add a duplicate in this
        // plan.
        row(script, "tjga_promotion", 0).getJSONArray("entryentity").getJSONObject(2).put("employee", 24);
        assertRefused(script, "该员工已在当前评定计划中，不能重复添加");
    }

    @Test
    void aSuggestedJobWithoutRankStandardIsRefused() {
        // Job 203 has no rank standard, so the add is refused.
        assertRefused(script("promotion-addemp", String.format(ADD, 203)), "提名人建议职位未绑定职级标准，无法添加");
    }

    @Test
    void aLevelPlanRequiresTheSuggestedLevel() {
        JSONObject script = script("promotion-addemp", String.format(ADD, 202));
        // basedon 10 requires the suggested level and hides the grade field. The add stops at the
        // required-fields tip and saves nothing.
        row(script, "tjga_assessplan", 0).put("basedon", "10");
        play(script);
        assertEffect("[tjga_pronominateaddemp] tip: 请填写必填字段：提名人建议职级");
        assertFalse(Host.view("tjga_pronominateaddemp").isVisible("supjobgrade"));
        assertEquals(3, storedRows().size());
    }
}
