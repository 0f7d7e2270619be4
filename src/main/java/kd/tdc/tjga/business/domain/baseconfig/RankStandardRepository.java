package kd.tdc.tjga.business.domain.baseconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 职级标准仓储（实体 tjga_rankstandardinfo）
 */
public final class RankStandardRepository {

    private static final HRBaseServiceHelper RANK_STANDARD_HELPER = new HRBaseServiceHelper("tjga_rankstandardinfo");

    private RankStandardRepository() {
    }

    /**
     * 按id查询职级标准
     *
     * @param selectFields 查询字段，空串表示全部字段（含分录）
     * @param id           职级标准id
     * @return 职级标准，不存在时为 null
     */
    public static DynamicObject queryRankStandardById(String selectFields, long id) {
        return RANK_STANDARD_HELPER.queryOne(selectFields, id);
    }

    /**
     * 按条件查询职级标准
     *
     * @param selectFields 查询字段，空串表示全部字段（含分录）
     * @param filters      查询条件
     * @return 职级标准
     */
    public static DynamicObject[] queryRankStandards(String selectFields, QFilter[] filters) {
        return RANK_STANDARD_HELPER.query(selectFields, filters);
    }
}
