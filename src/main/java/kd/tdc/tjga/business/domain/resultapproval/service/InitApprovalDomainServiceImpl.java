/*
 * Reads initial approval records of entity tjga_initapproval by application ids or by assessment
 * plan id. The single-application lookup reuses the list query with a one-element list and keeps
 * the first row.
 */
package kd.tdc.tjga.business.domain.resultapproval.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始报批领域服务实现
 */
public class InitApprovalDomainServiceImpl implements IInitApprovalDomainService {

    private static final HRBaseServiceHelper INIT_APPROVAL_HELPER = new HRBaseServiceHelper("tjga_initapproval");

    @Override
    public DynamicObject[] queryByAssessApplyIds(List<Long> assessApplyIds, String selectFields) {
        return INIT_APPROVAL_HELPER.query(selectFields, new QFilter[]{new QFilter("assessapply", "in", assessApplyIds)});
    }

    @Override
    public DynamicObject[] queryByAssessPlanId(long assessPlanId, String selectFields) {
        return INIT_APPROVAL_HELPER.query(selectFields, new QFilter[]{new QFilter("assessplan", "=", assessPlanId)});
    }

    @Override
    public DynamicObject queryByAssessApplyId(long assessApplyId, String selectFields) {
        DynamicObject[] initApprovals = queryByAssessApplyIds(Collections.singletonList(assessApplyId), selectFields);
        // If an application has several approval records, only the first one returned is given
        // back; when there are none, the result is null.
        return initApprovals.length == 0 ? null : initApprovals[0];
    }
}
