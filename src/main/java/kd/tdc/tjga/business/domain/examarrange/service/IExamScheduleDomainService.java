package kd.tdc.tjga.business.domain.examarrange.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评审安排领域服务（实体 tjga_examschedule）
 */
public interface IExamScheduleDomainService {

    static IExamScheduleDomainService getInstance() {
        return new ExamScheduleDomainServiceImpl();
    }

    /**
     * 查询申请单的评审安排单
     *
     * @param assessApplyId 申请单id
     * @param selectFields  查询字段，空串表示全部字段
     * @return 评审安排单，不存在时为 null
     */
    DynamicObject queryByAssessApplyId(long assessApplyId, String selectFields);
}
