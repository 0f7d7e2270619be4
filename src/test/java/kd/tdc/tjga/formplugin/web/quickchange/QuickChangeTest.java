/*
 * Logs in user 7, sets the permitted orgs and seeds the shared records in Store before each test
 * of its subclasses. JUnit runs this method before a subclass's own BeforeEach, so a subclass can
 * reseed or override settings on top. The seed texts are lists of lenient JSON objects; grade and
 * file build pieces that are concatenated. column and row read changeentry of a view's model.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.PlatformTest;

/**
 * The staff of the batch grade and level change tests: orgs 10, 20 and 30 (the user may act on 10 and 20), grade
 * scheme 1 (G2 12, G3 13, G4 14) and 3 (G3 9, T1 15), level scheme 2 (L1 21, L2 22), jobs 31 (G2-G3, L1-L2)
 * and 32 (G3-G4), employees 41-44 with talent files 51-54, current job records of 41 and 42, and bill 61
 * (submitted, PL-0001) in which 43 still waits to be changed.
 */
abstract class QuickChangeTest extends PlatformTest {

    /**
     * Marks a basedata row enabled, current version and valid. Grades, levels and both jobs here
     * carry it.
     */
    static final String ACTIVE = "enable: '1', iscurrentversion: '1', datastatus: '1'";

    @BeforeEach
    void seedStaff() {
        Host.setUser(7);
        // A test may call setting again to narrow this, as the edit test does with org 10 only.
        setting("permissions", "{\"orgs\": [10, 20]}");
        seed("bos_adminorg", "{id: 10, name: '总部'}, {id: 20, name: '研发BU'}, {id: 30, name: '平台BU'}");
        seed("hbjm_jobseqhr", "{id: 71, name: '管理'}");
        seed("hbjm_jobfamilyhr", "{id: 72, name: '研发管理'}");
        seed("hbjm_jobgradescmhr", "{id: 1, status: 'C', enable: '1'}, {id: 3, status: 'C', enable: '1'}");
        seed("hbjm_joblevelscmhr", "{id: 2, status: 'C', enable: '1'}");
        // Grades 9 and 13 are both named G3 but belong to schemes 3 and 1, so resolving a grade
        // depends on the job's scheme.
        seed("hbjm_jobgradehr", grade(9, "G3", 3, 3) + grade(12, "G2", 2, 1) + grade(13, "G3", 3, 1) + grade(14, "G4", 4, 1)
                + grade(15, "T1", 1, 3));
        seed("hbjm_joblevelhr", "{id: 21, name: 'L1', joblevelseq: 1, joblevelscm: 2, " + ACTIVE + "},"
                + "{id: 22, name: 'L2', joblevelseq: 2, joblevelscm: 2, " + ACTIVE + "}");
        seed("hbjm_jobhr", "{id: 31, name: '研发经理', jobseq: 71, jobfamily: 72, jobgradescm: 1, joblevelscm: 2, lowjobgrade: 12,"
                + " highjobgrade: 13, lowjoblevel: 21, highjoblevel: 22, status: 'C', " + ACTIVE + "},"
                + "{id: 32, name: '架构师', jobseq: 71, jobgradescm: 1, joblevelscm: 2, lowjobgrade: 13, highjobgrade: 14, status: 'C', " + ACTIVE + "}");
        seed("hrpi_empposorgrel", "{id: 91, isprimary: true}");
        seed("hrpi_employee", "{id: 41, name: '张三', empnumber: 'E001'}, {id: 42, name: '李四', empnumber: 'E002'},"
                + "{id: 43, name: '王五', empnumber: 'E003'}, {id: 44, name: '赵六', empnumber: 'E004'}");
        seed("tdcs_talentfile", file(51, 41) + file(52, 42) + file(53, 43) + file(54, 44));
        // Only employees 41 and 42 have job records, so rows for 43 and 44 get empty before
        // values.
        seed("hrpi_empjobrel", "{id: 81, employee: 41, hrbu: 20, job: 31, jobgradescm: 1, jobgrade: 12, joblevelscm: 2, joblevel: 21,"
                + " jobseq: 71, jobfamily: 72, startdate: '2024-03-01'}, {id: 82, employee: 42, hrbu: 20, job: 31, jobgradescm: 1,"
                + " jobgrade: 13, joblevelscm: 2, joblevel: 22, jobseq: 71, jobfamily: 72, startdate: '2023-07-01'}");
        // Employee 43 waits in this bill with change status 1, which is why file 53 is filtered
        // and E003 is refused on import.
        seed("tjga_batchjob", "{id: 61, billno: 'PL-0001', billstatus: 'B', org: 10, changeentry: [{talentfileentry: 53,"
                + " employee: 43, name: '王五', number: 'E003', changestatus: '1'}]}");
    }

    private static String grade(long id, String name, int seq, long scheme) {
        // Ends with a comma so that calls can be joined into one seed text.
        return "{id: " + id + ", name: '" + name + "', jobgradeseq: " + seq + ", jobgradescm: " + scheme + ", " + ACTIVE + "},";
    }

    private static String file(long id, long employee) {
        // Every file is in org 10 and uses relation 91, the primary one seeded above.
        return "{id: " + id + ", employee: " + employee + ", org: 10, datastatus: '1', assignment: 91, empposrel: 91},";
    }

    static void setting(String key, String json) {
        // Parses the text with fastjson before Host stores it under the key.
        Host.setSetting(key, JSON.parse(json));
    }

    /** The ids a basedata field of each row refers to (0 for none). */
    static List<Long> column(FormView view, String field) {
        // Reads field.id from each row, which gives 0 when the reference is empty.
        return view.getModel().getEntryEntity("changeentry").stream().map(r -> r.getLong(field + ".id")).collect(Collectors.toList());
    }

    static DynamicObject row(FormView view, int index) {
        return view.getModel().getEntryEntity("changeentry").get(index);
    }
}
