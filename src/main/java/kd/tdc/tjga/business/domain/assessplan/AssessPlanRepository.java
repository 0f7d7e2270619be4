/*
 * Gives static read access to assessment plans by passing the caller's field list and filters
 * straight to one shared helper bound to tjga_assessplan.
 */
package kd.tdc.tjga.business.domain.assessplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评定方案仓储（实体 tjga_assessplan）
 */
public final class AssessPlanRepository {

    private static final HRBaseServiceHelper ASSESS_PLAN_HELPER = new HRBaseServiceHelper("tjga_assessplan");

    /**
     * Holds only static members and cannot be instantiated.
     */
    private AssessPlanRepository() {
    }

    /**
     * 按条件查询评定方案
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param filters      查询条件
     * @return 评定方案
     */
    public static DynamicObject[] queryAssessPlans(String selectFields, QFilter[] filters) {
        return ASSESS_PLAN_HELPER.query(selectFields, filters);
    }
}
