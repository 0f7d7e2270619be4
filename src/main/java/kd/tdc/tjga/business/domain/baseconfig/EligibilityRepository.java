/*
 * Looks up one eligibility record by id through a single helper bound to entity tjga_eligibility;
 * the field list and id pass through unchanged.
 */
package kd.tdc.tjga.business.domain.baseconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任职资格仓储（实体 tjga_eligibility）
 */
public final class EligibilityRepository {

    private static final HRBaseServiceHelper ELIGIBILITY_HELPER = new HRBaseServiceHelper("tjga_eligibility");

    /**
     * Not instantiable; callers use the static method only.
     */
    private EligibilityRepository() {
    }

    /**
     * 按id查询任职资格
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param id           任职资格id
     * @return 任职资格，不存在时为 null
     */
    public static DynamicObject queryEligibilityById(String selectFields, long id) {
        return ELIGIBILITY_HELPER.queryOne(selectFields, id);
    }
}
