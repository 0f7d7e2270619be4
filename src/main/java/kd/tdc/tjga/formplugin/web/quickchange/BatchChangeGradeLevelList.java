/*
 * Guards and drives termination of batch grade and level change bills from the list page. Before
 * terminate_list runs, canTerminate checks that at least one selected bill is still terminable and
 * cancels the operation otherwise. After a successful terminate_list, a terminate page opens with
 * callback id terminate_list_callback. When that page closes with confirmation, the selection is
 * checked again and the terminate operation is invoked with the entered reason. The user then sees
 * a success notice or a summary of the bills that could not be terminated, and the list is
 * refreshed.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.application.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.business.application.formservice.TjgaFormService;
import kd.tdc.tjga.common.constants.QuickChangeConstants;

/**
 * 批量调整职等职级的列表插件
 */
public final class BatchChangeGradeLevelList extends HRDataBaseList implements QuickChangeConstants {

    /**
     * 单据操作前
     *
     * @param args 单据操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only terminate_list is checked; other operations pass through after the base class
        // handling.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("terminate_list".equals(operateKey) && !canTerminate()) {
            args.setCancel(true);
        }
    }

    /**
     * 校验是否可以执行终止操作
     *
     * @return true能终止 false不能终止
     */
    public boolean canTerminate() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // With nothing selected this returns true, so this check does not cancel the operation.
        if (HRArrayUtils.isEmpty(primaryKeyValues)) {
            return true;
        }
        // Primary keys are cast to Long, so the list's key values must be Long.
        List<Long> allSelectedIds = Arrays.stream(primaryKeyValues).map(o -> (Long) o).collect(Collectors.toList());
        // The service returns the selected bills that are still terminable. If none qualify, the
        // rule is shown and termination is refused, but one qualifying bill is enough to proceed.
        List<DynamicObject> processingBills = new BatchChangeGradeLevelFormService().getProcessingBills(allSelectedIds);
        if (HRCollUtil.isEmpty(processingBills)) {
            String listStr = ResManager.loadKDString("仅可终止单据状态为“待重新提交、已提交、审批中、审批通过”且员工的调整状态为“待调整”的单据。", "BatchChangeGradeLevelList_1", "tdc-tjga-formplugin");
            this.getView().showErrorNotification(listStr);
            return false;
        }
        return true;
    }

    /**
     * 单据操作后
     *
     * @param afterDoOperationEventArgs 单据操作后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The terminate page opens only when terminate_list succeeded, and its result comes back
        // through closedCallBack under the terminate_list_callback action id.
        if ("terminate_list".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            new BatchChangeGradeLevelFormService().showTerminatePage(this, "terminate_list_callback");
        }
    }

    /**
     * 对关闭方法回调
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("terminate_list_callback".equals(actionId)) {
            // Returned data is read as a map. An empty map, or an iscofirm value that is absent or
            // false, means the user did not confirm, and nothing is terminated.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (HRMapUtils.isEmpty(returnData)) {
                return;
            }
            if (returnData.get("iscofirm") == null || !((Boolean) returnData.get("iscofirm"))) {
                return;
            }
            // The selection is read and checked again at close time rather than reusing
            // canTerminate's result, so the counts below reflect the bills when the user confirms.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            if (HRArrayUtils.isEmpty(primaryKeyValues)) {
                return;
            }
            List<Long> allSelectedIds = Arrays.stream(primaryKeyValues).map(o -> (Long) o).collect(Collectors.toList());
            List<DynamicObject> processingBills = new BatchChangeGradeLevelFormService().getProcessingBills(allSelectedIds);
            if (HRCollUtil.isEmpty(processingBills)) {
                String listStr = ResManager.loadKDString("仅可终止单据状态为“待重新提交、已提交、审批中、审批通过”且员工的调整状态为“待调整”的单据。", "BatchChangeGradeLevelList_1", "tdc-tjga-formplugin");
                this.getView().showErrorNotification(listStr);
                return;
            }
            // 打包终止原因后调用终止操作
            OperateOption operateOption = OperateOption.create();
            // The details text from the terminate page is passed to the terminate operation as the
            // terreason variable.
            operateOption.setVariableValue("terreason", returnData.get("details").toString());
            if (!this.getView().invokeOperation("terminate", operateOption).isSuccess()) {
                this.getView().invokeOperation("refresh");
                return;
            }

            // Equal counts mean every selected bill was terminable, so a plain success notice is
            // shown.
            if (allSelectedIds.size() == processingBills.size()) {
                String successStr = ResManager.loadKDString("终止成功。", "BatchChangeGradeLevelList_3", "tdc-tjga-formplugin");
                this.getView().showSuccessNotification(successStr);
                this.getView().invokeOperation("refresh");
            } else if (allSelectedIds.size() > processingBills.size()) {
                // Ids of the terminable bills are collected so that each selected row outside that
                // set gets its own error line with its bill number.
                Set<Long> processingIds = processingBills.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                List<String> errorMsgs = new ArrayList<>(16);
                for (ListSelectedRow row : selectedRows) {
                    if (processingIds.contains(row.getPrimaryKeyValue())) {
                        continue;
                    }
                    String errorStr = ResManager.loadKDString("{0}：仅可终止单据状态为“待重新提交、已提交、审批中、审批通过”且员工的调整状态为“待调整”的单据。", "BatchChangeGradeLevelList_5", "tdc-tjga-formplugin", row.getBillNo());
                    errorMsgs.add(errorStr);
                }
                // The title reports the total, succeeded and failed counts. For example, 5
                // selected with 3 processing gives 共5条数据，终止成功3条，失败2条 and two error lines.
                String title = ResManager.loadKDString("共{0}条数据，终止成功{1}条，失败{2}条。", "BatchChangeGradeLevelList_4", "tdc-tjga-formplugin", allSelectedIds.size(), processingBills.size(), allSelectedIds.size() - processingBills.size());
                new TjgaFormService().showBosOperationResult(title, errorMsgs, this);
                // The list is refreshed after the result is shown, so terminated bills display
                // their new state.
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
