/*
 * Looks up one review mode record by id through a single helper bound to entity tjga_reviewmode.
 */
package kd.tdc.tjga.business.domain.baseconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审方式仓储（实体 tjga_reviewmode）
 */
public final class ReviewModeRepository {

    private static final HRBaseServiceHelper REVIEW_MODE_HELPER = new HRBaseServiceHelper("tjga_reviewmode");

    private ReviewModeRepository() {
    }

    /**
     * 按id查询评审方式
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param id           评审方式id
     * @return 评审方式，不存在时为 null
     */
    public static DynamicObject queryReviewModeById(String selectFields, Long id) {
        // The id is a boxed Long here and is handed to the helper as given.
        return REVIEW_MODE_HELPER.queryOne(selectFields, id);
    }
}
