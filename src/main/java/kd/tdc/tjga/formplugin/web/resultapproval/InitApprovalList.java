/*
 * Drives a list of initial-approval records that is limited to rows with status 10, 20 or 30
 * handled by the current user, and routes two operations, "initapproval" and
 * "adjust_resolution_result". Before either operation it loads the selected rows and caches the
 * ids still at status 10 under INIT_APPROVAL_IDS. It then either opens a new result-approval bill
 * itself or hands validation to a form service. afterDoOperation and closedCallBack read that
 * cached list back, so beforeDoOperation must run first in each round. The "ALLSUCCESS" cache flag
 * tells afterDoOperation that validatorStatus has already opened the bill page, so it is not
 * opened twice.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.application.formservice.AdjustResolutionResultFormService;
import kd.tdc.tjga.business.application.formservice.InitApprovalFormService;
import kd.tdc.tjga.business.application.service.DeciderAssessApplicationService;
import kd.tdc.tjga.business.application.service.IInitApprovalApplicationService;
import kd.tdc.tjga.business.application.service.ResultApprovalApplicationService;
import kd.tdc.tjga.business.domain.rankapply.service.IJobRankApplyDomainService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public final class InitApprovalList extends HRDataBaseList {
    private static final Log LOGGER = LogFactory.getLog(InitApprovalList.class);
    /**
     * Page-cache key whose value is List.toString() of record ids, for example "[101, 102]", or
     * null when no selected row is at status 10; afterDoOperation parses this text back into
     * longs.
     */
    public final static String INIT_APPROVAL_IDS = "initApprovalIds";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AdjustResolutionResultFormService adjustResolutionResultFormService = new AdjustResolutionResultFormService();
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Primary keys are turned into Long through their string form before the query; an empty
        // selection gives an empty array and so no records.
        Object[] pkValues = this.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).toArray(Object[]::new);
        DynamicObject[] initApprovals = IInitApprovalApplicationService.getInstance().query(String.join(",", "assessapply", "assessplan", "approvalstatus"),
                pkValues);
        switch (operateKey) {
            case "initapproval":
                // True only when every selected row has the same assessment plan id; an empty
                // selection has zero distinct plans, so the flag is false.
                boolean planFlag = 1L == Arrays.stream(initApprovals).map(initApproval -> initApproval.getString("assessplan.id")).distinct().count();
                if (planFlag) {
                    List<Long> toBeApprovalIds = getToBeApprovalIds(initApprovals);
                    // Null rather than "[]" is cached when nothing is at status 10, so later
                    // handlers can test for null to know there is nothing to process; ids are
                    // cached only for a single-plan selection.
                    this.getView().getPageCache().put(INIT_APPROVAL_IDS, toBeApprovalIds.isEmpty() ? null : toBeApprovalIds.toString());
                } else {
                    this.getView().getPageCache().remove(INIT_APPROVAL_IDS);
                }
                // When the operation option sets isopcancel to "0", the ids are still cached but
                // the status check and validation are skipped.
                if (source.getOption().containsVariable("isopcancel") && "0".equals(source.getOption().getVariableValue("isopcancel"))) {
                    return;
                }
                validatorStatus(initApprovals, planFlag, args);

                break;
            case "adjust_resolution_result":
                // Unlike initapproval, this branch caches the ids however many plans the selection
                // spans, then lets the form service validate.
                List<Long> toBeApprovalIds = getToBeApprovalIds(initApprovals);
                this.getView().getPageCache().put(INIT_APPROVAL_IDS, toBeApprovalIds.isEmpty() ? null : toBeApprovalIds.toString());
                adjustResolutionResultFormService.callValidatorBeforeDoOperation(args, "adjust_resolution_result", this);
                break;
            default:
                break;
        }
    }

    @Override
    public void packageData(PackageDataEvent eventObject) {
        ColumnDesc source = (ColumnDesc) eventObject.getSource();
        String fieldKey = source.getFieldKey();
        // For rows with status 10 or 30 the approval number cell shows no text, so there is no
        // link to click on those rows.
        if (StringUtils.equals("approval.billno", fieldKey)
                && ("10".equals(eventObject.getRowData().getString("approvalstatus"))
                || "30".equals(eventObject.getRowData().getString("approvalstatus")))) {
            eventObject.setFormatValue(null);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperLinkClickEvent.getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object pkValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // One query fetches every field that either hyperlink branch needs, keyed by the clicked
        // row's primary key.
        DynamicObject initApproval = IInitApprovalApplicationService.getInstance().queryOne(String.join(",",
                "assessapply",
                "employee.name",
                "approvalstatus",
                "approval",
                "assessplan.name"), pkValue);
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (HRStringUtils.equals("employee_name", fieldName)) {
            args.setCancel(true);
            // The row's approval status and the list form id are written to this list page's cache
            // before the apply item page is opened.
            this.getView().getPageCache().put("approvalstatus", initApproval.getString("approvalstatus"));
            this.getView().getPageCache().put("formId", "tjga_initapproval");
            showApplyPageByApplyId(initApproval.get("assessapply.id"), initApproval.getString("employee.name"));
        } else if (HRStringUtils.equals("approval_billno", fieldName)) {
            args.setCancel(true);
            // The approval bill opens only when validateBill passes; otherwise the click is
            // cancelled and only a notification is shown.
            if (validateBill(initApproval)) {
                showApprovalPage(initApproval.getLong("approval.id"), null, OperationStatus.VIEW, initApproval.getString("assessplan.name"));
            }
        }
    }

    /**
     * Runs three checks in order and stops at the first failure, showing its notification and
     * returning false. It fails if the row has no linked approval or is back at status 10, if the
     * approval bill can no longer be found, or if the current user is not its creator.
     */
    private boolean validateBill(DynamicObject initApproval) {
        ResultApprovalApplicationService resultApprovalApplicationService = new ResultApprovalApplicationService();
        String approvalStatus = initApproval.getString("approvalstatus");
        if (null == initApproval.getDynamicObject("approval") || "10".equals(approvalStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该单据报批状态已变更，请刷新列表。", "InitApprovalList_0", "tdc-tjga-formplugin"));
            return false;
        }
        long approvalId = initApproval.getLong("approval.id");
        DynamicObject dynamicObject = resultApprovalApplicationService.querySimpleDynamicObject(approvalId);
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前报批单号不存在。", "InitApprovalList_1", "tdc-tjga-formplugin"));
            return false;
        }
        long creatorId = dynamicObject.getDynamicObject("creator").getLong("id");
        if (RequestContext.get().getCurrUserId() != creatorId) {
            this.getView().showTipNotification(ResManager.loadKDString("仅单据创建人有权限查看。", "InitApprovalList_2", "tdc-tjga-formplugin"));
            return false;
        }
        return true;
    }


    /**
     * With an approval id, opens that existing bill and reuses a page id built from the form, the
     * id and the root page, so repeated clicks can reach the same tab. With a null id it opens a
     * new bill and decides the org passed as SELECT_ORG_ID.
     */
    private void showApprovalPage(Object approvalId, Object applyIds, OperationStatus status, String planName) {
        BillShowParameter parameter = new BillShowParameter();
        if (null != approvalId) {
            parameter.setPkId(approvalId);
            String pageId = TjgaObjectUtils.getUniquePageId("tjga_resultapproval", approvalId, this.getView().getParentView().getFormShowParameter().getRootPageId());
            if (HRStringUtils.isNotEmpty(pageId)) {
                parameter.setPageId(pageId);
            }
        } else {
            RequestContext requestContext = RequestContext.getOrCreate();
            String checkRightAppId = this.getView().getFormShowParameter().getCheckRightAppId();
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAuthorizedBizOrg(requestContext.getCurrUserId(), "34",
                    checkRightAppId, "tjga_resultapproval", "47150e89000000ac");
            // Only a user without all-org permission gets SELECT_ORG_ID. Permitted orgs [5, 7]
            // with current org 9 give "5", the first permitted org. Current org 7 gives "7", and
            // an empty or null list also falls back to the current org.
            if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                long userCurrOrgId = requestContext.getOrgId();
                List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                if (hasPermOrgs != null && !hasPermOrgs.isEmpty() && !hasPermOrgs.contains(userCurrOrgId)) {
                    parameter.setCustomParam("SELECT_ORG_ID", String.valueOf(hasPermOrgs.get(0)));
                } else {
                    parameter.setCustomParam("SELECT_ORG_ID", String.valueOf(userCurrOrgId));
                }
                LOGGER.info("hasPermOrgs:{}", hasPermOrgs);
            }
        }
        if (null != applyIds) {
            // applyBill carries the assess apply ids of the new bill's rows.
            parameter.setCustomParam("applyBill", applyIds);
        }
        if (null != status) {
            parameter.setStatus(status);
        }
        parameter.setCaption(ResManager.loadKDString("结果报批-{0}", "InitApprovalList_3", "tdc-tjga-formplugin", planName));
        parameter.setFormId("tjga_resultapproval");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the apply item in view status in a new main tab, reusing a page id keyed by the apply
     * id when one is returned, and puts the given name in the caption.
     */
    public void showApplyPageByApplyId(Object applyId, String name) {
        BillShowParameter parameter = new BillShowParameter();
        String pageId = TjgaObjectUtils.getUniquePageId("tjga_initapprovalitem", applyId, this.getView().getParentView().getFormShowParameter().getRootPageId());
        if (HRStringUtils.isNotEmpty(pageId)) {
            parameter.setPageId(pageId);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCaption(ResManager.loadKDString("结果报批-{0}", "InitApprovalList_3", "tdc-tjga-formplugin", name));
        parameter.setFormId("tjga_initapprovalitem");
        parameter.setPkId(applyId);
        this.getView().showForm(parameter);
    }

    private List<Long> getToBeApprovalIds(DynamicObject[] initApprovals) {
        // Keeps input order and returns only the ids of records whose approvalstatus is exactly
        // "10".
        return Arrays.stream(initApprovals).filter(initApproval -> initApproval.getString("approvalstatus").equals("10")).map(initApproval -> initApproval.getLong("id")).collect(Collectors.toList());
    }

    /**
     * If every row is at status 10 and all share one plan, opens the new bill at once and sets
     * ALLSUCCESS so afterDoOperation does not open a second one. With mixed statuses but one plan,
     * validation goes to InitApprovalFormService. With several plans, nothing is done here.
     */
    private void validatorStatus(DynamicObject[] initApprovals, boolean planFlag, BeforeDoOperationEventArgs args) {
        InitApprovalFormService initApprovalFormService = new InitApprovalFormService();
        boolean allPending = Arrays.stream(initApprovals).allMatch(initApproval -> initApproval.getString("approvalstatus").equals("10"));
        if (allPending && planFlag) {
            // These are the linked assessapply ids, not the record ids; the plan name in the
            // caption comes from the first row, which is valid because all rows share one plan.
            List<Long> applyIds = Arrays.stream(initApprovals).map(initApproval -> initApproval.getLong("assessapply.id")).collect(Collectors.toList());
            showApprovalPage(null, applyIds, OperationStatus.ADDNEW, initApprovals[0].getString("assessplan.name"));
            this.getView().getPageCache().put("ALLSUCCESS", "1");
            return;
        }
        if (planFlag) {
            initApprovalFormService.callValidatorBeforeDoOperation(args, "initapproval", this);
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> filters = new ArrayList<>();
        QFilter statusFilter = new QFilter("approvalstatus", "in", Lists.newArrayList("10", "20", "30"));
        // Both filters are appended to any existing ones, so a row must have status 10, 20 or 30
        // and list the current user among the handlers of its activity instance.
        QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.getOrCreate().getCurrUserId());
        filters.add(statusFilter);
        filters.add(handlerFilter);
        setFilterEvent.getQFilters().addAll(filters);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing operation result is treated as success.
        boolean success = (operationResult == null || operationResult.isSuccess());
        List<Long> initApprovalIds = new ArrayList<>();
        if (null != this.getView().getPageCache().get(INIT_APPROVAL_IDS)) {
            // "[101, 102]" is stripped of brackets to "101, 102", split on commas and trimmed,
            // giving [101, 102].
            initApprovalIds = Arrays.stream(StringUtils.strip(String.valueOf(this.getView().getPageCache().get(INIT_APPROVAL_IDS)), "[]").split(","))
                    .map(str -> Long.parseLong(str.trim()))
                    .collect(Collectors.toList());
        }
        if (HRStringUtils.equals("adjust_resolution_result", operateKey) && success) {
            // The operation's "details" and "reason" variables are passed on as the judgement and
            // the reason.
            String resoluteResJudge = ((FormOperate) args.getSource()).getOption().getVariableValue("details");
            String resoluteRes = ((FormOperate) args.getSource()).getOption().getVariableValue("reason");
            adjustResolutionResult(initApprovalIds, resoluteResJudge, resoluteRes);
        }
        String allSuccess = this.getView().getPageCache().get("ALLSUCCESS");
        // Opens the new bill only if validatorStatus has not already done so in this round; the
        // caption takes the plan name of the first record found for the cached ids.
        if (HRStringUtils.equals("initapproval", operateKey) && success && !"1".equals(allSuccess) && !initApprovalIds.isEmpty()) {
            List<Long> applyIds = Arrays.stream(IInitApprovalApplicationService.getInstance().query("assessapply", initApprovalIds.toArray())).map(initApproval -> initApproval.getLong("assessapply.id")).collect(Collectors.toList());
            DynamicObject[] assessApplyArrays = IJobRankApplyDomainService.getInstance().queryJobRankApplyByIds("assessplan.name", applyIds);
            showApprovalPage(null, applyIds, OperationStatus.ADDNEW, assessApplyArrays[0].getString("assessplan.name"));
        }
        // The flag is cleared after every operation so it cannot stop the page from opening in the
        // next round.
        getPageCache().remove("ALLSUCCESS");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        InitApprovalFormService initApprovalFormService = new InitApprovalFormService();
        AdjustResolutionResultFormService adjustResolutionResultFormService = new AdjustResolutionResultFormService();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        HashMap<String, String> returnMap = (HashMap<String, String>) returnData;
        boolean isConfirm = Boolean.parseBoolean(String.valueOf(returnMap.get("iscofirm")));
        if (null != this.getView().getPageCache().get(INIT_APPROVAL_IDS)) {
            if (HRStringUtils.equals(actionId, "initapproval") && isConfirm) {
                initApprovalFormService.doOperationClosedCallBack(returnMap, "initapproval", this);
            }
            if (HRStringUtils.equals(actionId, "adjust_resolution_result") && isConfirm) {
                adjustResolutionResultFormService.doOperationClosedCallBack(returnMap, "adjust_resolution_result", this);
            }
        }

    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            comboItems.stream()
                    .filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue()))
                    .findFirst()
                    .ifPresent(comboItems::remove);
        }
    }


    /**
     * Queries which of the ids are no longer at status 10 before asking the service to adjust all
     * of them. Those rows are reported as failures and the rest as successes; if all are still at
     * 10, a plain success notice is shown.
     */
    private void adjustResolutionResult(List<Long> initApprovalIds, String resoluteResJudge, String resoluteRes) {
        DynamicObject[] initApprovals = IInitApprovalApplicationService.getInstance().
                query(String.join(",", "billno", "approvalstatus"),
                        new QFilter[]{
                                new QFilter("id", "in", initApprovalIds.toArray()),
                                new QFilter("approvalstatus", "!=", "10")
                        });
        DeciderAssessApplicationService deciderAssessApplicationService = new DeciderAssessApplicationService();
        deciderAssessApplicationService.adjustResolutionResult(initApprovalIds, resoluteResJudge, resoluteRes);
        if (0 == initApprovals.length) {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InitApprovalList_5", "tdc-tjga-formplugin"));
        } else {
            // For example, 3 ids with 1 no longer at status 10 give a message of 3 in total, 2
            // succeeded and 1 failed.
            int successCount = initApprovalIds.size() - initApprovals.length;
            String msg = ResManager.loadKDString("报批状态为“已报批”。", "InitApprovalList_6", "tdc-tjga-formplugin");
            StringBuilder subtitle = new StringBuilder();
            for (DynamicObject initApproval : initApprovals) {
                // Adds one line per failed record: its bill number, a colon, then the status
                // message.
                subtitle.append(initApproval.getString("billno")).append('：').append(msg).append(System.lineSeparator());
            }
            this.getView().showConfirm(
                    ResManager.loadKDString("共{0}条数据，操作成功{1}条，失败{2}条。", "InitApprovalList_7", "tdc-tjga-formplugin", initApprovalIds.size(), successCount, initApprovals.length),
                    subtitle.toString(),
                    MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("adjust_resolution_result", this));
        }
        // The list refreshes in both branches so rows show their new state.
        getView().invokeOperation("refresh");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(assessPlanId);
            }
            if (HRStringUtils.equals(fieldName, "assessplan.planstatus")) {
                commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
            }
        }
    }
}
