/*
 * Supplies the exam-arrangement parts of a batch confirmation form by overriding hooks of
 * BatchOpConfirmFormService. These parts are the callback id, two column headings, the query that
 * loads the chosen arrangements, and the way each arrangement fills a row.
 */
package kd.tdc.tjga.business.domain.examassess.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.tjga.business.application.formservice.BatchOpConfirmFormService;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;

/**
 * 评审安排单列表批量安排的操作确认：部分安排单校验不通过时打开操作确认页（回调标识 confirm），
 * 确认后由列表跳过不通过的安排单打开安排界面
 */
public class ExamScheduleBatchConfirmFormService extends BatchOpConfirmFormService {

    @Override
    protected String getCallBackId() {
        return "confirm";
    }

    @Override
    protected List<HRExportHeadObject> createDataHeads() {
        // The keys empnumber and name are the same keys that putDataColumns writes, so each column
        // finds its value.
        return Arrays.asList(
                new HRExportHeadObject("empnumber", ResManager.loadKDString("工号", "ExamScheduleBatchConfirmFormService_0", "tdc-tjga-business")),
                new HRExportHeadObject("name", ResManager.loadKDString("姓名", "ExamScheduleBatchConfirmFormService_1", "tdc-tjga-business")));
    }

    @Override
    protected DynamicObject[] queryData(List<Long> pkIds) {
        // Selects id and employee; putDataColumns then reads employee.empnumber and employee.name
        // from each returned row.
        return ExamArrangeRepository.queryExamArranges("id,employee", new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    @Override
    protected void putDataColumns(Map<String, Object> row, DynamicObject examArrange) {
        row.put("empnumber", examArrange.getString("employee.empnumber"));
        row.put("name", examArrange.getString("employee.name"));
    }
}
