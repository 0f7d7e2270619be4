/*
 * Forwards review-form lookups by id to the review form repository, with the arguments and result
 * unchanged.
 */
package kd.tdc.tjga.business.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.domain.baseconfig.ReviewFormRepository;

/**
 * 评审表单领域服务实现
 */
public class ReviewFormDomainServiceImpl implements IReviewFormDomainService {

    @Override
    public DynamicObject queryReviewFormById(String selectFields, long id) {
        return ReviewFormRepository.queryReviewFormById(selectFields, id);
    }
}
