/*
 * Terminates a batch of rank applications together with the open work that hangs off them, inside
 * one transaction. batchTermination closes the application bills first, abandoning their workflow
 * instances, and then moves pending examine-assess rows to terminated and retracts their
 * reviewers' messages. It next flips the waiting rows of three linked entities through the shared
 * updateStatus helper. Last, it terminates exam arrangements that are neither completed nor
 * already terminated. Each step finds its rows through the assessapply reference to the given ids
 * and saves them itself, and any exception marks the transaction for rollback and is rethrown to
 * the caller.
 */
package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tjga.business.domain.baseconfig.MsgMaintainRepository;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.examassess.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;

/**
 * 职级申报应用服务实现
 */
public class JobRankApplyApplicationServiceImpl implements IJobRankApplyApplicationService {

    /**
     * 报批状态、复核状态：待报批 / 待复核
     */
    private static final String STATUS_WAIT = "10";

    /**
     * 报批状态、复核状态：已终止
     */
    private static final String STATUS_TERMINATED = "30";

    @Override
    public void batchTermination(List<Long> applyIds, String reason) {
        // The handle is closed by try-with-resources on both the normal and the exception path,
        // after the rollback mark has been set.
        try (TXHandle txHandle = TX.required()) {
            try {
                terminateApplies(applyIds, reason);
                terminateExamineAssess(applyIds);
                // Only rows still in the waiting state move, so finished rows keep their result.
                // For example, an approvalstatus of "10" becomes "30", and any other value is left
                // alone.
                updateStatus(new HRBaseServiceHelper("tjga_deciderassess"), applyIds, "examinestatus",
                        DeciderStatusEnum.WAIT_EXAM.getValue(), DeciderStatusEnum.ALREADY_TERMINATE.getValue());
                updateStatus(new HRBaseServiceHelper("tjga_initapproval"), applyIds, "approvalstatus", STATUS_WAIT,
                        STATUS_TERMINATED);
                updateStatus(new HRBaseServiceHelper("tjga_datareview"), applyIds, "recheckstatus", STATUS_WAIT,
                        STATUS_TERMINATED);
                // Completed and already terminated arrangements are excluded so that their final
                // state is not overwritten.
                DynamicObject[] arranges = ExamArrangeRepository.queryExamArranges("", new QFilter[]{
                        new QFilter("assessapply", "in", applyIds), new QFilter("examinestatus", "not in",
                        Arrays.asList(ExamArrangeStatusEnum.COMPLETED.getStatus(), ExamArrangeStatusEnum.TERMINATED.getStatus()))});
                for (DynamicObject arrange : arranges) {
                    arrange.set("examinestatus", ExamArrangeStatusEnum.TERMINATED.getStatus());
                }
                SaveServiceHelper.save(arranges);
            } catch (Exception exception) {
                // Marking rollback before rethrowing means a failure in a late step, such as the
                // arrangement save, also discards the application and assessment saves made
                // earlier in this transaction.
                txHandle.markRollback();
                throw exception;
            }
        }
    }

    /**
     * 申请单改为已终止，记录终止原因、时间、终止人，终止其审批流程和待评议的评审行
     */
    private static void terminateApplies(List<Long> applyIds, String reason) {
        DynamicObject[] applies = ApplyBillRepository.queryApplyBillByIds("", applyIds);
        // One timestamp and one user id are shared by every apply in the batch, so all of them
        // record the same termination moment and operator.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject apply : applies) {
            String instanceId = apply.getString("instanceid");
            // Only applies with a non-empty workflow instance id have a process to abandon. The id
            // is stored as text and parsed with Long.valueOf, so a non-numeric value throws
            // NumberFormatException and rolls back the whole batch.
            if (HRStringUtils.isNotEmpty(instanceId)) {
                WorkflowServiceHelper.abandon(Long.valueOf(instanceId));
            }
            apply.set("assessstatus", AssessStatusEnum.BREAKUP.getValue());
            apply.set("terreason", reason);
            apply.set("terminatetime", now);
            apply.set("terminaterid", userId);
            // Only review rows still waiting for evaluation are terminated; rows that were already
            // evaluated keep their status.
            apply.getDynamicObjectCollection("reviewevaluateentry").stream()
                    .filter(row -> ExamStatusEnum.WAIT_EXAM.getValue().equals(row.getString("examstatus")))
                    .forEach(row -> row.set("examstatus", ExamStatusEnum.ALREADY_TERMINATE.getValue()));
        }
        // All applies are saved in one call after the loop has changed them.
        ApplyBillRepository.save(Arrays.asList(applies));
    }

    /**
     * 待评议的评审评议改为已终止，并撤回评委的待办
     */
    private static void terminateExamineAssess(List<Long> applyIds) {
        // Only assessments still waiting to be examined are selected, so completed reviews are
        // untouched.
        DynamicObject[] examineAssess = ExamineAssessRepository.queryExamineAssess("", new QFilter[]{
                new QFilter("assessapply", "in", applyIds),
                new QFilter("examinestatus", "=", ExamStatusEnum.WAIT_EXAM.getValue())});
        List<DynamicObject> retractedMsgs = new ArrayList<>(examineAssess.length);
        for (DynamicObject assess : examineAssess) {
            assess.set("examinestatus", ExamStatusEnum.ALREADY_TERMINATE.getValue());
            // The message record is looked up per assessment. Only assessments that have one get a
            // retraction, and only those records are collected for saving.
            DynamicObject msg = MsgMaintainRepository.queryMsg("tjga_examineassess", assess.getLong("id"));
            if (msg != null) {
                MessageCenterServiceHelper.retractMessage(msg.getLong("msgid"));
                msg.set("status", "20");
                retractedMsgs.add(msg);
            }
        }
        SaveServiceHelper.save(examineAssess);
        // Message records are saved after the assessments, and only the ones that were actually
        // retracted.
        MsgMaintainRepository.save(retractedMsgs.toArray(new DynamicObject[0]));
    }

    /**
     * This is a generic conditional status change. It loads the helper's rows that are linked to
     * any of the ids and have statusField equal to fromStatus, sets them to toStatus, and saves
     * them, so rows in any other state are not touched.
     */
    private static void updateStatus(HRBaseServiceHelper helper, List<Long> applyIds, String statusField,
                                     String fromStatus, String toStatus) {
        DynamicObject[] rows = helper.query("", new QFilter[]{new QFilter("assessapply", "in", applyIds),
                new QFilter(statusField, "=", fromStatus)});
        for (DynamicObject row : rows) {
            row.set(statusField, toStatus);
        }
        SaveServiceHelper.save(rows);
    }
}
