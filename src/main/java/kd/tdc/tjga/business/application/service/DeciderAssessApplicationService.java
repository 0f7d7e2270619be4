/*
 * Applies one decision result and one overall evaluation to the decider-assessment bills behind a
 * set of approval records. Only records still waiting for approval are considered.
 */
package kd.tdc.tjga.business.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 结果决议应用服务（实体 tjga_deciderassess）
 */
public class DeciderAssessApplicationService {

    /**
     * 报批状态：待报批
     */
    private static final String APPROVAL_STATUS_WAIT = "10";

    /**
     * 批量调整待报批人选的决议结果和综合评价
     *
     * @param initApprovalIds  报批记录id
     * @param resoluteResJudge 综合评价
     * @param resoluteRes      决议结果
     */
    public void adjustResolutionResult(List<Long> initApprovalIds, String resoluteResJudge, String resoluteRes) {
        // Records not in the waiting status are filtered out here, so their decider bills are left
        // unchanged.
        DynamicObject[] initApprovals = IInitApprovalApplicationService.getInstance().query("deciderassess",
                new QFilter[]{new QFilter("id", "in", initApprovalIds), new QFilter("approvalstatus", "=", APPROVAL_STATUS_WAIT)});
        // Records with no linked decider bill (id 0) are dropped.
        List<Long> deciderAssessIds = Arrays.stream(initApprovals).map(initApproval -> initApproval.getLong("deciderassess.id"))
                .filter(id -> id != 0L).collect(Collectors.toList());
        // An empty field list loads the full decider bills, so saving writes back complete
        // objects.
        DynamicObject[] deciderAssess = new HRBaseServiceHelper("tjga_deciderassess").query("",
                new QFilter[]{new QFilter("id", "in", deciderAssessIds)});
        for (DynamicObject decider : deciderAssess) {
            decider.set("deciderresult", resoluteRes);
            decider.set("resoluteresjudge", resoluteResJudge);
        }
        SaveServiceHelper.save(deciderAssess);
    }
}
