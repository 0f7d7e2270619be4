/*
 * Drives the exam arrangement list: the "do_arrange_list" operation opens either the batch
 * schedule form or a single schedule bill, and "consent" runs in two passes. For
 * "do_arrange_list", beforeDoOperation stores the selection size in the page cache under
 * "arrangeBillRows", and arrangeFromList later reads that count to choose the form. For "consent",
 * a validation-only pass is followed by a confirm dialog, and confirmCallBack then executes the
 * real operation. setFilter limits the list to rows where the current user is a handler.
 * closedCallBack and filterContainerInit handle refreshing or reopening after child forms close,
 * and default filter values when the list is opened with "fromWorktop".
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tdcs.bussiness.infrastructure.utils.OperationServiceUtil;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.examassess.service.ExamScheduleBatchConfirmFormService;
import kd.tdc.tjga.common.constants.ExamArrangeConstants;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;

import org.apache.commons.collections.MapUtils;

/**
 * <h3>评审安排单列表插件</h3>
 */
public final class ExamArrangeListPlugin extends HRDataBaseList implements ExamArrangeConstants {

    private static final Log LOG = LogFactory.getLog(ExamArrangeListPlugin.class);

    /**
     * Intercepts "do_arrange_list" to check the selection and cache its size, and marks the first
     * "consent" run as validation-only; every other operation key passes through untouched.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final ExamScheduleBatchConfirmFormService examScheduleBatchConfirmFormService = new ExamScheduleBatchConfirmFormService();
        final FormOperate formOperate = (FormOperate) args.getSource();
        final OperateOption option = formOperate.getOption();
        final String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "do_arrange_list": {
                final IListView listView = (IListView) this.getView();
                int size = listView.getSelectedRows().size();
                // With nothing selected, the count 0 is cached and the empty batch form opens at
                // once; the operation is cancelled, so no validator or afterDoOperation runs.
                if (size == 0) {
                    this.getPageCache().put("arrangeBillRows", String.valueOf(size));
                    arrangeFromList();
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                if (size > 500) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}条数据执行。", "ExamArrangeListPlugin_1", "tdc-tjga-formplugin", new Object[]{500}));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                // Cancels only when none of the selected rows still exist; if at least one
                // survives, the operation continues.
                if (this.validateDeletedAll()) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "ExamArrangeListPlugin_2", "tdc-tjga-formplugin", new Object[]{}));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
                // The count is cached only when the option has no "isopcancel" variable; otherwise
                // the value cached by an earlier run stays in place for arrangeFromList.
                String isOpCancel = option.getVariableValue("isopcancel", null);
                if (HRStringUtils.isEmpty(isOpCancel)) {
                    this.getPageCache().put("arrangeBillRows", String.valueOf(size));
                }
                // Validation is handed to the batch confirm service; on success afterDoOperation
                // calls arrangeFromList with the count cached above.
                examScheduleBatchConfirmFormService.callValidatorBeforeDoOperation(args, operateKey, this);
                break;
            }
            case "consent":
                // Unless the caller already set "onlyvalidate", this run only validates;
                // afterDoOperation then shows the confirm dialog instead of treating this pass as
                // the real consent.
                if (HRStringUtils.equals(operateKey, "consent") && !option.containsVariable("onlyvalidate")) {
                    option.setVariableValue("onlyvalidate", "true");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the selected primary keys as Long via toString, so a key that is not numeric throws
     * NumberFormatException. Returns true only when the query matches no row: with 3 rows selected
     * and 1 still stored, it returns false.
     */
    private boolean validateDeletedAll() {
        // 获取列表选中数据包
        final IListView listView = (IListView) this.getView();
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", pkIds);
        DynamicObject[] arr = ExamArrangeRepository.queryExamArranges("id", new QFilter[]{qFilter});
        return arr.length == 0;
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        final OperateOption option = operate.getOption();
        OperationResult operationResult = args.getOperationResult();
        // Opens the schedule form only after the validators of "do_arrange_list" succeed.
        if ("do_arrange_list".equals(operateKey) && operationResult.isSuccess()) {
            arrangeFromList();
        }
        // Reacts only to a successful validation-only consent pass; a missing "onlyvalidate" reads
        // as "false", so the real consent run started from confirmCallBack is not caught here.
        if ("consent".equals(operateKey) && operationResult.isSuccess() && HRStringUtils.equals(option.getVariableValue("onlyvalidate", "false"), "true")) {
            IListView listView = (IListView) this.getView();
            int size = listView.getSelectedRows().size();
            // The 500-row limit is enforced here for consent, because beforeDoOperation checks it
            // only for "do_arrange_list".
            if (size > 500) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}条数据执行。", "ExamArrangeListPlugin_1", "tdc-tjga-formplugin", new Object[]{500}));
                return;
            }
            // The callback id "consent" is what confirmCallBack matches to start the real
            // operation.
            getView().showConfirm(ResManager.loadKDString("将为所选员工启动评审安排，确定继续吗？", "ExamArrangeListPlugin_3", "tdc-tjga-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("consent", this));
            if (operationResult.isSuccess()) {
                // Hides the success message of the validation-only pass, so the user sees only the
                // confirm dialog.
                operationResult.setShowMessage(false);
            }
        }
    }

    /**
     * Chooses the form from the cached "arrangeBillRows", not from the current selection. For
     * example, "0" opens an empty batch form, "3" opens the batch form with the three selected ids
     * under "exambillmul", and "1" opens that one tjga_examschedule bill for editing. The cache
     * key must already be set, because parseInt throws on a missing value.
     */
    private void arrangeFromList() {
        final BillShowParameter bsp = new BillShowParameter();
        // 显示页面控制
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        final IListView listView = (IListView) getView();
        final ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        int arrangeBillRows = Integer.parseInt(this.getPageCache().get("arrangeBillRows"));
        if (arrangeBillRows == 0) {
            bsp.setStatus(OperationStatus.ADDNEW);
            bsp.setFormId("tjga_batchexamschedule");
            // Only the batch form gets a close callback, so closedCallBack can refresh the list
            // when it closes; the single-bill edit page has none.
            CloseCallBack callBack = new CloseCallBack(this, "tjga_batchexamschedule");
            bsp.setCloseCallBack(callBack);
        }
        if (arrangeBillRows > 1) {
            bsp.setStatus(OperationStatus.ADDNEW);
            bsp.setFormId("tjga_batchexamschedule");
            // Primary keys are passed as strings, in selection order.
            List<String> billIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(String::valueOf).collect(Collectors.toList());
            Map<String, Object> map = new HashMap<>(16);
            map.put("exambillmul", billIds);
            CloseCallBack callBack = new CloseCallBack(this, "tjga_batchexamschedule");
            bsp.setCloseCallBack(callBack);
            bsp.setCustomParams(map);
        }
        if (arrangeBillRows == 1) {
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setFormId("tjga_examschedule");
            bsp.setPkId(selectedRows.get(0).getPrimaryKeyValue());
        }
        this.getView().showForm(bsp);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        final int value = messageBoxClosedEvent.getResult().getValue();
        // Runs only for the "consent" dialog and only when its result value equals
        // MessageBoxResult.Yes.
        if ("consent".equals(callBackId) && value == MessageBoxResult.Yes.getValue()) {
            final IListView listView = (IListView) this.getView();
            final ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            final Object[] pkValues = Arrays.stream(selectedRows.getPrimaryKeyValues()).toArray();
            // Executes "consent" on every selected key against the list's own bill form, outside
            // the form operation that triggered this dialog.
            final OperationResult operationResult = OperationServiceUtil.executeOperate(pkValues, listView.getBillFormId(), "consent");
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "ExamArrangeListPlugin_6", "tdc-tjga-formplugin", new Object[]{}));
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * Adds two conditions to the list query: the current user must be one of the activity instance
     * handlers, and the apply status must not be WAITAPPLY.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // 过滤当前用户
        QFilter handlerQFilter = new QFilter("activityins.handlers.fbasedataid", "=", RequestContext.getOrCreate().getCurrUserId());
        // 排除待申请的评审
        QFilter assessStatusQFilter = new QFilter("assessapply.assessstatus", "!=", AssessStatusEnum.WAITAPPLY.getValue());
        event.getQFilters().add(handlerQFilter);
        event.getQFilters().add(assessStatusQFilter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();
        // Closing the batch form always refreshes the list, even when it returns no data.
        if ("tjga_batchexamschedule".equals(actionId)) {
            this.getView().updateView();
            return;
        }
        // 获取跳转后返回的值
        Object returnData = evt.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        // For "confirm", the returned map must hold "iscofirm"; a missing value fails when it is
        // unboxed to Boolean.
        if (HRStringUtils.equals(actionId, "confirm")) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> result = (Map<String, Object>) returnData;
            // 是否确认提交
            if (!CollectionUtils.isEmpty(result) && (Boolean) result.get("iscofirm")) {
                final IListView listView = (IListView) this.getView();
                // "failpkid" holds a Base64-serialized list of keys that failed; they are removed
                // from the selection before the form is reopened.
                final String failPkIdString = listView.getPageCache().get("failpkid");
                if (!HRStringUtils.isEmpty(failPkIdString)) {
                    @SuppressWarnings("unchecked")
                    final List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
                    // Wraps each failed key in a ListSelectedRow so it can be removed from the
                    // selection collection.
                    final List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
                    final ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                    selectedRows.removeAll(failRows);
                }
                // Reopens with the count cached earlier, even though failed rows have been dropped
                // from the selection.
                arrangeFromList();
            }
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // For the plan status column, only the first combo item equal to SAVE is removed from the
        // filter choices.
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            comboItems.stream().filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue())).findFirst().ifPresent(comboItems::remove);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        // Defaults apply only when the list was opened with a non-empty "fromWorktop" parameter.
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("examinestatus".equals(fieldName)) {
                // 设置评估状态默认值
                String examStatus = MapUtils.getString(params, "examinestatus");
                if (HRStringUtils.isEmpty(examStatus)) {
                    continue;
                }
                // Takes a comma-separated status parameter: "A,B" becomes two default values for
                // the column.
                String[] statusArr = examStatus.split(",");
                commonFilterColumn.setDefaultValues(Arrays.asList(statusArr));
            }
            // 设置评估方案默认值
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(String.valueOf(assessPlanId));
            }
        }
    }
}
