/*
 * Builds the confirm page a batch list operation shows when some selected rows fail validation.
 * handleValidateResultForSomeFail builds the count labels, an export table and its headers, and
 * opens the page. The export table joins each selected row's data, queried by the subclass, with
 * the merged validation errors for its id. Subclasses supply the data query, the descriptive
 * columns and their headers, and the close callback id.
 */
package kd.tdc.tjga.business.application.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.BaseBatchOpBaseFormService;

/**
 * 列表批量操作的操作确认：部分数据校验不通过时打开操作确认页，可导出各选中数据是否允许操作及失败原因；
 * 确认页关闭时回调列表插件（回调标识由子类给出）
 */
public abstract class BatchOpConfirmFormService extends BaseBatchOpBaseFormService {

    private static final String PROJECT = "tdc-tjga-business";

    /**
     * 操作确认页的关闭回调标识
     */
    protected abstract String getCallBackId();

    /**
     * 导出数据中说明选中数据的列（如编码、名称）
     */
    protected abstract List<HRExportHeadObject> createDataHeads();

    /**
     * 按id查询选中数据
     *
     * @param pkIds 选中数据的id
     * @return 选中数据，含 id 与说明列所需的字段
     */
    protected abstract DynamicObject[] queryData(List<Long> pkIds);

    /**
     * 把一条选中数据的说明列放入导出行
     *
     * @param row  导出行
     * @param data 选中数据
     */
    protected abstract void putDataColumns(Map<String, Object> row, DynamicObject data);

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        String opName = operate.getOperateName().getLocaleValue();
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "BatchOpConfirmFormService_0", PROJECT, allRowsSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作{0}的数据：", "BatchOpConfirmFormService_1", PROJECT, opName);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BatchOpConfirmFormService_2", PROJECT);
        String finalLbl = ResManager.loadKDString("{0}选中的数据，确定要继续吗？", "BatchOpConfirmFormService_3", PROJECT, opName);
        String excelName = ResManager.loadKDString("{0}操作确认数据", "BatchOpConfirmFormService_4", PROJECT, opName);
        // The fit count is allRowsSize minus failSize, so 10 selected with 3 failing shows 7 fit
        // and 3 skipped. The export rows and headers are built before the page opens so it can
        // offer them for export.
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, String.valueOf(allRowsSize - failSize),
                fitLbl, String.valueOf(failSize), noFitLbl, finalLbl, excelName,
                createExcelExportData(operationResult, operate, formPlugin), createExcelHeadData(operate));
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, getCallBackId()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BatchOpConfirmFormService_5", PROJECT));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        String opName = operate.getOperateName().getLocaleValue();
        // Copied into a new list so that adding the two status columns leaves the subclass's list
        // unchanged.
        List<HRExportHeadObject> heads = new ArrayList<>(createDataHeads());
        heads.add(new HRExportHeadObject("ifallow", ResManager.loadKDString("是否允许{0}", "BatchOpConfirmFormService_6", PROJECT, opName)));
        heads.add(new HRExportHeadObject("failreason", ResManager.loadKDString("失败原因", "BatchOpConfirmFormService_7", PROJECT)));
        return heads;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                              AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // Primary keys are converted to long through TjgaObjectUtils so they match the errorMap
        // keys and data.getLong("id").
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map(row -> TjgaObjectUtils.getLongValOfObject(row.getPrimaryKeyValue())).collect(Collectors.toList());
        // 同一数据的多条错误信息合并显示
        Map<Long, String> errorMap = operationResult.getAllErrorOrValidateInfo().stream()
                .collect(Collectors.toMap(info -> TjgaObjectUtils.getLongValOfObject(info.getPkValue()),
                        IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        // Rows follow the order queryData returns, not the selection order. A selected id the
        // query does not return gets no export row.
        DynamicObject[] datas = queryData(pkIds);
        List<Map<String, Object>> rows = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            String error = errorMap.get(data.getLong("id"));
            Map<String, Object> row = new HashMap<>(4);
            putDataColumns(row, data);
            // A row is allowed when it has no error message, in which case failreason is null.
            row.put("ifallow", HRStringUtils.isEmpty(error)
                    ? ResManager.loadKDString("是", "BatchOpConfirmFormService_8", PROJECT)
                    : ResManager.loadKDString("否", "BatchOpConfirmFormService_9", PROJECT));
            row.put("failreason", error);
            rows.add(row);
        }
        return rows;
    }
}
