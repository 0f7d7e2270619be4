/*
 * Writes review arrangement outcomes back onto application bills: it sets the decider, rebuilds
 * the reviewer rows and moves the stage. Later calls swap a single reviewer or the decider.
 * Reviewer rows are always filled through setExaminer, which also refreshes each row's display
 * name and number. Changing the decider updates both the application and the linked decider bill.
 */
package kd.tdc.tjga.business.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.business.domain.deciderassess.service.IDeciderAssessDomainService;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;

/**
 * 评定申请应用服务：评审安排写回申请单的评委、决议人和评定阶段
 */
public class JobAssessApplicationService {

    /**
     * 申请单已安排评审：写入结果决议人（resolutemem、resoluteuser、resoluteperson），重建评审评委行
     * （exammem、employeeid、examsysuser），并更新评定阶段
     *
     * @param applyIds          申请单id
     * @param deciderPersonMap  决议人：resolutemem 评委id、resoluteuser 用户id、resoluteperson 员工id
     * @param examinerPersons   评委：exammem 评委id、employeeid 员工id、examsysuser 用户id
     * @param assessNode        评定阶段
     */
    public void examArranged(List<Long> applyIds, Map<String, Long> deciderPersonMap,
                             List<Map<String, Long>> examinerPersons, AssessNodeEnum assessNode) {
        DynamicObject[] applies = ApplyBillRepository.queryApplyBillByIds("", applyIds);
        for (DynamicObject apply : applies) {
            // A key missing from the decider map sets that field to 0.
            for (String field : new String[]{"resolutemem", "resoluteuser", "resoluteperson"}) {
                apply.set(field, deciderPersonMap.getOrDefault(field, 0L));
            }
            DynamicObjectCollection examRows = apply.getDynamicObjectCollection("reviewevaluateentry");
            // Existing reviewer rows are cleared first, so the given list replaces the old
            // reviewers rather than adding to them. An empty list leaves the bill with no reviewer
            // rows.
            examRows.clear();
            for (Map<String, Long> examiner : examinerPersons) {
                DynamicObject row = examRows.addNew();
                setExaminer(row, examiner.getOrDefault("employeeid", 0L), examiner.getOrDefault("examsysuser", 0L),
                        examiner.getOrDefault("exammem", 0L));
                // Every rebuilt row starts in the wait-for-review status.
                row.set("examstatus", ExamStatusEnum.WAIT_EXAM.getValue());
            }
            apply.set("assessnode", assessNode.getValue());
        }
        ApplyBillRepository.save(Arrays.asList(applies));
    }

    /**
     * 更换申请单的评审评委
     *
     * @param applyId   申请单id
     * @param oldId     原评委的id
     * @param oldIdType 原评委id的类型：userId 用户、memId 评委、perId 员工
     * @param perId     新评委的员工id
     * @param empId     新评委所属评委的员工id（perId 为 0 时使用）
     * @param userId    新评委的用户id
     * @param memId     新评委的评委id
     */
    public void changeExaminer(long applyId, long oldId, String oldIdType, long perId, long empId, long userId,
                               long memId) {
        // Picks the row field to match from the id type. Any type other than "userId" or "memId"
        // falls back to the employee field, so "perId" matches employeeid.
        String oldField = "userId".equals(oldIdType) ? "examsysuser" : "memId".equals(oldIdType) ? "exammem" : "employeeid";
        DynamicObject apply = ApplyBillRepository.queryApplyBillById("", applyId);
        // Every row whose field equals oldId is replaced, so a reviewer listed on several rows is
        // swapped on all of them. The rows' review status is left as it was, and a bill with no
        // match is still saved.
        apply.getDynamicObjectCollection("reviewevaluateentry").stream()
                .filter(row -> row.getLong(oldField + ".id") == oldId)
                .forEach(row -> setExaminer(row, perId != 0L ? perId : empId, userId, memId));
        ApplyBillRepository.save(Arrays.asList(apply));
    }

    /**
     * 更换申请单的结果决议人，并把结果决议单交给新的决议人
     *
     * @param applyId 申请单id
     * @param perId   新决议人的员工id
     * @param userId  新决议人的用户id
     * @param memId   新决议人的评委id
     */
    public void changeDecider(long applyId, long perId, long userId, long memId) {
        DynamicObject apply = ApplyBillRepository.queryApplyBillById("", applyId);
        apply.set("resoluteperson", perId);
        apply.set("resoluteuser", userId);
        apply.set("resolutemem", memId);
        // The application is saved before the decider bill is looked up. If no decider bill exists
        // yet, only the application changes.
        ApplyBillRepository.save(Arrays.asList(apply));
        DynamicObject deciderAssess = IDeciderAssessDomainService.getInstance().queryByAssessApplyId(applyId, "");
        if (deciderAssess != null) {
            deciderAssess.set("empresoer", perId);
            deciderAssess.set("secuser", userId);
            deciderAssess.set("cttresoer", memId);
            SaveServiceHelper.save(new DynamicObject[]{deciderAssess});
        }
    }

    private static void setExaminer(DynamicObject row, long employeeId, long userId, long memId) {
        row.set("employeeid", employeeId);
        row.set("examsysuser", userId);
        row.set("exammem", memId);
        // After the ids are set, the references are read back. The user is preferred over the
        // employee for the display name and number, and both are cleared if neither reference
        // resolves.
        DynamicObject named = row.getDynamicObject("examsysuser") != null ? row.getDynamicObject("examsysuser")
                : row.getDynamicObject("employeeid");
        row.set("examername", named == null ? "" : named.getString("name"));
        row.set("examernumber", named == null ? "" : named.getString("number"));
    }
}
