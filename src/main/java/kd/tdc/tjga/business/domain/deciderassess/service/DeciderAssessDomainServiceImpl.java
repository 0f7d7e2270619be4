/*
 * Finds the decider assessment for one application by filtering on assessapply. The repository
 * returns the first match, or null.
 */
package kd.tdc.tjga.business.domain.deciderassess.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.domain.deciderassess.DeciderAssessRepository;

/**
 * 决议评估领域服务实现
 */
public class DeciderAssessDomainServiceImpl implements IDeciderAssessDomainService {

    @Override
    public DynamicObject queryByAssessApplyId(long assessApplyId, String selectFields) {
        return DeciderAssessRepository.queryOne(selectFields, new QFilter[]{new QFilter("assessapply", "=", assessApplyId)});
    }
}
