package kd.tdc.tjga.business.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评审表单领域服务（实体 tjga_reviewform）
 */
public interface IReviewFormDomainService {

    static IReviewFormDomainService getInstance() {
        return new ReviewFormDomainServiceImpl();
    }

    /**
     * 按id查询评审表单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param id           评审表单id
     * @return 评审表单，不存在时为 null
     */
    DynamicObject queryReviewFormById(String selectFields, long id);
}
