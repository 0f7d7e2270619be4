/*
 * Writes each application's assessment outcome into its assessment record, creating any record
 * that does not exist yet. The given ids may mix application ids and result approval ids; approval
 * bills found among them add the applications listed in their entries. Existing records are
 * fetched in one query and matched by application id, and all records are saved in one call.
 */
package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.business.domain.approvalmanage.service.IApprovalManageDomainService;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;

/**
 * 职级评定记录服务：把申请单的评定结果同步到评定记录（实体 tjga_assessrecord，每张申请单一条）
 */
public class TJGARecordService {

    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("tjga_assessrecord");

    /**
     * 评定结果：通过
     */
    private static final String RESULT_PASS = "10";

    /**
     * 同步评定记录
     *
     * @param ids 申请单id，或结果报批单id（同步其报批分录中的申请单）
     */
    public void sync(List<Long> ids) {
        // The given ids are kept, so plain application ids still reach the application query next
        // to those taken from approval entries.
        List<Long> applyIds = new ArrayList<>(ids);
        for (DynamicObject approval : IApprovalManageDomainService.getInstance().queryApprovalManageByIds("id,approvalentry", ids)) {
            approval.getDynamicObjectCollection("approvalentry")
                    .forEach(row -> applyIds.add(row.getLong("applybasedata.id")));
        }
        DynamicObject[] applies = ApplyBillRepository.queryApplyBillByIds("id,employee,assessplan,assessresult,promoentry",
                applyIds);
        // Nothing is queried or saved when no application matched.
        if (applies.length == 0) {
            return;
        }
        Map<Long, DynamicObject> recordByApply = Arrays.stream(RECORD_HELPER.query("",
                        new QFilter[]{new QFilter("assessapply", "in", applyIds)}))
                .collect(Collectors.toMap(record -> record.getLong("assessapply.id"), record -> record, (a, b) -> a));
        List<DynamicObject> records = new ArrayList<>(applies.length);
        for (DynamicObject apply : applies) {
            DynamicObject record = recordByApply.get(apply.getLong("id"));
            // A missing record is created and linked to its application before the fields are
            // filled in.
            if (record == null) {
                record = RECORD_HELPER.generateEmptyDynamicObject();
                record.set("assessapply", apply.getLong("id"));
            }
            String result = apply.getString("assessresult");
            // Only the result "10" counts as a pass.
            boolean pass = RESULT_PASS.equals(result);
            record.set("employee", apply.getLong("employee.id"));
            record.set("assessplan", apply.getLong("assessplan.id"));
            record.set("assessresult", result);
            record.set("effecttime", apply.getDate("assessplan.effecttime"));
            // A pass records the superior grade and level, and any other result, including null,
            // keeps the current ones. For example, "10" stores promoentry.supjobgrade.id.
            record.set("jobgrade", apply.getLong(pass ? "promoentry.supjobgrade.id" : "promoentry.currjobgrade.id"));
            record.set("joblevel", apply.getLong(pass ? "promoentry.supjoblevel.id" : "promoentry.currjoblevel.id"));
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
