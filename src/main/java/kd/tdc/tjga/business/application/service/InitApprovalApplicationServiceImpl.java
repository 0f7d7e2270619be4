/*
 * Thin implementation of the approval-record service. Saving and lookups go straight to the
 * platform helper for tjga_initapproval. The lookup by application delegates to the domain service
 * and indexes its result by application id.
 */
package kd.tdc.tjga.business.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.business.domain.resultapproval.service.IInitApprovalDomainService;

/**
 * 初始报批应用服务实现
 */
public class InitApprovalApplicationServiceImpl implements IInitApprovalApplicationService {

    private static final HRBaseServiceHelper INIT_APPROVAL_HELPER = new HRBaseServiceHelper("tjga_initapproval");

    @Override
    public void save(DynamicObject[] initApprovals) {
        SaveServiceHelper.save(initApprovals);
    }

    @Override
    public DynamicObject[] query(String selectFields, Object[] pks) {
        // Ids are matched with an "in" filter, so ids that are not found are simply absent from
        // the result.
        return INIT_APPROVAL_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", pks)});
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return INIT_APPROVAL_HELPER.query(selectFields, filters);
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return INIT_APPROVAL_HELPER.queryOne(selectFields, pk);
    }

    @Override
    public Map<Long, DynamicObject> queryByAssessApplyIds(List<Long> assessApplyIds, String selectFields) {
        // When an application has several records, only the first one returned is kept.
        // Applications with no record are absent from the map.
        return Arrays.stream(IInitApprovalDomainService.getInstance().queryByAssessApplyIds(assessApplyIds, selectFields))
                .collect(Collectors.toMap(initApproval -> initApproval.getLong("assessapply.id"),
                        initApproval -> initApproval, (a, b) -> a));
    }
}
