/*
 * Drives the assessment apply bill form. Before binding it shows the header card, fills the
 * data-review, review and no-data panels, and makes the form read-only unless the bill awaits
 * application. After binding it shows or hides the terminate and flowchart buttons from the assess
 * status, the node and the result-approval status. Termination runs in steps: terminate_bill
 * checks the stored status and opens a modal reason dialog, the close callback stores the reason
 * and invokes terminate_don, and a successful terminate_don sends the bill id and reason to batch
 * termination. An entry listener hides view-details for rows not yet examined.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.formservice.ExamArrangeFormService;
import kd.tdc.tjga.business.application.formservice.TjgaFormService;
import kd.tdc.tjga.business.application.service.IJobRankApplyApplicationService;
import kd.tdc.tjga.business.domain.datareview.service.IDataReviewDomainService;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.business.domain.resultapproval.service.IInitApprovalDomainService;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;

/**
 * 任职资格认证表
 */
public final class JobAssessCerApplyPlugin extends HRDataBaseEdit implements JobAssessApplyConstants {


    /**
     * Action id that ties the termination dialog's close callback to this form; closedCallBack
     * acts only on this id.
     */
    private static final String SINGLETERMINATION = "singleTermination";

    /**---------------------------------------------绑定事件------------------------------------------**/

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    /**--------------------------------------------插件初始化---------------------------------------**/

    @Override
    public void initialize() {
        super.initialize();
        // The entry listener is registered here, before any data is packaged, so it already
        // applies to the first render of the grid.
        initEntryOption();
    }

    /**------------------------------------------数据绑定前/后-----------------------------------------**/

    @Override
    public void beforeBindData(EventObject eventObject) {
        TjgaFormService.showHeadBillCard(this.getView(),"billno","org.name","submiter.name","submiter.number","submittime");
        assessRecordTab();
        setViewStatusByAssessStatus();
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObject applyBill = getModel().getDataEntity();
        String assessStatus = applyBill.getString("assessstatus");
        long assessApplyId = applyBill.getLong("id");
        DynamicObject initApproval =
            IInitApprovalDomainService.getInstance().queryByAssessApplyId(assessApplyId, "approvalstatus");
        if (AssessStatusEnum.PROCESSING.getValue().equals(assessStatus)) {
            // 审批中
            String assessNode = applyBill.getString("assessnode");
            // Comes from a separate domain service; when no result-approval record exists,
            // approvalStatus becomes null and the terminate button stays visible.
            String approvalStatus = Optional.ofNullable(initApproval).map(dy->dy.getString("approvalstatus")).orElse(null);
            // For example, PROCESSING at node RESULT_APPROVAL with approval status "20" hides the
            // terminate button, while the same status at any other node, or with no approval
            // record, shows it. These are the same conditions checkAssessStatus rejects.
            if (AssessNodeEnum.RESULT_APPROVAL.getValue().equals(assessNode)
                && "20".equals(approvalStatus)){
                // 评议结果审批节点且审批未结束
                getView().setVisible(Boolean.FALSE,"terminate_bill");
            } else {
                getView().setVisible(Boolean.TRUE,"terminate_bill");
            }
        } else if (AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            // 待申报
            getView().setVisible(Boolean.TRUE,"terminate_bill");
            // The flowchart button stays hidden until afterDoOperation shows it again after a
            // submit or a successful termination.
            getView().setVisible(Boolean.FALSE,"bar_viewflowchart");
        } else {
            getView().setVisible(Boolean.FALSE,"terminate_bill");
        }
    }

    /**------------------------------------------操作事件---------------------------------------------**/

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        super.beforeDoOperation(args);
        final Object source = args.getSource();
        if (source instanceof FormOperate) {
            final FormOperate formOperate = (FormOperate) source;
            final String operateKey = formOperate.getOperateKey();
            if ("terminate_bill".equals(operateKey)) {
                // The check reloads the bill from storage rather than the form model, so a bill
                // whose status changed since the page opened is refused and the operation is
                // cancelled.
                boolean isPass = checkAssessStatus();
                if (!isPass){
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                // 执行终止操作
                showTerminateDialog(args);
            }
        }
    }

    /**
     * Returns true only when the stored status is PROCESSING or WAITAPPLY and the bill is not at
     * RESULT_APPROVAL with approval status "20"; each failure shows its own error notification
     * before returning false.
     */
    private boolean checkAssessStatus(){
        final DynamicObject dataEntity = getModel().getDataEntity();
        Object pkId = dataEntity.getPkValue();
        DynamicObject applyBill = ApplyBillRepository
            .queryApplyBillById("assessstatus,assessnode,approvalstatus,billno", pkId);
        String assessStatus = applyBill.getString("assessstatus");
        if (!AssessStatusEnum.PROCESSING.getValue().equals(assessStatus)
            && !AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)){
            String errorMsg = ResManager.loadKDString("操作失败，该单据评定状态已更新，请重新打开页面。",
                "JobAssessCerApplyPlugin_0", "tdc-tjga-formplugin");
            getView().showErrorNotification(errorMsg);
            return false;
        }
        String assessNode = applyBill.getString("assessnode");
        DynamicObject initApproval =
            IInitApprovalDomainService.getInstance()
                .queryByAssessApplyId(dataEntity.getLong("id"),  "approvalstatus");
        String approvalStatus = Optional.ofNullable(initApproval)
            .map(dy->dy.getString("approvalstatus")).orElse(null);
        if (AssessNodeEnum.RESULT_APPROVAL.getValue().equals(assessNode) && "20".equals(approvalStatus)){
            // The localized pattern takes the bill number as its only argument, and Locale.ROOT
            // keeps the formatting independent of the server locale.
            getView().showErrorNotification(String.format(Locale.ROOT,ResManager
                .loadKDString("“%1$s”已在审批中，不可终止。", "JobAssessCerApplyPlugin_1",
                    "tdc-tjga-formplugin"),applyBill.getString("billno")));
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        if ("terminate_don".equals(operateKey)) {
            // 单据终止确认
            if (args.getOperationResult().isSuccess()) {
                // closedCallBack put terReason into this form's custom params just before it
                // invoked terminate_don; String.valueOf turns an absent value into the text null.
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String terReason = String.valueOf(customParams.get("terReason"));
                final DynamicObject dataEntity = getModel().getDataEntity();
                // Only this one bill id is passed, wrapped in a list for the batch service.
                IJobRankApplyApplicationService.getInstance().batchTermination(Lists.newArrayList(dataEntity.getLong("id")),terReason);
                // Refreshing after the service call shows the bill's updated state, and the
                // flowchart button is then made visible again.
                getView().invokeOperation("refresh");
                getView().setVisible(Boolean.TRUE,"bar_viewflowchart");
                return;
            }
        }
        if (HRStringUtils.equals(operateKey, "viewchart")){
            Long pkId = getModel().getDataEntity().getLong("id");
            WorkflowServiceHelper.viewFlowchart(getView().getPageId(), pkId);
            return;
        }
        // After submit the form is refreshed, and the flowchart button that is hidden while the
        // bill awaits application is shown.
        if (HRStringUtils.equals("submit", operateKey)) {
            getView().invokeOperation("refresh");
            getView().setVisible(Boolean.TRUE,"bar_viewflowchart");
        }
    }
    /**
     * 重写回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (SINGLETERMINATION.equals(actionId)){
            Map<String, Object> returnMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A dialog closed without returning data, or with an empty map, ends the flow here and
            // no termination runs.
            if (Objects.isNull(returnMap) || returnMap.isEmpty()) {
                return;
            }
            // The reason is kept in custom params because terminate_don runs as a separate
            // operation, and afterDoOperation reads the reason from there.
            this.getView().getFormShowParameter().setCustomParam("terReason", String.valueOf(returnMap.get("terReason")));
            getView().invokeOperation("terminate_don");
        }
    }

    public void showTerminateDialog(final BeforeDoOperationEventArgs args) {
        DynamicObject currDyn = this.getModel().getDataEntity();
        Long billId = currDyn.getLong("id");
        String assessStatus = currDyn.getString("assessstatus");
        // Repeats the status rule on the model's copy: only a PROCESSING or WAITAPPLY bill may
        // open the dialog, and otherwise the operation is cancelled.
        if (!AssessStatusEnum.PROCESSING.getValue().equals(assessStatus) && !AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)){
            args.setCancel(true);
            return;
        }
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tjga_terminationapply");
        Map<String, Object> customMap = Maps.newHashMap();
        List<Long> billIdList = new ArrayList<>();
        billIdList.add(billId);
        // The dialog receives the bill id as a one-element list together with the terminate_bill
        // flag.
        customMap.put("billIdList", billIdList);
        customMap.put("terminateFlag","terminate_bill");
        showParameter.setCustomParams(customMap);
        // The dialog is modal, and its close is routed back to closedCallBack under
        // SINGLETERMINATION.
        showParameter.setCloseCallBack(new CloseCallBack(this, SINGLETERMINATION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**------------------------------------------自定义方法-----------------------------------------**/
    private void initEntryOption(){
        EntryGrid entryGrid = this.getControl("reviewevaluateentry");
        entryGrid.addPackageDataListener((pkEvent)->{
            // Runs for every grid cell; examstatus is read for each cell but used only for the
            // operate column.
            String examStatus = (String)pkEvent.getRowData().get( "examstatus");
            if (pkEvent.getSource() instanceof OperationColumn && "operate".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey()) ) {
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("viewdetails".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // For example, a row whose examstatus is anything other than ALREADY_EXAM
                        // keeps its other operations but loses viewdetails.
                        if (!HRStringUtils.equals(examStatus, ExamStatusEnum.ALREADY_EXAM.getValue())){
                            operationColItem.setVisible(false);
                        }
                    }
                }
            }
        });
    }

    private void assessRecordTab(){
        final DynamicObject dataEntity = getModel().getDataEntity(true);
        long assessApplyId = dataEntity.getLong("id");
        // 数据复核
        DynamicObject dataReview = IDataReviewDomainService.getInstance()
            .queryByAssessApplyId(assessApplyId, String.join(",",
                "recheckres", "recheckjudge"));
        String reCheckRes = Optional.ofNullable(dataReview)
            .map(dy->dy.getString("recheckres")).orElse(null);
        // A non-empty recheckres means the review record exists, so dataReview is not null inside
        // this branch, and its two values are copied into the display fields.
        if (StringUtils.isNotEmpty(reCheckRes)) {
            getView().setVisible(Boolean.TRUE, "datareviewpanel");
            getModel().setValue("recheckres_show",dataReview.get("recheckres"));
            getModel().setValue("recheckjudge_show",dataReview.get("recheckjudge"));
        } else {
            getView().setVisible(Boolean.FALSE,"datareviewpanel");
        }
        // 评议信息和决定信息
        boolean isShowExaminers = ExamArrangeRepository.isExistsByApplyBillId(assessApplyId);

        getView().setVisible(isShowExaminers, "reviewpanel", "deciderpanel");
        // The arrange review info is rendered into arrangereviewflex whether or not the review
        // panels are visible.
        new ExamArrangeFormService().showArrangeReviewInfo(this,assessApplyId,"arrangereviewflex");

        // nodatapanel shows only when the recheck result is empty and no exam arrangement exists;
        // either one alone hides it.
        if (StringUtils.isEmpty(reCheckRes) && !isShowExaminers){
            getView().setVisible(Boolean.TRUE,"nodatapanel");
        } else {
            getView().setVisible(Boolean.FALSE,"nodatapanel");
        }
    }

    private void setViewStatusByAssessStatus(){
        DynamicObject dataEntity = getModel().getDataEntity();
        String assessStatus = dataEntity.getString("assessstatus");
        // Any status other than WAITAPPLY, including null, switches the form to view status before
        // binding, so only bills awaiting application can be edited here.
        if (!AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)){
            getView().setStatus(OperationStatus.VIEW);
        }
    }

}
