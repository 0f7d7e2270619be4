/*
 * Popup used to change the decision result of one employee entry row. The opener passes the
 * employee id, the current result and the entry row index as custom parameters. On creation the
 * employee is loaded into the form, and after binding the radio option matching the current result
 * is disabled. On confirm, the selection and the change reason are checked, then the new result,
 * the reason and the row index are returned to the parent and the popup closes.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.DeciderResultEnum;

/**
 * <p>
 * 变更决议结果插件（弹窗）
 * </p>
 */

public final class ChangeDecideResultEdit extends HRDataBaseEdit {

    private static final String CONFIRM = "confirm";
    private static final String EMPLOYEE = "employee";
    private static final String RADIO_GROUP = "radiogroup";
    private static final String CHANGE_REASON = "changereason";
    private static final String CURRENT_RESULT = "currentResult";
    private static final String ENTRY_ROW_INDEX = "entryRowIndex";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return;
        }
        Object employeeId = customParams.get(EMPLOYEE);
        if (employeeId != null) {
            // The id is parsed from its string form, so a non-numeric value makes Long.parseLong
            // throw NumberFormatException. A value of 0 leaves the employee field empty.
            long empId = Long.parseLong(employeeId.toString());
            if (empId == 0) {
                return;
            }
            // The full hrpi_employee object is loaded by id and set into the employee field.
            Object employeeObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(empId),
                    "hrpi_employee");
            this.getModel().setValue(EMPLOYEE, employeeObj);
        }

    }

    /**
     * 绑定数据后事件
     * @param eventObject 事件参数
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // 获取传入的参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return;
        }

        String currentResult = (String) customParams.get(CURRENT_RESULT);
        // 设置当前员工结果相关选项不可用
        if (HRStringUtils.isNotEmpty(currentResult)) {
            disableCurrentResultOption(currentResult);
        }
    }

    /**
     * 根据 currentResult 设置指定 radiofield 不可用
     * @param currentResult 当前的员工结果（运行状态）
     */
    private void disableCurrentResultOption(String currentResult) {
        // Any current result other than "10" or "20" leaves both radio fields enabled.
        if (DeciderResultEnum.PASS.getValue().equals(currentResult)) {
            // 10 状态，禁用运行状态 = 10 的 radiofield
            this.getView().setEnable(false, "radiofield");
        } else if (DeciderResultEnum.NOPASS.getValue().equals(currentResult)) {
            // 20 状态，禁用运行状态 = 20 的 radiofield1
            this.getView().setEnable(false, "radiofield1");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 只处理 confirm 操作
        if (!CONFIRM.equals(operateKey)) {
            return;
        }

        // 获取选中的决议结果
        String selectedResult = getSelectedResult();
        // 校验决议结果是否为空
        if (HRStringUtils.isEmpty(selectedResult)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择决议结果", "ChangeDecideResultEdit_1", "tdc-tjga-formplugin"));
            return;
        }
        // 获取当前结果
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String currentResult = (String) customParams.get(CURRENT_RESULT);
        // 校验决议结果是否为当前结果
        if (HRStringUtils.equals(selectedResult, currentResult)) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持变更为当前相同的决议结果", "ChangeDecideResultEdit_2", "tdc-tjga-formplugin"));
            return;
        }

        // 获取变更原因
        Object changeReason = this.getModel().getValue(CHANGE_REASON);
        // 校验变更原因是否为空
        if (changeReason == null || HRStringUtils.isEmpty(changeReason.toString().trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写变更原因", "ChangeDecideResultEdit_3", "tdc-tjga-formplugin"));
            return;
        }

        // 构建返回数据 Map
        Map<String, Object> returnData = new HashMap<>(4);
        // 存放变更后的结果
        returnData.put("afterResult", selectedResult);
        // 存放变更原因
        returnData.put("changeReason", changeReason != null ? changeReason.toString() : "");
        // 存放分录行索引
        returnData.put(ENTRY_ROW_INDEX, customParams.get(ENTRY_ROW_INDEX));
        // 返回并关闭弹窗
        this.getView().returnDataToParent(returnData);
        // The popup closes only after every check has passed and the data has been returned.
        this.getView().close();
    }

    /**
     * 获取 radioGroup 选择的值
     * @return 选中的决议结果，若未选中则返回 null
     */
    private String getSelectedResult() {
        // The radio group value is turned into a string, and an empty string is reported as null,
        // the same as no selection.
        Object value = this.getModel().getValue(RADIO_GROUP);
        if (value != null && HRStringUtils.isNotEmpty(String.valueOf(value))) {
            return String.valueOf(value);
        }
        return null;
    }
}
