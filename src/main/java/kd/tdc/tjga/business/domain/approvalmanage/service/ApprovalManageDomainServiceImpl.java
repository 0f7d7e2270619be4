/*
 * Reads result approval bills through one static helper bound to tjga_resultapproval, either as
 * several bills matched with an "in" filter on a list of ids or as a single bill by id.
 */
package kd.tdc.tjga.business.domain.approvalmanage.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 审批管理领域服务实现
 */
public class ApprovalManageDomainServiceImpl implements IApprovalManageDomainService {

    private static final HRBaseServiceHelper RESULT_APPROVAL_HELPER = new HRBaseServiceHelper("tjga_resultapproval");

    @Override
    public DynamicObject[] queryApprovalManageByIds(String selectFields, List<Long> ids) {
        return RESULT_APPROVAL_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    @Override
    public DynamicObject queryApprovalManageById(String selectFields, Object id) {
        return RESULT_APPROVAL_HELPER.queryOne(selectFields, id);
    }
}
