/*
 * Runs a list operation in two passes. The first pass cancels the user's operation, runs it
 * through the operation service as a pre-check, and sorts the result into all-pass, all-fail or
 * partial-fail. All-pass re-invokes the operation at once, all-fail shows the errors, and
 * partial-fail caches the failing keys and opens a confirm page whose close callback re-invokes
 * the operation on the remaining rows. The option variable isopcancel carries the pass state
 * between calls, and the page cache holds the original option variables and the failing keys
 * between the passes. Subclasses supply the confirm-page export data and may take over any of the
 * three outcomes.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

public abstract class BaseBatchOpBaseFormService implements IBatchOpFormService {
    private static final Log LOGGER = LogFactory.getLog(BaseBatchOpBaseFormService.class);

    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs, String operateKey, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String opKey = operate.getOperateKey();
        if (!operateKey.equals(opKey)) {
            return;
        }
        // An empty isopcancel marks the first pass; the re-invocations set it to 0, so they skip
        // this block and the operation runs normally.
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        if (HRStringUtils.isEmpty(isOpCancel)) {
            IListView listView = (IListView) formPlugin.getView();
            // 取消标准的操作执行过程
            beforeDoOperationEventArgs.setCancel(true);
            // 新增预校验属性
            OperateOption operateOption = operate.getOption();
            // 缓存操作参数，供再次执行操作时恢复
            listView.getPageCache().put(opKey + "_optionVariable", SerializationUtils.toJsonString(operateOption.getVariables()));
            operateOption.setVariableValue("isopcancel", "1");
            // 调用服务方法 预校验
            String fromId = ((ListShowParameter) listView.getFormShowParameter()).getBillFormId();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // The pre-check runs the same operation key on the selected primary keys with
            // isopcancel set to 1, and its errors drive handleValidateResult.
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(), fromId, selectedRows.getPrimaryKeyValues(), operateOption);
            // 通用处理校验结果
            handleValidateResult(preOpResult, operate, formPlugin);
        }
    }


    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        // Delegates with a new empty option, so only the cached variables and isopcancel reach the
        // re-run.
        doOperationClosedCallBack(returnData, opKey, formPlugin, OperateOption.create());
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin, OperateOption option) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        // 仅当点击了操作确认对话框确认按钮时才重新进行操作
        if (CollectionUtils.isEmpty(result) || !TjgaObjectUtils.getBooleanValOfObject(result.get("iscofirm"))) {
            LOGGER.info("iscofirm false");
            return;
        }

        IListView listView = (IListView) formPlugin.getView();
        // 把校验出错的行移除选中状态
        String failPkIdString = (String) listView.getPageCache().get("failpkid");
        if (!HRStringUtils.isEmpty(failPkIdString)) {
            // handleValidateResult writes failpkid only in the partial-fail case and removes it at
            // the start of every result handling, so it holds the keys from the latest partial
            // failure.
            List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
            List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Rows are matched by primary key wrapped in ListSelectedRow and are taken out of the
            // collection returned by getSelectedRows.
            selectedRows.removeAll(failRows);
        }
        // 调用列表再次执行 预校验时
        if (option == null) {
            option = OperateOption.create();
        }
        // 恢复操作参数 避免丢失
        String optionVariableCache = (String) listView.getPageCache().get(opKey + "_optionVariable");
        if (HRStringUtils.isNotEmpty(optionVariableCache)) {
            // 反序列化
            Map<String, String> optionVariables = SerializationUtils.fromJsonString(optionVariableCache, Map.class);
            // ishasright is dropped from the restored variables, so the re-run does not carry it
            // over from the first pass.
            optionVariables.remove("ishasright");
            optionVariables.forEach(option::setVariableValue);
        }

        // A non-empty isopcancel makes callValidatorBeforeDoOperation let this re-invocation
        // through instead of pre-checking again.
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation(opKey, option);

    }


    @Override
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        OperationResult operationResult = args.getOperationResult();
        // A null result counts as failure, so the list is refreshed only after a successful
        // operation.
        boolean isSuccess = Optional.ofNullable(operationResult)
                .map(OperationResult::isSuccess).orElse(false);
        if (isSuccess) {
            formPlugin.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {

    }

    /**
     * 处理预校验全部成功的情况
     */
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // Returning false keeps the default behaviour; a subclass that returns true has handled
        // the outcome, and the default step is skipped.
        return false;
    }

    /**
     * 处理预校验全部失败的情况
     */
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        return false;
    }

    /**
     * 处理预校验部分成功的情况
     */
    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    /**
     * 创建导出表头数据
     */
    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    /**
     * 组装 List<Map> 格式的导出数据
     */
    protected abstract List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin);


    /**
     * 处理校验结果
     */
    private void handleValidateResult(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // 清空缓存数据
        listView.getPageCache().remove("failpkid");
        // 校验结果
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // The distinct primary keys of the error entries give the failing row count, so several
        // messages for one row count once. Example: 5 selected rows with errors on keys A, A and B
        // give failSize 2 and allRowsSize 5, which falls to the partial-fail branch.
        List failPkId = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue).distinct().collect(Collectors.toList());
        int failSize = failPkId.size();
        int allRowsSize = selectedRows.size();
        if (failSize == 0) {
            // 预校验全部成功时不需要弹窗直接进行批量审批接着后续进行
            if (!handleValidateResultForAllSuccess(operationResult, operate, formPlugin)) {
                // Re-invokes with isopcancel set to 0, so the operation runs without another
                // pre-check.
                OperateOption option = operate.getOption();
                option.setVariableValue("isopcancel", "0");
                listView.invokeOperation(operate.getOperateKey(), option);
            }
            LOGGER.info("handleValidateResultForAllSuccess false");
        } else if (failSize == allRowsSize) {
            // 预校验全部失败时不需要弹窗
            if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)) {
                // 默认展现操作结果
                showValidateErrorMessage(operationResult, operate);
            }
            LOGGER.info("handleValidateResultForAllFail false");
        } else {
            // Cached as Base64 so that doOperationClosedCallBack can drop these rows from the
            // selection after the user confirms.
            String failPkIdString = SerializationUtils.serializeToBase64(failPkId);
            listView.getPageCache().put("failpkid", failPkIdString);
            // 预校验部分成功时弹窗
            if (!handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin)) {
                showBatchConfirmPageDefault(operationResult, operate, allRowsSize, failSize, formPlugin);
            }
            LOGGER.info("handleValidateResultForSomeFail false");

        }
    }

    private void showBatchConfirmPageDefault(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        if (operationResult != null && !operationResult.isSuccess()) {
            LOGGER.info("showBatchConfirmPageDefault fail");
        }
        String opName = operate.getOperateName().getLocaleValue();
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "BaseBatchOpBaseFormService_0", "tdc-tjga-formplugin", allRowsSize);
        // This is the count of rows that passed; for example, 5 selected and 2 failing give 3.
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("符合条件，可操作{0}的数据：", "BaseBatchOpBaseFormService_1", "tdc-tjga-formplugin", opName);
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BaseBatchOpBaseFormService_2", "tdc-tjga-formplugin");
        String excelName = ResManager.loadKDString("{0}操作确认数据", "BaseBatchOpBaseFormService_3", "tdc-tjga-formplugin", opName);
        String finalLbl = ResManager.loadKDString("{0}选中的数据，确定要继续吗？", "BaseBatchOpBaseFormService_4", "tdc-tjga-formplugin", opName);

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);


        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // 设置回调
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));
        // 显示
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BaseBatchOpBaseFormService_5", "tdc-tjga-formplugin"));
        formPlugin.getView().showForm(confirmPage);
    }


    protected void showValidateErrorMessage(OperationResult operationResult, FormOperate operate) {

        IListView listView = (IListView) operate.getView();

        // 取出错误的数据
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();

        // Nothing is shown when the result holds no error entries.
        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            return;
        }

        // 第一条错误信息
        String firstErrorMsg = getErrorMsg(allErrorOrValidateInfo.get(0));
        // 是否包含不一样的消息
        boolean isExistsDifferentError = allErrorOrValidateInfo.stream()
                .map(this::getErrorMsg)
                .anyMatch(errorMsg -> !HRStringUtils.equals(errorMsg, firstErrorMsg));
        // 包含不同的错误信息
        if (isExistsDifferentError) {
            // 原生处理
            listView.showOperationResult(operationResult, operate.getOperateName().getLocaleValue());
        } else {
            // 展现错误信息
            listView.showErrorNotification(firstErrorMsg);
        }
    }


    /***
     * 截取掉可能存在的人员信息
     */
    private String getErrorMsg(IOperateInfo operateInfo) {
        String infoMessage = operateInfo.getMessage();
        String colon = ResManager.loadKDString("：", "BaseBatchOpBaseFormService_6", "tdc-tjga-formplugin");
        String splitFlag = colon + " ";
        // Strips the leading part up to the first localized colon that is followed by a space. The
        // message is cut only when that separator comes after the first character and splitting on
        // it yields exactly two parts; otherwise it is returned unchanged. Example: "P<colon>
        // reason" gives " reason", keeping the space, because index + 1 skips only one character.
        int index = infoMessage.indexOf(splitFlag);
        if (index > 0 && index < infoMessage.length() - 1) {
            String[] splitArrays = infoMessage.split(splitFlag);
            if (splitArrays.length == 2) {
                // 截取掉前面的人员信息
                return infoMessage.substring(index + 1);
            }
        }
        return infoMessage;
    }
}
