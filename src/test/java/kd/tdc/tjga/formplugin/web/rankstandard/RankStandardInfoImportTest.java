/*
 * Runs the bill import of tjga_rankstandardinfo from the rankstandard-import script and checks
 * both outcomes: the one valid bill, RS-101, saved with its derived fields, and the per-row
 * messages gathered by Imports.errors. A second test sets the tjga.basedon parameter to "20" and
 * expects the level template not to be offered, so nothing is saved.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Imports;
import standin.PlatformTest;
import standin.Store;

/** RankStandardInfoImportPlugin and RankStandardInfoImportValidate, through the bill import of tjga_rankstandardinfo. */
class RankStandardInfoImportTest extends PlatformTest {

    /**
     * Reads the field from each row as a string; an unset value stays null in the list, which is
     * why the expected caprankv column uses Arrays.asList, since List.of throws on null.
     */
    private static List<String> column(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void savesTheGoodRowAndWritesTheRuleBrokenOnEachBadRow() {
        play(script("rankstandard-import"));
        // Exactly one bill numbered RS-101 is expected, so a second save of the same row would
        // also fail the test.
        List<DynamicObject> saved = Store.query("tjga_rankstandardinfo", new QFilter[]{new QFilter("number", "=", "RS-101")}, "id");
        assertEquals(1, saved.size());
        DynamicObject bill = saved.get(0);
        assertEquals("10", bill.getString("basedon"));
        assertEquals(71L, bill.getLong("jobscm.id"));
        assertEquals(1L, bill.getLong("joblevelscmv.id"));
        assertTrue(bill.getBoolean("isweighton"));
        assertEquals(Arrays.asList("91", null, "92", null), column(bill, "rankstdablentry", "caprankv.id"));
        // groupinheritpath holds 31-33 for rows under a subgroup and 32 for a root group, and
        // rootgroup matches the first id of each path.
        assertEquals(List.of("31-33", "32", "31-33", "32"), column(bill, "rankstdablentry", "groupinheritpath"));
        assertEquals(List.of("31", "32", "31", "32"), column(bill, "rankstdablentry", "rootgroup.id"));
        assertEquals(List.of("10", "20"), column(bill, "rankstdrentry", "issumscore"));
        assertEquals(2, bill.getDynamicObjectCollection("realevaldim").size());

        Map<Integer, List<String>> errors = Imports.errors();
        // Errors are keyed by row number; comparing the copied key set with rows 2 to 10 in
        // ascending order holds only if Imports.errors keeps its keys ordered.
        assertEquals(List.of(2, 3, 4, 5, 6, 7, 8, 9, 10), List.copyOf(errors.keySet()));
        assertEquals(List.of("表格中有重复的适用职位，请重新确认。"), errors.get(2));
        // Both duplicate rows, 2 and 3, carry the same single message.
        assertEquals(errors.get(2), errors.get(3));
        assertEquals(List.of("当前职位已经存在对应的职级标准。"), errors.get(4));
        // Only the start of row 5's message is compared, so any text after it may vary.
        assertTrue(errors.get(5).get(0).startsWith("当前职位没有对应的职级范围"));
        assertEquals(List.of("职级“P3”不在职位“前端工程师”的职级范围内，请确认是否填写正确。", "请按要求填写职级“P2”的“能力素质项”。",
                "请按要求填写职级“P2”的“评议形式”。"), errors.get(6));
        assertEquals(List.of("能力素质项“Java编程”不在当前职位的可选范围内，请重新填写。"), errors.get(7));
        assertEquals(List.of("“P1”职级下的能力素质项权重之和需为100%。", "职级“P2”选择的是不计分的评议形式，无法计算总分，请修改“是否计算总分”字段。"),
                errors.get(8));
        assertEquals(List.of("请按要求填写“能力等级”。"), errors.get(9));
        assertEquals(List.of("职位“架构师”的职级范围不在填写的申请资格的职级范围内，请重新确认。"), errors.get(10));
    }

    @Test
    void offersOnlyTheTemplateOfTheBasis() {
        JSONObject script = script("rankstandard-import");
        script.getJSONObject("params").put("tjga.basedon", "20");
        play(script);
        // With basedon "20" the level template is refused before any row is read, which is why no
        // RS-101 bill exists afterwards.
        assertEffect("import: template tjga_rankstandardinfo_level_import_preset is not offered");
        assertTrue(Store.query("tjga_rankstandardinfo", new QFilter[]{new QFilter("number", "=", "RS-101")}, "id").isEmpty());
    }
}
