/*
 * Runs the list of job-assessment result application bills and carries its terminate, notify,
 * modify-result and view-flowchart operations. Before an operation runs, beforeDoOperation filters
 * the selected rows and stores the eligible ids in the page cache as a bracketed list string under
 * "applyPassIds", "applyNotificationIds" or "applyRetIds". afterDoOperation and closedCallBack
 * later parse those strings back into ids and act on the bills. Notification sends one message per
 * handler for each assessment plan and one per employee, then saves the notified flag. The list is
 * also sorted by order time, loses the save item in the plan-status filter, and gets preset
 * filters when opened with a fromWorktop parameter.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.formservice.ModifiationFormService;
import kd.tdc.tjga.business.application.formservice.NodifiationFormService;
import kd.tdc.tjga.business.application.formservice.TerminateFlowFormService;
import kd.tdc.tjga.business.application.service.IInitApprovalApplicationService;
import kd.tdc.tjga.business.application.service.IJobRankApplyApplicationService;
import kd.tdc.tjga.business.application.service.SendMessageService;
import kd.tdc.tjga.business.application.service.TJGARecordService;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.business.domain.rankapply.service.IJobRankApplyDomainService;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.ReSendEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 职务评定-评定结果listplugin
 *
 */
public final class JobAssessCerApplyList extends HRCoreBaseList implements JobAssessApplyConstants {

    /**
     * Action id matched in closedCallBack; when its dialog confirms, the ids cached under
     * "applyPassIds" are checked again and terminated.
     */
    private static final String BATCH_TERMINATION = "batchTermination";

    /**
     * 批量修改操作标识
     */
    private static final String BATCHMODIFICATION = "batchModification";

    /**
     * 批量发起通知操作标识
     */
    private static final String BATCHNOTIFICATION = "batchNotification";

    /**
     * 单个修改结果
     */
    private static final String MODIFICATION = "modification";

    /**
     * 发起通知
     */
    private static final String NOTIFICATION = "notification";

    /**
     * 终止任务
     */
    private static final String TERMINATE_LIST = "terminate_list";

    /**
     * 查看流程图
     */
    private static final String VIEW_CHART = "viewchart";

    /**
     * @param evt 设置过滤条件事件
     */
    @Override
    public void setFilter(final SetFilterEvent evt) {
        // The sort is set after the base filter has run, so the list always shows the latest
        // ordertime first.
        super.setFilter(evt);
        evt.setOrderBy("ordertime desc");
    }

    /**
     * Reacts after the framework has run the operation. The notify and modify branches act only
     * when the operation succeeded; viewchart always opens the chart.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        if (VIEW_CHART.equals(operateKey)) {
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // beforeDoOperation cancels viewchart unless exactly one row is selected, so get(0)
            // here is the row the user picked.
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), selectedRows.get(0).getPrimaryKeyValue());
        } else if (NOTIFICATION.equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Defaults to RESEND. A non-null "reason" variable on the operation option replaces
            // it. sendMessage calls are skipped for bills already notified only when the value
            // equals NORESEND.
            String isReSend = ReSendEnum.RESEND.getValue();
            final OperateOption option = ((FormOperate) args.getSource()).getOption();
            final boolean existsReason = option.containsVariable("reason");
            if (existsReason && null != option.getVariableValue("reason")) {
                isReSend = option.getVariableValue("reason");
            }
            this.sendNotification(isReSend);
        } else if (MODIFICATION.equals(operateKey) && args.getOperationResult().isSuccess()) {
            // For modification, the option's "reason" variable holds the new assessment result,
            // and it is written onto every cached bill below.
            final String newAssessResult = ((FormOperate) args.getSource()).getOption().getVariableValue("reason");
            // 读取缓存的主键ID，并将评定结果更新至数据库
            final Object applyRetIds = this.getView().getPageCache().get("applyRetIds");
            // The cache holds a List.toString value. For example, "[101, 205]" is stripped to
            // "101, 205", split on commas and trimmed to [101, 205]. A missing key or "[]" gives
            // an empty list, so nothing is queried or updated.
            final List<Long> pkIds;
            if (null == applyRetIds) {
                pkIds = new ArrayList<>(1);
            } else {
                final String idStripStr = StringUtils.strip(String.valueOf(applyRetIds), "[]");
                if (StringUtils.isEmpty(idStripStr)) {
                    pkIds = new ArrayList<>(1);
                } else {
                    pkIds = Arrays.stream(idStripStr.split(",")).map(str -> Long.parseLong(str.trim()))
                            .collect(Collectors.toList());
                }
            }
            final HRBaseServiceHelper cerApplyHelper = new HRBaseServiceHelper("tjga_cerapply");
            // Only the assessresult field is loaded. The update runs only when at least one cached
            // bill was found.
            final DynamicObject[] assessApplyDbS = ApplyBillRepository.queryApplyBillByIds("assessresult", pkIds);
            for (final DynamicObject assessApplyDb : assessApplyDbS) {
                assessApplyDb.set("assessresult", newAssessResult);
            }
            if (assessApplyDbS.length > 0) {
                cerApplyHelper.update(assessApplyDbS);
            }
            // 刷新列表
            this.getView().invokeOperation("refresh");
            // 同步评定结果记录
            final TJGARecordService tjgaRecordService =
                    ServiceFactory.getService(TJGARecordService.class);
            // Passes the record service the ids of the bills whose result was just written, so the
            // result records follow the updated bills.
            tjgaRecordService.sync(
                    Arrays.stream(assessApplyDbS).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功。", "JobAssessCerApplyList_1", "tdc-tjga-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Each branch caches the eligible ids before it calls the form service validator. The later
     * afterDoOperation and closedCallBack handlers read only the cached ids, not the current
     * selection.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Fresh form service instances are created on every call; no service state carries over
        // between operations.
        final ModifiationFormService modifiationFormService = new ModifiationFormService();
        final NodifiationFormService nodifiationFormService = new NodifiationFormService();
        final TerminateFlowFormService terminateFlowFormService = new TerminateFlowFormService();
        final FormOperate source = (FormOperate) args.getSource();
        final String operateKey = source.getOperateKey();
        if (TERMINATE_LIST.equals(operateKey)) {
            this.putCachePassIds();
            terminateFlowFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        } else if (NOTIFICATION.equals(operateKey)) {
            this.putCacheNotificationIds();
            nodifiationFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        } else if (MODIFICATION.equals(operateKey)) {
            this.putCacheRetIds();
            modifiationFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        } else if (VIEW_CHART.equals(operateKey)) {
            final ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // The flowchart needs exactly one row. With any other count, a tip shows the count and
            // the operation is cancelled.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(JobAssessCerApplyList.buildSelectOneRowTip(selectedRows.size()));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("exportlistbyselectfields", operateKey)) {
            // 导出
        }
    }

    /**
     * @desc 生成查看流程图提示
     */
    private static String buildSelectOneRowTip(final int countNumber) {
        // Fills the count into a localized template with Locale.ROOT. For example, 3 selected rows
        // gives "请选择一行数据，您当前选择了[3]行。".
        return String.format(Locale.ROOT,
                ResManager.loadKDString("请选择一行数据，您当前选择了[%1$s]行。", "JobAssessCerApplyList_0", "tdc-tjga-formplugin"),
                countNumber);
    }

    /**
     * @desc 缓存修改结果主键ID
     */
    private void putCacheRetIds() {
        // 获取当前提交数据的主键ID(selectedRows)
        final List<Long> pkIds = this.getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        // 生成过滤条件
        final QFilter idFilter = new QFilter("id", "in", pkIds);
        // 生效时间
        final QFilter effectTimeFilter =
                new QFilter("assessplan.effecttime", ">", HRDateTimeUtils.truncateDate(new Date()));
        // The or is attached to the effective-time filter itself, so "later than today" or "no
        // effective time" forms one condition. Because the comparison with today's midnight is
        // strict, a plan effective at today's midnight is excluded.
        effectTimeFilter.or(new QFilter("assessplan.effecttime", "is null", null));
        // 是否已有评定结果
        final QFilter assessResultFilter = new QFilter("assessresult", "!=", " ");
        // The id, effective-time and result filters combine. Only selected bills whose plan is not
        // yet effective and whose assessresult differs from a single space are kept.
        final DynamicObject[] jobAssessDynS = ApplyBillRepository.queryApplyBillByFilters("id",
                new QFilter[] {idFilter, effectTimeFilter, assessResultFilter});
        final List<Long> ids = Arrays.stream(jobAssessDynS).map(apply -> apply.getLong("id"))
                .collect(Collectors.toList());
        // Stored as List.toString, for example "[101, 205]", or "[]" when nothing qualifies.
        // afterDoOperation parses it after a successful modification.
        this.getView().getPageCache().put("applyRetIds", ids.toString());
    }

    /**
     * @desc 缓存发起通知人选ID
     */
    private void putCacheNotificationIds() {
        // 获取当前提交数据的主键ID(selectedRows)
        final List<Long> pkIds = this.getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        // 生成过滤条件
        final QFilter idFilter = new QFilter("id", "in", pkIds);
        // Same id and result filters as for modification, but with no effective-time condition.
        final QFilter assessResultFilter = new QFilter("assessresult", "!=", " ");
        final DynamicObject[] jobAssessDynS =
                ApplyBillRepository.queryApplyBillByFilters("id", new QFilter[] {idFilter, assessResultFilter});
        final List<Long> ids = Arrays.stream(jobAssessDynS).map(apply -> apply.getLong("id"))
                .collect(Collectors.toList());
        // sendNotification reads this key back after a successful notification operation.
        this.getView().getPageCache().put("applyNotificationIds", ids.toString());
    }

    /**
     * @desc 缓存可终止的人选ID
     */
    private void putCachePassIds() {
        // 获取当前提交数据的主键ID(selectedRows)
        final List<Long> pkIds = this.getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        // Loads only the status and node of the selected bills. The approval map below gives their
        // approval status by bill id.
        final DynamicObject[] jobAssessDynS = IJobRankApplyDomainService.getInstance()
                .queryJobRankApplyByIds(String.join(",", "assessstatus", "assessnode"), pkIds);
        // 查询人选的审批状态
        final Map<Long, DynamicObject> initApprovalMap = IInitApprovalApplicationService.getInstance()
                .queryByAssessApplyIds(pkIds, String.join(",", "assessapply.id", "approvalstatus"));
        // A bill qualifies when its status is PROCESSING or WAITAPPLY and either its node is not
        // RESULT_APPROVAL, or the node is RESULT_APPROVAL and its approval status is not "20". A
        // bill with no approval record maps to null and so qualifies. For example, PROCESSING in
        // RESULT_APPROVAL with "20" is excluded.
        final List<Long> ids = Arrays.stream(jobAssessDynS).filter(apply ->
        // 评定状态为待申报/流程中，且阶段不是结果审批时可以终止
                (apply.getString("assessstatus").equals(AssessStatusEnum.PROCESSING.getValue())
                        || HRStringUtils.equals(apply.getString("assessstatus"),
                                AssessStatusEnum.WAITAPPLY.getValue()))
                        && !AssessNodeEnum.RESULT_APPROVAL.getValue().equals(apply.getString("assessnode"))
                        || (apply.getString("assessstatus").equals(AssessStatusEnum.PROCESSING.getValue())
                                || HRStringUtils.equals(apply.getString("assessstatus"),
                                        AssessStatusEnum.WAITAPPLY.getValue()))
                                && AssessNodeEnum.RESULT_APPROVAL.getValue().equals(apply.getString("assessnode"))
                                // 阶段为结果审批时，只要不在审批中，即审批状态不为20都可以终止
                                && !"20".equals(
                                        Optional.ofNullable(initApprovalMap.get(apply.getLong("id")))
                                                .map(dy -> dy.getString("approvalstatus")).orElse(null)))
                .map(apply -> apply.getLong("id")).collect(Collectors.toList());
        // closedCallBack reads this key when the BATCH_TERMINATION dialog returns confirmed.
        this.getView().getPageCache().put("applyPassIds", ids.toString());
    }

    /**
     * @desc 再次校验是否能终止任务，返回不可终止的数据
     */
    private List<DynamicObject> checkAgain(final DynamicObject[] assessApplyArrays) {
        // Re-reads the approval status at confirm time, so bills whose state changed after caching
        // are still caught.
        final List<Long> pkIds = Arrays.stream(assessApplyArrays).map(apply -> apply.getLong("id"))
                .collect(Collectors.toList());
        final Map<Long, DynamicObject> initApprovalMap = IInitApprovalApplicationService.getInstance()
                .queryByAssessApplyIds(pkIds, String.join(",", "assessapply.id", "approvalstatus"));
        // Returns the failures, the complement of the putCachePassIds rule. These are bills whose
        // status is neither PROCESSING nor WAITAPPLY, and bills in RESULT_APPROVAL whose approval
        // status is "20".
        return Arrays.stream(assessApplyArrays).filter(dyn ->
        // 评定状态不是待申报/流程中的不可终止
        !(AssessStatusEnum.PROCESSING.getValue().equals(dyn.getString("assessstatus"))
                || AssessStatusEnum.WAITAPPLY.getValue().equals(dyn.getString("assessstatus")))
                // 处于结果审批阶段且审批中的不可终止
                || AssessNodeEnum.RESULT_APPROVAL.getValue().equals(dyn.getString("assessnode"))
                        && "20".equals(
                                Optional.ofNullable(initApprovalMap.get(dyn.getLong("id")))
                                        .map(dy -> dy.getString("approvalstatus")).orElse(null)))
                .collect(Collectors.toList());
    }

    /**
     * @desc 部分人达到终止条件
     */
    private void partPass(final int allSize, final List<DynamicObject> noPassDyn) {
        // msg is set only inside the branches and is not reset per bill. A bill matching neither
        // branch is listed with the previous bill's message, or with an empty one if it comes
        // first.
        String msg = "";
        final StringBuilder subtitle = new StringBuilder();
        final List<Long> pkIds = noPassDyn.stream().map(apply -> apply.getLong("id")).collect(Collectors.toList());
        // Approval statuses are queried again for the failed bills only, to choose each bill's
        // message.
        final Map<Long, DynamicObject> initApprovalMap = IInitApprovalApplicationService.getInstance()
                .queryByAssessApplyIds(pkIds, String.join(",", "assessapply.id", "approvalstatus"));
        for (final DynamicObject dyn : noPassDyn) {
            final long applyId = dyn.getLong("id");
            final String approvalStatus = Optional.ofNullable(initApprovalMap.get(applyId))
                    .map(dy -> dy.getString("approvalstatus")).orElse(null);
            // PROCESSING and WAITAPPLY both pass this first test, so a failed bill of either
            // status in result approval gets the approval message.
            if (!(AssessStatusEnum.PROCESSING.getValue().equals(dyn.getString("assessstatus"))
                    || AssessStatusEnum.WAITAPPLY.getValue().equals(dyn.getString("assessstatus")))) {
                // 评定状态不满足终止条件
                msg = ResManager.loadKDString("仅可终止评定状态为“待申报/流程中”的数据。", "JobAssessCerApplyList_6",
                        "tdc-tjga-formplugin");
            } else if (AssessNodeEnum.RESULT_APPROVAL.getValue().equals(dyn.getString("assessnode")) && "20".equals(approvalStatus)) {
                msg = String.format(Locale.ROOT,
                        ResManager.loadKDString("“%1$s”已在审批中，不可终止。", "JobAssessCerApplyList_7", "tdc-tjga-formplugin"),
                        dyn.getString("billno"));
            }
            // Each failed bill adds one line of the form "billno：message" to the confirm dialog's
            // detail text.
            subtitle.append(dyn.getString("billno")).append('：').append(msg).append(System.lineSeparator());
        }
        // Reports counts from the cached total. For example, 5 cached ids with 2 failures gives
        // "共5条数据，操作成功3条，失败2条。". OK closes the dialog with the TERMINATE_LIST callback id.
        this.getView().showConfirm(
                ResManager.loadKDString("共{0}条数据，操作成功{1}条，失败{2}条。", "JobAssessCerApplyList_5", "tdc-tjga-formplugin",
                        allSize, allSize - noPassDyn.size(), noPassDyn.size()),
                subtitle.toString(), MessageBoxOptions.OK, ConfirmTypes.Default,
                new ConfirmCallBackListener(JobAssessCerApplyList.TERMINATE_LIST, this));
    }

    /**
     * @desc 全部通过
     */
    private void allPass() {
        // 全部成功
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("操作成功。", "JobAssessCerApplyList_1", "tdc-tjga-formplugin"));
    }

    /**
     * Handles the dialogs opened for termination, modification and notification. Each returns a
     * map whose boolean "iscofirm" gates the follow-up work. A null or empty map returns without
     * doing anything.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent callBackEvt) {
        super.closedCallBack(callBackEvt);
        final ModifiationFormService modifiationFormService = new ModifiationFormService();
        final NodifiationFormService nodifiationFormService = new NodifiationFormService();
        final String actionId = callBackEvt.getActionId();
        if (BATCH_TERMINATION.equals(actionId)) {
            final Map<String, Object> returnDataMap = (Map<String, Object>) callBackEvt.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }
            if ((boolean) returnDataMap.get("iscofirm")) {
                // 确认后继续操作
                final String details = returnDataMap.get("details").toString();
                // Parses the ids cached by putCachePassIds, for example "[11, 12]" into [11, 12].
                final List<Long> pkIds = Arrays
                        .stream(StringUtils.strip(String.valueOf(this.getView().getPageCache().get("applyPassIds")),
                                "[]").split(","))
                        .map(str -> Long.parseLong(str.trim())).collect(Collectors.toList());
                // Loads the fields the recheck and the failure messages need, including billno and
                // assessnode.
                final DynamicObject[] dynamicObjects = ApplyBillRepository.queryApplyBillByIds(
                        "instanceid,assessstatus,billno,terreason,terminatetime,terminaterid,assessnode,assessresult,reviewevaluateentry,reviewevaluateentry.examstatus",
                        pkIds);
                // Rechecks on the freshly loaded bills, because their status or approval may have
                // changed after the ids were cached.
                final List<DynamicObject> noPassDyn = this.checkAgain(dynamicObjects);
                // Keeps the cached ids in their order, minus the failures. For example, cached
                // [11, 12, 13] with 12 failing gives [11, 13].
                final List<Long> passIds = pkIds.stream().filter(
                        id -> noPassDyn.stream().map(dyn -> dyn.getLong("id")).noneMatch(id::equals))
                        .collect(Collectors.toList());

                // Termination runs only for bills that passed, with the details text returned by
                // the dialog.
                if (!passIds.isEmpty()) {
                    // 批量终止操作
                    IJobRankApplyApplicationService.getInstance().batchTermination(passIds, details);
                }

                // With no failures a plain success notice shows. Otherwise a confirm lists each
                // failed bill against the total cached count.
                if (noPassDyn.isEmpty()) {
                    // 提示全部成功
                    this.allPass();
                } else {
                    // 提示部分成功
                    this.partPass(pkIds.size(), noPassDyn);
                }

                // Refreshes so the terminated bills show their new status.
                this.getView().invokeOperation("refresh");
            }
        } else if (BATCHMODIFICATION.equals(actionId)) {
            // Modification is handed to the form service with the MODIFICATION key once the dialog
            // is confirmed.
            final Map<String, Object> returnDataMap = (Map<String, Object>) callBackEvt.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }
            if ((boolean) returnDataMap.get("iscofirm")) {
                // 确认后继续操作
                modifiationFormService.doOperationClosedCallBack(returnDataMap, JobAssessCerApplyList.MODIFICATION, this);
            }
        } else if (BATCHNOTIFICATION.equals(actionId) || JobAssessCerApplyList.NOTIFICATION.equals(actionId)) {
            // Batch and single notification share one path, both passing the NOTIFICATION key to
            // the form service.
            final Map<String, Object> returnDataMap = (Map<String, Object>) callBackEvt.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }
            if ((boolean) returnDataMap.get("iscofirm")) {
                // 确认后继续操作
                nodifiationFormService.doOperationClosedCallBack(returnDataMap, JobAssessCerApplyList.NOTIFICATION, this);
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(final ListColumnCompareTypesSetEvent args) {
        // The base handler runs first; only the plan-status column is changed here.
        super.listColumnCompareTypesSet(args);
        // 删除列表字段，已保存的过滤
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            // Removes the first combo item equal to the SAVE status from the event's own list, so
            // saved plans cannot be chosen in that filter.
            final List<ValueMapItem> comboItems = args.getComboItems();
            comboItems.stream()
                    .filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(),
                            comboItem.getValue()))
                    .findFirst().ifPresent(comboItems::remove);
        }
    }

    /**
     * @param isReSend 重新发送
     * @desc 发起通知
     */
    private void sendNotification(final String isReSend) {
        // Parses the ids cached by putCacheNotificationIds. Blank pieces are dropped, so "[]"
        // yields an empty list and the method returns early.
        final List<Long> pkIds = Arrays
                .stream(StringUtils
                        .strip(String.valueOf(this.getView().getPageCache().get("applyNotificationIds")), "[]")
                        .split(","))
                .filter(str -> !str.trim().isEmpty())
                .map(str -> Long.parseLong(str.trim())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        // Loads the fields both senders need: the employee user, the handler, the plan and the
        // notified flag.
        final DynamicObject[] assessApplyDbS = ApplyBillRepository.queryApplyBillByIds(
                "id,secuser.id,promoentry.prohandlersys.id,assessplan.id,isnotification", pkIds);
        // 发送通知给接办人
        this.sendMsgToHandler(isReSend, assessApplyDbS);
        // 发送提示给员工
        this.sendMsgToApplier(isReSend, assessApplyDbS);
        this.getView().invokeOperation("refresh");
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("操作成功。", "JobAssessCerApplyList_1", "tdc-tjga-formplugin"));
    }

    /**
     * @param assessApplyDbS 人选职务申请单
     * @param isReSend 重新发送
     * @desc 发送给直接领导
     */
    private void sendMsgToHandler(final String isReSend, final DynamicObject[] assessApplyDbS) {
        // 按评定计划对申请单分组
        final Map<Long, List<DynamicObject>> applyBillByPlanMap = new HashMap<>(assessApplyDbS.length);
        // Groups the bills by assessment plan id, so each handler gets at most one message per
        // plan.
        for (final DynamicObject assessApplyDb : assessApplyDbS) {
            final Long assessPlanId = assessApplyDb.getLong("assessplan.id");
            final List<DynamicObject> applyBillList;
            if (null != applyBillByPlanMap.get(assessPlanId)) {
                applyBillList = applyBillByPlanMap.get(assessPlanId);
            } else {
                applyBillList = new ArrayList<>(1);
            }
            applyBillList.add(assessApplyDb);
            applyBillByPlanMap.put(assessPlanId, applyBillList);
        }
        // 获取直接领导业务参数
        final Map<String, Object> leaderParams = new HashMap<>(4);
        // One parameter map is reused for every send. evalPlanId is overwritten per plan and
        // empApplyId per handler just before each message.
        leaderParams.put("formId", "tjga_resultnotice");
        leaderParams.put("templateNumber", "tjga_resultnotice_leader");
        for (final Map.Entry<Long, List<DynamicObject>> planEntry : applyBillByPlanMap.entrySet()) {
            final Long notificationPlanId = planEntry.getKey();
            leaderParams.put("evalPlanId", notificationPlanId);
            final List<DynamicObject> applyBillList = planEntry.getValue();
            final Map<Long, DynamicObject> handlerUserMap = new HashMap<>(applyBillList.size());
            final Map<Long, List<Long>> handlerRelApplyIdMap = new HashMap<>(applyBillList.size());
            for (final DynamicObject applyBill : applyBillList) {
                // Bills without a handler in promoentry are skipped and produce no handler
                // message.
                final DynamicObject proHandlerSys = applyBill.getDynamicObject("promoentry.prohandlersys");
                if (null == proHandlerSys) {
                    continue;
                }
                final Long proHandlerSysId = proHandlerSys.getLong("id");
                // 每个接办人保留一张申请单，优先未通知过的
                final boolean isNotification = applyBill.getBoolean("isnotification");
                // Keeps one bill per handler and lets a not-yet-notified bill replace the kept
                // one. For example, with A notified and B not, B is kept in either order, so the
                // kept bill is notified only when all of the handler's bills are.
                if (handlerUserMap.containsKey(proHandlerSysId)) {
                    if (!isNotification) {
                        handlerUserMap.put(proHandlerSysId, applyBill);
                    }
                } else {
                    handlerUserMap.put(proHandlerSysId, applyBill);
                }
                // Collects the bill ids the message covers. Not-yet-notified bills are always
                // included; notified ones only when isReSend is not NORESEND.
                List<Long> applyIds = handlerRelApplyIdMap.get(proHandlerSysId);
                if (null == applyIds) {
                    applyIds = new ArrayList<>(1);
                }
                if (isNotification) {
                    if (!ReSendEnum.NORESEND.getValue().equals(isReSend)) {
                        applyIds.add(applyBill.getLong("id"));
                        handlerRelApplyIdMap.put(proHandlerSysId, applyIds);
                    }
                } else {
                    applyIds.add(applyBill.getLong("id"));
                    handlerRelApplyIdMap.put(proHandlerSysId, applyIds);
                }
            }
            // Sends one message per handler. The kept bill's id is the message's bill id, and
            // busParams carries all the collected bill ids.
            for (final Map.Entry<Long, DynamicObject> handlerEntry : handlerUserMap.entrySet()) {
                final Long proHandlerSysId = handlerEntry.getKey();
                final DynamicObject applyBill = handlerEntry.getValue();
                final long applyId = applyBill.getLong("id");
                leaderParams.put("empApplyId", applyBill.getLong("id"));
                // Under NORESEND, a handler whose bills were all notified has no entry and gets
                // null here. The kept bill is then notified, so no message is sent below.
                final List<Long> empApplyIds = handlerRelApplyIdMap.get(proHandlerSysId);
                final Map<String, Object> busParams = new HashMap<>(1);
                busParams.put("empApplyIds", empApplyIds);
                // 判断是否发送
                final boolean isNotification = applyBill.getBoolean("isnotification");
                // Sends unless the kept bill was already notified and isReSend is NORESEND.
                if (isNotification) {
                    if (!ReSendEnum.NORESEND.getValue().equals(isReSend)) {
                        SendMessageService.sendMessage(applyId, "tjga_resultnotice_leader",
                                Collections.singletonList(proHandlerSysId), leaderParams, busParams);
                    }
                } else {
                    // 未通知过的直接发送
                    SendMessageService.sendMessage(applyId, "tjga_resultnotice_leader",
                            Collections.singletonList(proHandlerSysId), leaderParams, busParams);
                }
            }
        }
    }

    /**
     * @param assessApplyDbS 人选职务申请单
     * @param isReSend 重新发送
     * @desc 发送给员工个人
     */
    private void sendMsgToApplier(final String isReSend, final DynamicObject[] assessApplyDbS) {
        // Uses the employee template and form id. empApplyId is reset for each bill before its
        // message.
        final Map<String, Object> staffParams = new HashMap<>(4);
        // 设置form表单标识和模板编码
        staffParams.put("formId", "tjga_resultnotice");
        staffParams.put("templateNumber", "tjga_resultnotice_staff");
        final List<DynamicObject> updateBillList = new ArrayList<>(assessApplyDbS.length);
        for (final DynamicObject applyBill : assessApplyDbS) {
            final long applyId = applyBill.getLong("id");
            staffParams.put("empApplyId", applyId);
            final long secUserId = applyBill.getLong("secuser.id");
            // A secuser id of 0 means the bill has no employee user, so nothing is sent or marked
            // for it.
            if (0L == secUserId) {
                continue;
            }
            final boolean isNotification = applyBill.getBoolean("isnotification");
            // Already-notified bills get a repeat message unless isReSend is NORESEND and are not
            // saved again. First-time bills are flagged, collected and sent.
            if (isNotification) {
                if (!ReSendEnum.NORESEND.getValue().equals(isReSend)) {
                    SendMessageService.sendMessage(applyId, "tjga_resultnotice_staff",
                            Collections.singletonList(secUserId), staffParams);
                }
            } else {
                applyBill.set("isnotification", Boolean.TRUE);
                updateBillList.add(applyBill);
                SendMessageService.sendMessage(applyId, "tjga_resultnotice_staff",
                        Collections.singletonList(secUserId), staffParams);
            }
        }
        // 保存修改
        ApplyBillRepository.save(updateBillList);
    }

    @Override
    public void filterContainerInit(final FilterContainerInitArgs args) {
        // Preset filters apply only when the page was opened with a non-empty fromWorktop custom
        // parameter.
        super.filterContainerInit(args);
        final Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        final String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        final List<FilterColumn> commonFilterColumns;
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        commonFilterColumns = args.getCommonFilterColumns();
        final String assessPlanId = MapUtils.getString(params, "assessplan.name");
        final String adminOrgId = MapUtils.getString(params, "adminorg");
        final String assessNode = MapUtils.getString(params, "assessnode");
        // Presets common filters from the custom parameters. Org and plan are set unless the value
        // is "0", plan status is fixed to ASSESSING, and org.name is cleared.
        for (final FilterColumn commonFilterColumn : commonFilterColumns) {
            final String fieldName = commonFilterColumn.getFieldName();
            switch (fieldName) {
                case "talentfileid.adminorg.name":
                    if (!HRStringUtils.equals(adminOrgId, "0")) {
                        commonFilterColumn.setDefaultValue(adminOrgId);
                    }
                    break;
                case "assessplan.name":
                    if (!HRStringUtils.equals(assessPlanId, "0")) {
                        commonFilterColumn.setDefaultValue(String.valueOf(assessPlanId));
                    }
                    break;
                case "assessplan.planstatus":
                    commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
                    break;
                case "assessstatus":
                    // With no assessnode parameter, the status filter defaults to WAITAPPLY. With
                    // one, the status default is cleared and the node filter below takes that
                    // value.
                    if (HRStringUtils.isEmpty(assessNode)) {
                        commonFilterColumn.setDefaultValue(AssessStatusEnum.WAITAPPLY.getValue());
                    } else {
                        commonFilterColumn.setDefaultValue(null);
                    }
                    break;
                case "assessnode":
                    if (!HRStringUtils.isEmpty(assessNode)) {
                        commonFilterColumn.setDefaultValue(assessNode);
                    }
                    break;
                case "org.name":
                    commonFilterColumn.setDefaultValue(null);
                    break;
                default:
            }
        }
    }
}
