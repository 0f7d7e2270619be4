/*
 * Delegates to the exam arrangement repository to find the arrangement for one application id; the
 * long argument is boxed to Long on the way.
 */
package kd.tdc.tjga.business.domain.examarrange.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;

/**
 * 评审安排领域服务实现
 */
public class ExamScheduleDomainServiceImpl implements IExamScheduleDomainService {

    @Override
    public DynamicObject queryByAssessApplyId(long assessApplyId, String selectFields) {
        return ExamArrangeRepository.queryExamArrangeByAssessApplyId(assessApplyId, selectFields);
    }
}
