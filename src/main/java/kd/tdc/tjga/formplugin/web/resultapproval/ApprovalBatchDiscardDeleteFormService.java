/*
 * Builds the confirmation step for batch delete and list discard of result-approval bills. When
 * validation fails for some of the selected rows, it collects one export row per selected bill,
 * with the bill number, whether the operation is allowed, and the merged failure messages, and
 * opens a confirmation page with those rows. That page's close callback is keyed by the operation
 * key. When every row passes, listdiscard is re-issued as the discard operation. Once the
 * confirmation page closes, doOperationClosedCallBack builds the operation option and hands it to
 * the base class, restoring the cached discard variables first when the key is discard.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;
import kd.tdc.tjga.business.domain.approvalmanage.service.IApprovalManageDomainService;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.BaseBatchOpBaseFormService;

/**
 * 结果审批-批量删除废弃
 */
public class ApprovalBatchDiscardDeleteFormService extends BaseBatchOpBaseFormService {
    private static final Log LOGGER = LogFactory.getLog(ApprovalBatchDiscardDeleteFormService.class);


    /**
     * Opens the confirmation page and always returns true. A failed result is only logged here;
     * its error details feed the export rows through createExcelExportData.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        if (operationResult != null && !operationResult.isSuccess()) {
            LOGGER.info("handleValidateResultForSomeFail fail");
        }
        String opName = operate.getOperateName().getLocaleValue();
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}",
                "ApprovalBatchDiscardDeleteFormService_0", "tdc-tjga-formplugin", allRowsSize);
        // Counts are plain strings. For example, 10 selected rows with 3 failures give "7" for the
        // operable rows and "3" for the skipped rows.
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作的数据：", "ApprovalBatchDiscardDeleteFormService_1", "tdc-tjga-formplugin");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ApprovalBatchDiscardDeleteFormService_2", "tdc-tjga-formplugin");
        // The export file name and the final warning both embed the operation's localized name.
        String excelName = ResManager.loadKDString("{0}操作确认数据", "ApprovalBatchDiscardDeleteFormService_3", "tdc-tjga-formplugin", opName);
        String finalLbl = ResManager.loadKDString("{0}选中的数据后将无法恢复，确定要继续吗？", "ApprovalBatchDiscardDeleteFormService_4", "tdc-tjga-formplugin", opName);
        //生成Excel表头数据
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        //生成Excel表体数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // The export rows and header list are passed together, so each row's map keys must match
        // the header keys built in createExcelHeadData.
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The callback action id is the operate key ("delete" or "listdiscard"), which the list
        // plugin's closedCallBack uses to route the result.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ApprovalBatchDiscardDeleteFormService_5", "tdc-tjga-formplugin"));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // These three keys (billno, ifallowdelete, failreason) are the same keys written into each
        // row by createExcelExportData.
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        String opName = operate.getOperateName().getLocaleValue();
        headDatalist.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号", "ApprovalBatchDiscardDeleteFormService_6", "tdc-tjga-formplugin")));
        headDatalist.add(new HRExportHeadObject("ifallowdelete", ResManager.loadKDString("是否允许{0}", "ApprovalBatchDiscardDeleteFormService_7", "tdc-tjga-formplugin", opName)));
        headDatalist.add(new HRExportHeadObject("failreason", ResManager.loadKDString("失败原因", "ApprovalBatchDiscardDeleteFormService_8", "tdc-tjga-formplugin")));
        return headDatalist;
    }


    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // Rows come from the current list selection, not from the operation result. Keys are
        // converted to Long so they match the keys of the error map built below.
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map(selectedRow -> TjgaObjectUtils.getLongValOfObject(selectedRow.getPrimaryKeyValue())).collect(Collectors.toList());
        // Only billno is requested. One export row is produced per returned bill, in the returned
        // order, so a selected id with no matching bill produces no row.
        DynamicObject[] approvalManageDys = IApprovalManageDomainService.getInstance().queryApprovalManageByIds("billno", pkIds);
        //解析错误信息
        List<IOperateInfo> allErrorOrValidateInfo = null;
        if (operationResult == null) {
            LOGGER.info("operationResult == null");
        } else {
            allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        }
        Map<Long, String> errorInfoMap;
        if (allErrorOrValidateInfo == null) {
            errorInfoMap = new HashMap<>();
            LOGGER.info("allErrorOrValidateInfo == null");
        } else {
            // Messages are keyed by the bill's primary key, and several messages for the same bill
            // are joined. For example, two errors on bill 5 become "msgA" + line separator +
            // "msgB" in one cell.
            errorInfoMap = allErrorOrValidateInfo.stream()
                    .collect(Collectors.toMap(opInfo -> TjgaObjectUtils.getLongValOfObject(opInfo.getPkValue()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        }
        List<Map<String, Object>> exportDatas = new ArrayList<>(pkIds.size());

        for (DynamicObject approvalManageDy : approvalManageDys) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            // 添加单据编号
            String billNo = approvalManageDy.getString("billno");
            excelRowData.put("billno", billNo);

            // 计算通过和失败
            long billId = approvalManageDy.getLong("id");
            // A bill with no entry in the map gets a null message, which marks it as allowed ("是")
            // and leaves the failure reason null.
            String errorMessage = errorInfoMap.get(billId);
            excelRowData.put("ifallowdelete", HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "ApprovalBatchDiscardDeleteFormService_9", "tdc-tjga-formplugin") : ResManager.loadKDString("否", "ApprovalBatchDiscardDeleteFormService_10", "tdc-tjga-formplugin"));
            excelRowData.put("failreason", errorMessage);

            exportDatas.add(excelRowData);
        }
        return exportDatas;
    }


    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        String operateKey = operate.getOperateKey();
        // Only listdiscard is redirected. It sets isopcancel to "0" on the same option and invokes
        // the discard operation on the list. Any other key, including delete, falls through to the
        // base handling.
        if (HRStringUtils.equals(operateKey, "listdiscard")) {
            OperateOption option = operate.getOption();
            option.setVariableValue("isopcancel", "0");
            IListView listView = (IListView) formPlugin.getView();
            listView.invokeOperation("discard", option);
            return true;
        }

        return super.handleValidateResultForAllSuccess(operationResult, operate, formPlugin);

    }

    /**
     * The list plugin passes "discard" here for a closed listdiscard confirmation page, so that
     * key selects the restore branch.
     */
    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        //构建选项对象
        OperateOption option = OperateOption.create();
        if (HRStringUtils.equals(opKey, "discard")) {
            IListView listView = (IListView) formPlugin.getView();
            // Discard option variables are read from the page cache under this key. When the entry
            // is absent or empty, the option carries only op_afterconfirm.
            String optionVariableCache = listView.getPageCache().get("listdiscard_optionVariable");
            //若缓存中存在操作参数，则恢复到选项对象
            if (HRStringUtils.isNotEmpty(optionVariableCache)) {
                // The cached JSON is read as a string map. ishasright is dropped before the
                // remaining entries are copied onto the new option.
                Map<String, String> optionVariables = SerializationUtils.fromJsonString(optionVariableCache, Map.class);
                //清除废弃按钮权限数据
                optionVariables.remove("ishasright");
                optionVariables.forEach(option::setVariableValue);
            }
            //确认页面已确认
            option.setVariableValue("op_afterconfirm", "true");
        }
        // For delete, the option passed on is a freshly created one with no variables set.
        super.doOperationClosedCallBack(returnData, opKey, formPlugin, option);
    }
}
