package kd.tdc.tjga.business.domain.deciderassess;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 决议评估仓储（实体 tjga_deciderassess）
 */
public final class DeciderAssessRepository {

    private static final HRBaseServiceHelper DECIDER_ASSESS_HELPER = new HRBaseServiceHelper("tjga_deciderassess");

    private DeciderAssessRepository() {
    }

    /**
     * 按条件查询第一条决议评估
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param filters      查询条件
     * @return 决议评估，不存在时为 null
     */
    public static DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] deciderAssess = DECIDER_ASSESS_HELPER.query(selectFields, filters);
        return deciderAssess.length == 0 ? null : deciderAssess[0];
    }

    /**
     * 按id查询决议评估
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param pkId         决议评估id
     * @return 决议评估，不存在时为 null
     */
    public static DynamicObject queryOneById(String selectFields, Object pkId) {
        return DECIDER_ASSESS_HELPER.queryOne(selectFields, pkId);
    }
}
