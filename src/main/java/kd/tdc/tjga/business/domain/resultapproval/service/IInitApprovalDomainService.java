package kd.tdc.tjga.business.domain.resultapproval.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 初始报批（人选报批记录）领域服务（实体 tjga_initapproval）
 */
public interface IInitApprovalDomainService {

    static IInitApprovalDomainService getInstance() {
        return new InitApprovalDomainServiceImpl();
    }

    /**
     * 查询申请单的报批记录
     *
     * @param assessApplyIds 申请单id
     * @param selectFields   查询字段，空串表示全部字段
     * @return 报批记录
     */
    DynamicObject[] queryByAssessApplyIds(List<Long> assessApplyIds, String selectFields);

    /**
     * 查询评定方案的报批记录
     *
     * @param assessPlanId 评定方案id
     * @param selectFields 查询字段，空串表示全部字段
     * @return 报批记录
     */
    DynamicObject[] queryByAssessPlanId(long assessPlanId, String selectFields);

    /**
     * 查询申请单的报批记录
     *
     * @param assessApplyId 申请单id
     * @param selectFields  查询字段，空串表示全部字段
     * @return 报批记录，不存在时为 null
     */
    DynamicObject queryByAssessApplyId(long assessApplyId, String selectFields);
}
