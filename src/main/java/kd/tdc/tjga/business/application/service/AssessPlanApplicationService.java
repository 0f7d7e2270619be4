/*
 * Recounts, for every assessment plan, how many apply bills it has and how many of them passed,
 * then writes the totals back. One pass over all apply bills fills a two-slot counter per plan id.
 * Each plan's stored numbers are then compared with its counter, and only the plans that differ
 * are saved, in one batch.
 */
package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.business.domain.assessplan.AssessPlanRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;

/**
 * 评定方案应用服务（实体 tjga_assessplan）
 */
public class AssessPlanApplicationService {

    /**
     * 评定结果：通过
     */
    private static final String RESULT_PASS = "10";

    /**
     * 重新统计各评定方案的申报人数（assessnum）和通过人数（passnum），只保存有变化的方案
     */
    public void updateAssessAndPassNum() {
        Map<Long, int[]> countByPlan = new HashMap<>(16);
        for (DynamicObject apply : ApplyBillRepository.queryApplyBillByFilters("id,assessplan,assessresult", new QFilter[0])) {
            // Slot 0 counts every apply bill of the plan, and slot 1 counts only those whose
            // result equals the pass code.
            int[] count = countByPlan.computeIfAbsent(apply.getLong("assessplan.id"), planId -> new int[2]);
            count[0]++;
            if (RESULT_PASS.equals(apply.getString("assessresult"))) {
                count[1]++;
            }
        }
        DynamicObject[] plans = AssessPlanRepository.queryAssessPlans("", new QFilter[0]);
        List<DynamicObject> changed = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            // A plan with no apply bills falls back to zeros, so any non-zero stored counts are
            // reset to 0. For example, a plan stored as 3 applicants and 1 pass, whose bills now
            // count 3 and 2, is updated to 3 and 2 and saved.
            int[] count = countByPlan.getOrDefault(plan.getLong("id"), new int[2]);
            if (plan.getInt("assessnum") != count[0] || plan.getInt("passnum") != count[1]) {
                plan.set("assessnum", count[0]);
                plan.set("passnum", count[1]);
                changed.add(plan);
            }
        }
        // When every plan already matches, the save call is skipped.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
