/*
 * Supplies the plan-specific pieces that the base batch-confirm flow asks for: the callback id,
 * two column heads, how to load plans by id, and how to fill one row per plan. The base class
 * decides when each piece is called.
 */
package kd.tdc.tjga.business.domain.assessplan.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.tjga.business.application.formservice.BatchOpConfirmFormService;
import kd.tdc.tjga.business.domain.assessplan.AssessPlanRepository;

/**
 * 评定方案批量终止的操作确认：部分方案校验不通过时打开操作确认页（回调标识 confirm_terminate），
 * 确认后跳过不通过的方案再次执行操作
 */
public class AssessPlanBatchConfirmFormService extends BatchOpConfirmFormService {

    @Override
    protected String getCallBackId() {
        return "confirm_terminate";
    }

    @Override
    protected List<HRExportHeadObject> createDataHeads() {
        // The head keys "number" and "name" match the keys that putDataColumns writes, so each
        // value lands under its column.
        return Arrays.asList(
                new HRExportHeadObject("number", ResManager.loadKDString("方案编码", "AssessPlanBatchConfirmFormService_0", "tdc-tjga-business")),
                new HRExportHeadObject("name", ResManager.loadKDString("方案名称", "AssessPlanBatchConfirmFormService_1", "tdc-tjga-business")));
    }

    @Override
    protected DynamicObject[] queryData(List<Long> pkIds) {
        // Loads only id, number and name, which are the fields that putDataColumns reads.
        return AssessPlanRepository.queryAssessPlans("id,number,name", new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    @Override
    protected void putDataColumns(Map<String, Object> row, DynamicObject plan) {
        row.put("number", plan.getString("number"));
        row.put("name", plan.getString("name"));
    }
}
