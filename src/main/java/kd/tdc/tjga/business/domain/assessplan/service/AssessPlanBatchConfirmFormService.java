package kd.tdc.tjga.business.domain.assessplan.service;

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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;
import kd.tdc.tjga.business.domain.assessplan.AssessPlanRepository;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.BaseBatchOpBaseFormService;

/**
 * 评定方案批量终止的操作确认：部分方案校验不通过时打开操作确认页（回调标识 confirm_terminate），
 * 确认后跳过不通过的方案再次执行操作
 */
public class AssessPlanBatchConfirmFormService extends BaseBatchOpBaseFormService {

    private static final String PROJECT = "tdc-tjga-business";

    /**
     * 操作确认页的关闭回调标识
     */
    protected String getCallBackId() {
        return "confirm_terminate";
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        String opName = operate.getOperateName().getLocaleValue();
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "AssessPlanBatchConfirmFormService_0", PROJECT, allRowsSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作{0}的数据：", "AssessPlanBatchConfirmFormService_1", PROJECT, opName);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "AssessPlanBatchConfirmFormService_2", PROJECT);
        String finalLbl = ResManager.loadKDString("{0}选中的数据，确定要继续吗？", "AssessPlanBatchConfirmFormService_3", PROJECT, opName);
        String excelName = ResManager.loadKDString("{0}操作确认数据", "AssessPlanBatchConfirmFormService_4", PROJECT, opName);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, String.valueOf(allRowsSize - failSize),
                fitLbl, String.valueOf(failSize), noFitLbl, finalLbl, excelName,
                createExcelExportData(operationResult, operate, formPlugin), createExcelHeadData(operate));
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, getCallBackId()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AssessPlanBatchConfirmFormService_5", PROJECT));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        String opName = operate.getOperateName().getLocaleValue();
        List<HRExportHeadObject> heads = new ArrayList<>(4);
        heads.add(new HRExportHeadObject("number", ResManager.loadKDString("方案编码", "AssessPlanBatchConfirmFormService_6", PROJECT)));
        heads.add(new HRExportHeadObject("name", ResManager.loadKDString("方案名称", "AssessPlanBatchConfirmFormService_7", PROJECT)));
        heads.add(new HRExportHeadObject("ifallow", ResManager.loadKDString("是否允许{0}", "AssessPlanBatchConfirmFormService_8", PROJECT, opName)));
        heads.add(new HRExportHeadObject("failreason", ResManager.loadKDString("失败原因", "AssessPlanBatchConfirmFormService_9", PROJECT)));
        return heads;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                              AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map(row -> TjgaObjectUtils.getLongValOfObject(row.getPrimaryKeyValue())).collect(Collectors.toList());
        // 同一方案的多条错误信息合并显示
        Map<Long, String> errorMap = operationResult.getAllErrorOrValidateInfo().stream()
                .collect(Collectors.toMap(info -> TjgaObjectUtils.getLongValOfObject(info.getPkValue()),
                        IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        DynamicObject[] plans = AssessPlanRepository.queryAssessPlans("id,number,name",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        List<Map<String, Object>> rows = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            String error = errorMap.get(plan.getLong("id"));
            Map<String, Object> row = new HashMap<>(4);
            row.put("number", plan.getString("number"));
            row.put("name", plan.getString("name"));
            row.put("ifallow", HRStringUtils.isEmpty(error)
                    ? ResManager.loadKDString("是", "AssessPlanBatchConfirmFormService_10", PROJECT)
                    : ResManager.loadKDString("否", "AssessPlanBatchConfirmFormService_11", PROJECT));
            row.put("failreason", error);
            rows.add(row);
        }
        return rows;
    }
}
