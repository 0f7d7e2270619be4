/*
 * Looks up one review form record by id through a single helper bound to entity tjga_reviewform,
 * passing the arguments through unchanged.
 */
package kd.tdc.tjga.business.domain.baseconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审表单仓储（实体 tjga_reviewform）
 */
public final class ReviewFormRepository {

    private static final HRBaseServiceHelper REVIEW_FORM_HELPER = new HRBaseServiceHelper("tjga_reviewform");

    /**
     * Not instantiable; use the static method.
     */
    private ReviewFormRepository() {
    }

    /**
     * 按id查询评审表单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param id           评审表单id
     * @return 评审表单，不存在时为 null
     */
    public static DynamicObject queryReviewFormById(String selectFields, long id) {
        return REVIEW_FORM_HELPER.queryOne(selectFields, id);
    }
}
