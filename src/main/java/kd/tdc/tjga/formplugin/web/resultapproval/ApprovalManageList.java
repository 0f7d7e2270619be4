/*
 * List plugin for result-approval bills. It limits the list to bills created by the current user
 * and opens the detail form when a bill number is clicked. It routes delete and listdiscard
 * through ApprovalBatchDiscardDeleteFormService: validation runs before the operation, and the
 * close callback of its confirmation page is handled afterwards. When the list is opened from the
 * workbench, it presets the common filter defaults.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.domain.approvalmanage.service.IApprovalManageDomainService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;

public final class ApprovalManageList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        //只能看自己创建的单据
        QFilter creatorQFilter = new QFilter("creator", "=", RequestContext.getOrCreate().getCurrUserId());
        event.getQFilters().add(creatorQFilter);
    }

    /**
     * 单据超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // The focused row's key is read for every hyperlink click but used only when the clicked
        // field is billno.
        Object approvalId = ((IListView) this.getView()).getFocusRowPkId();
        // Clicks on other fields are not cancelled, so they keep the default hyperlink behaviour.
        if (HRStringUtils.equals("billno", fieldName)) {
            //如果点击的单据编号字段,跳转到结果审批表单
            args.setCancel(true);
            // 获取审批管理数据
            DynamicObject approvalManageDy = IApprovalManageDomainService.getInstance().queryApprovalManageById("", approvalId);
            // 跳转到结果审批详情
            showDetail(approvalManageDy);
        }
    }

    /**
     * 实现跳转到结果审批详情
     */
    private void showDetail(DynamicObject approvalManageDy) {
        BillShowParameter parameter = new BillShowParameter();
        //获取审批id
        Long approvalId = approvalManageDy.getLong("id");
        parameter.setPkId(approvalId);
        // 获取唯一页面id
        String pageId = TjgaObjectUtils.getUniquePageId("tjga_resultapproval", approvalId, getView().getFormShowParameter().getRootPageId());
        if (HRStringUtils.isNotEmpty(pageId)) {
            parameter.setPageId(pageId);
        }
        //设置View状态
        OperationStatus status;
        // Bills whose billstatus is "A" or "G" open editable. Every other status opens read-only.
        if (AuditStatusEnum.STATUS_SAVE.getCode().equals(approvalManageDy.getString("billstatus"))
                || AuditStatusEnum.STATUS_REJECTTOSUBMIT.getCode().equals(approvalManageDy.getString("billstatus"))) {
            status = OperationStatus.EDIT;
        } else {
            status = OperationStatus.VIEW;
        }
        parameter.setStatus(status);
        // 设置标题
        String planName = approvalManageDy.getString("assessplan.name");
        parameter.setCaption(ResManager.loadKDString("结果报批-{0}", "ApprovalManageList_0", "tdc-tjga-formplugin", planName));
        parameter.setFormId("tjga_resultapproval");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //打开form
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // A new service instance is created for each validation and each callback. The operate key
        // is passed through so the service knows which operation is being checked.
        if (HRStringUtils.equals(operateKey, "delete") || HRStringUtils.equals(operateKey, "listdiscard")) {
            //批量删除废弃操作校验
            new ApprovalBatchDiscardDeleteFormService().callValidatorBeforeDoOperation(args, operateKey, this);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A confirmation page closed without return data triggers nothing here.
        if (returnData != null) {
            //批量删除
            if (actionId.equals("delete")) {
                new ApprovalBatchDiscardDeleteFormService().doOperationClosedCallBack(returnData, actionId, this);
            }
            //列表废弃
            if (actionId.equals("listdiscard")) {
                // listdiscard is forwarded as "discard" so the service restores the cached discard
                // option variables before the operation runs.
                new ApprovalBatchDiscardDeleteFormService().doOperationClosedCallBack(returnData, "discard", this);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //工作台
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Defaults apply only when the fromWorktop custom parameter is present and non-empty.
        // Otherwise the filter keeps its own defaults.
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // The value read from the custom parameter "assessplan.name" becomes the default for that
        // filter column, unless it equals "0".
        String assessPlanId = MapUtils.getString(params, "assessplan.name");

        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("billstatus".equals(fieldName)) {
                // The status filter defaults to the four codes A, B, G and D.
                commonFilterColumn.setDefaultValues(new Object[]{AuditStatusEnum.STATUS_SAVE.getCode(), AuditStatusEnum.STATUS_SUBMIT.getCode(),
                    AuditStatusEnum.STATUS_REJECTTOSUBMIT.getCode(), AuditStatusEnum.STATUS_AUDITING.getCode()});
            }
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(String.valueOf(assessPlanId));
            }
            if (HRStringUtils.equals(fieldName, "assessplan.planstatus")) {
                commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
            }
        }
    }
}
