package kd.tdc.tjga.business.domain.deciderassess.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 决议评估领域服务（实体 tjga_deciderassess）
 */
public interface IDeciderAssessDomainService {

    static IDeciderAssessDomainService getInstance() {
        return new DeciderAssessDomainServiceImpl();
    }

    /**
     * 查询申请单的决议评估
     *
     * @param assessApplyId 申请单id
     * @param selectFields  查询字段，空串表示全部字段
     * @return 决议评估，不存在时为 null
     */
    DynamicObject queryByAssessApplyId(long assessApplyId, String selectFields);
}
