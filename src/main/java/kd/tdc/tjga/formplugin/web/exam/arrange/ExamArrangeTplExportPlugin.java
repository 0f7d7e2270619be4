/*
 * Fills exam arrangement export template cells with names loaded from the database. Each 1-based
 * template row is mapped to its tjga_examschedule id, and the arrangements are queried with
 * employee, promotion, company and org fields. Their linked assess apply bills are then read to
 * build a judges string and a resolution person per arrangement. A last pass writes these values
 * into the "val" of each cell, chosen by the cell's "key".
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;

/**
 * <h3>评审安排单导出模板插件</h3>
 */
public class ExamArrangeTplExportPlugin implements HRExportPlugin {

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // An empty template means there is nothing to fill.
        if (tplDataRows.isEmpty()) {
            return;
        }
        // key:行号从1开始,value:Map<实体标识,单据id>
        Map<Integer, Map<String, Object>> rowDataPkIds = args.getRowDataPkIds();
        // Maps each 1-based row number to its tjga_examschedule id; every row must carry one,
        // because toMap rejects null values.
        Map<Integer, Object> rowSeq2ExamIdMap = rowDataPkIds.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get("tjga_examschedule"),(k1, k2) -> k1));
        Collection<Object> examScheduleIds = rowSeq2ExamIdMap.values();
        // 根据评审安排单id查询安排单信息
        DynamicObject[] examArranges = ExamArrangeRepository.queryExamArranges("employee,promoentry,talentfileid,talentfileid.empposrel.company,talentfileid.empposrel.adminorg,assessapply",new QFilter[]{new QFilter("id", "in", examScheduleIds)});
        // If none of the ids match a stored arrangement, the template is written unchanged.
        if (HRArrayUtils.isEmpty(examArranges)) {
            return;
        }
        Map<Long, DynamicObject> examId2DynMap = Maps.newHashMapWithExpectedSize(examArranges.length);
        Map<Long, Long> applyId2ExamIdMap = Maps.newHashMapWithExpectedSize(examArranges.length);
        // Keys apply ids to arrangement ids, so each apply bill yields judge info for exactly one
        // arrangement; if two arrangements share an apply bill, the last one queried keeps it.
        for (DynamicObject examArrange : examArranges) {
            applyId2ExamIdMap.put(examArrange.getLong("assessapply.id"), examArrange.getLong("id"));
            examId2DynMap.put(examArrange.getLong("id"),examArrange);
        }
        // 评审申请单id
        List<Long> assessApplyIds = new ArrayList<>(applyId2ExamIdMap.keySet());
        String selectFields = "resolutemem,resoluteuser,reviewevaluateentry,reviewevaluateentry.examsysuser,reviewevaluateentry.exammem";
        DynamicObject[] applyBills = ApplyBillRepository.queryApplyBillByIds(selectFields,assessApplyIds);
        Map<Long, Map<String, String>> judgesInfoMap = Maps.newHashMapWithExpectedSize(applyBills.length);
        for (DynamicObject applyBill : applyBills) {
            Map<String, String> judgesInfo = new HashMap<>(8);
            DynamicObjectCollection reviewEvaluateEntry = applyBill.getDynamicObjectCollection("reviewevaluateentry");
            StringBuilder nameBuilder = new StringBuilder();
            // Each review row adds the exammem name, or the examsysuser name only when exammem is
            // empty; rows with neither add nothing.
            for (DynamicObject reviewEvaluateRow : reviewEvaluateEntry) {
                DynamicObject examMember = reviewEvaluateRow.getDynamicObject("exammem");
                DynamicObject examSysUser = reviewEvaluateRow.getDynamicObject("examsysuser");
                if (examMember != null) {
                    nameBuilder.append(HRDyObjectPropUtil.getName(examMember)).append(",");
                    continue;
                }
                if(examSysUser != null){
                    nameBuilder.append(HRDyObjectPropUtil.getName(examSysUser)).append(",");
                }
            }
            // Drops the trailing comma: "A,B," becomes "A,B", and no names gives "".
            judgesInfo.put("exam", nameBuilder.length() == 0 ? "" : nameBuilder.substring(0, nameBuilder.length() - 1));
            String resoInfo = "";
            DynamicObject resoMem = applyBill.getDynamicObject("resolutemem");
            DynamicObject resoBosUser = applyBill.getDynamicObject("resoluteuser");
            // resolutemem wins over resoluteuser; with neither set, "reso" stays "".
            if (resoMem != null) {
                resoInfo = HRDyObjectPropUtil.getName(resoMem);
            } else if(resoBosUser != null){
                resoInfo = HRDyObjectPropUtil.getName(resoBosUser);
            }
            judgesInfo.put("reso", resoInfo);
            Long examId = applyId2ExamIdMap.get(applyBill.getLong("id"));
            judgesInfoMap.put(examId, judgesInfo);
        }
        int listSize = tplDataRows.size();
        // Template index i corresponds to row number i + 1 in the id map.
        for (int i = 0; i < listSize; i++) {
            Long rowPkId = (Long) rowSeq2ExamIdMap.get(i + 1);
            Map<String, String> judgesInfo = judgesInfoMap.get(rowPkId);
            Map<Integer, Map<String, Object>> tplDataRow = tplDataRows.get(i);
            Iterator<Map.Entry<Integer, Map<String, Object>>> rowIterator = tplDataRow.entrySet().iterator();
            while (rowIterator.hasNext()) {
                Map.Entry<Integer, Map<String, Object>> next = rowIterator.next();
                Map<String, Object> map = next.getValue();
                Object colKey = map.get("key");
                // Judge and resolution cells are filled whenever judge info exists for the
                // arrangement, before the check below on the arrangement itself.
                if (judgesInfo != null && "examer_txt_ept".equals(colKey)) {
                    map.put("val", judgesInfo.get("exam"));
                }
                if (judgesInfo != null && "resoer_txt_ept".equals(colKey)) {
                    map.put("val", judgesInfo.get("reso"));
                }
                DynamicObject examArrange = examId2DynMap.get(rowPkId);
                // If no arrangement was loaded for this row, its remaining cells keep their
                // template values.
                if (HRObjectUtils.isEmpty(examArrange)) {
                    continue;
                }
                DynamicObject employee = examArrange.getDynamicObject("employee");
                if ("personname_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(employee));
                }
                if ("personnumber_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getString(employee,"empnumber"));
                }
                DynamicObject promoEntry = examArrange.getDynamicObject("promoentry");
                if ("applyposition_ept".equals(colKey)) {
                    // Applied position, grade and job level are read from the promotion entry's
                    // supjob, supjobgrade and supjoblevel.
                    map.put("val", HRDyObjectPropUtil.getName(promoEntry.getDynamicObject("supjob")));
                }
                if ("applygrade_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(promoEntry.getDynamicObject("supjobgrade")));
                }
                if ("applyjoblevel_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(promoEntry.getDynamicObject("supjoblevel")));
                }
                // Company and admin org are read through the talent file's employee position
                // relation.
                DynamicObject company = examArrange.getDynamicObject("talentfileid.empposrel.company");
                if ("company_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(company));
                }
                DynamicObject adminorg = examArrange.getDynamicObject("talentfileid.empposrel.adminorg");
                if ("adminorg_ept".equals(colKey)) {
                    map.put("val", HRDyObjectPropUtil.getName(adminorg));
                }
            }
        }
    }
}
