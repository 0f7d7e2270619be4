package kd.tdc.tjga.business.domain.approvalmanage.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审批管理（结果审批单）领域服务（实体 tjga_resultapproval）
 */
public interface IApprovalManageDomainService {

    static IApprovalManageDomainService getInstance() {
        return new ApprovalManageDomainServiceImpl();
    }

    /**
     * 按id集合查询结果审批单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param ids          结果审批单id
     * @return 结果审批单
     */
    DynamicObject[] queryApprovalManageByIds(String selectFields, List<Long> ids);

    /**
     * 按id查询结果审批单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param id           结果审批单id
     * @return 结果审批单，不存在时为 null
     */
    DynamicObject queryApprovalManageById(String selectFields, Object id);
}
