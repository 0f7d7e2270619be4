package kd.tdc.tjga.business.domain.rankapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 职级评定申请仓储（实体 tjga_empapply，与申请单同一张单据，查询由申请单仓储完成）
 */
public final class JobRankApplyRepository {

    private JobRankApplyRepository() {
    }

    /**
     * 按条件查询职级评定申请
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param filters      查询条件
     * @return 职级评定申请
     */
    public static DynamicObject[] queryJobRankApply(String selectFields, QFilter[] filters) {
        return ApplyBillRepository.queryApplyBillByFilters(selectFields, filters);
    }
}
