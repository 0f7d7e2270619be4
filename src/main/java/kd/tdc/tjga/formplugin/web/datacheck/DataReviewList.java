/*
 * Runs the review workbench list. It limits rows to records in review statuses whose current
 * handler is the signed-in user. A click on the employee name opens the record in edit mode when
 * its status is "10" and in view mode otherwise. Quick review works in steps: before the
 * operation, the selected ids with status "10" are cached in the page cache under DATA_REVIEW_IDS
 * and validated. The dialog's answer then returns through closedCallBack. After a successful
 * operation, the cached ids are parsed and submitted together with the reason and details from the
 * operation options. When the list is opened from the workbench, the plan filters get default
 * values.
 */
package kd.tdc.tjga.formplugin.web.datacheck;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.application.formservice.DataReviewQuickFormService;
import kd.tdc.tjga.business.application.service.DataReviewApplicationService;
import kd.tdc.tjga.business.domain.datareview.service.IDataReviewDomainService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 成员评估复核工作台列表插件
 */
public final class DataReviewList extends HRDataBaseList {

    /**
     * 快速复核
     */
    private static final String QUICK_REVIEW = "quickreview";

    /**
     * 待复核数据id列表
     */
    public static final String DATA_REVIEW_IDS = "dataReviewIds";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DataReviewQuickFormService dataReviewQuickFormService = new DataReviewQuickFormService();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals(operateKey, QUICK_REVIEW)) {
            // The ids must be cached before validation runs, because afterDoOperation later reads
            // this same cache entry to know which records to submit.
            this.putCacheToBeReviewIds();
            dataReviewQuickFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (HRStringUtils.equals("employee_name", args.getHyperLinkClickEvent().getFieldName())) {
            // Cancels the default link handling, so the form opened below is the only one shown.
            args.setCancel(true);
            // 员工
            DynamicObject dataReview = IDataReviewDomainService.getInstance().queryOne("recheckstatus", this.getFocusRowPkId());
            // 应该行的数据
            if (HRStringUtils.isEmpty(dataReview.getString("recheckstatus"))) {
                // An empty recheckstatus on the focused row is treated as a record that no longer
                // exists, and the user is told to refresh.
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "DataReviewList_6", "tdc-tjga-formplugin"));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("tjga_datareview");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 复核状态为10待复核时以编辑状态打开
            if (HRStringUtils.equals("10", dataReview.getString("recheckstatus"))) {
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setBillStatus(BillOperationStatus.VIEW);
            }
            String rootPageId;
            // A list with no parent view uses its own root page id; otherwise the parent's root is
            // used, so the page id built below belongs to the same root page.
            if (null == this.getView().getParentView()) {
                rootPageId = this.getView().getFormShowParameter().getRootPageId();
            } else {
                rootPageId = this.getView().getParentView().getFormShowParameter().getRootPageId();
            }
            // The page id is derived from the form id, the row's pk and the root page id. If it
            // comes back empty, no page id is set.
            String pageId = TjgaObjectUtils.getUniquePageId("tjga_datareview", this.getFocusRowPkId(), rootPageId);

            if (HRStringUtils.isNotEmpty(pageId)) {
                showParameter.setPageId(pageId);
            }
            showParameter.setPkId(this.getFocusRowPkId());
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 将选中的待复核数据id放入缓存
     */
    private void putCacheToBeReviewIds() {
        // Each selected primary key goes through toString into a Long, so string and numeric keys
        // end up the same.
        Object[] pkIds = this.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).toArray();
        // 查出选中的待复核的数据
        DynamicObject[] dataReviews = IDataReviewDomainService.getInstance().query("recheckstatus", pkIds);

        // Only records with status "10" are kept. The list is stored using List.toString, so ids
        // 101 and 102 become "[101, 102]".
        List<Long> ids = Arrays.stream(dataReviews).filter(dataReview -> dataReview.getString("recheckstatus").equals("10")).map(dataReview -> dataReview.getLong("id")).collect(Collectors.toList());
        this.getView().getPageCache().put(DATA_REVIEW_IDS, ids.toString());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (HRStringUtils.equals(operateKey, QUICK_REVIEW) && operationResult.isSuccess()) {
            FormOperate operate = (FormOperate) args.getSource();
            OperateOption option = operate.getOption();
            String details = option.getVariableValue("details");
            String dataReviewRes = option.getVariableValue("reason");
            String dataReviewIdsStr = this.getView().getPageCache().get(DATA_REVIEW_IDS);
            // Without a cached entry there are no ids to submit, and the method stops after the
            // operation succeeds.
            if (HRStringUtils.isEmpty(dataReviewIdsStr)) {
                return;
            }
            DataReviewApplicationService dataReviewApplicationService = new DataReviewApplicationService();
            // Reverses the cached format: "[101, 102]" loses its brackets to become "101, 102", is
            // split on commas and trimmed, giving 101 and 102.
            List<Long> pkIds = Arrays.stream(StringUtils.strip(dataReviewIdsStr, "[]").split(",")).map(str -> Long.parseLong(str.trim())).collect(Collectors.toList());
            // The "reason" option is passed as the review result and "details" as the details.
            OperationResult result = dataReviewApplicationService.quickReviewSubmitBill(pkIds, dataReviewRes, details);
            if (result.isSuccess()) {
                // 隐藏操作结果
                operationResult.setShowMessage(false);
                // 弹出所有操作成功提示
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "DataReviewList_4", "tdc-tjga-formplugin"));
            } else {
                this.getView().showOperationResult(result);
            }
            // The list refreshes whether the submit succeeded or failed.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> filters = new ArrayList<>();
        // 排除复核结果为30的数据
        QFilter resFilter = new QFilter("recheckres", "not in", Lists.newArrayList("30"));
        // 复核状态为10、20、30
        QFilter statusFilter = new QFilter("recheckstatus", "in", Lists.newArrayList("10", "20", "30"));
        // 当前待办人为自己
        QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.getOrCreate().getCurrUserId());
        filters.add(resFilter);
        filters.add(statusFilter);
        filters.add(handlerFilter);
        setFilterEvent.getQFilters().addAll(filters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        DataReviewQuickFormService dataReviewQuickFormService = new DataReviewQuickFormService();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the dialog closed without an answer, so nothing runs.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        HashMap<String, String> returnMap = (HashMap<String, String>) returnData;
        // The key is read as "iscofirm". A missing key gives String.valueOf(null), which is "null"
        // and parses as false.
        boolean isConfirm = Boolean.parseBoolean(String.valueOf(returnMap.get("iscofirm")));
        if (HRStringUtils.equals(actionId, QUICK_REVIEW) && isConfirm) {
            dataReviewQuickFormService.doOperationClosedCallBack(returnMap, QUICK_REVIEW, this);
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // 方案状态过滤项不显示保存状态
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            // Removes only the first combo item whose value equals the SAVE status.
            comboItems.stream().filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue())).findFirst().ifPresent(comboItems::remove);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // 从工作台进入页面才进行过滤
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        // Without the fromWorktop custom parameter, the filter columns keep their own defaults.
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        String assessPlanId = MapUtils.getString(params, "assessplan.name");

        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // An assessplan.name parameter of "0" sets no default plan; any other value is used as
            // the plan filter's default.
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(assessPlanId);
            }
            if (HRStringUtils.equals(fieldName, "assessplan.planstatus")) {
                // The plan status default is always ASSESSING when opened from the workbench,
                // whatever the plan parameter holds.
                commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
            }

        }
    }
}
