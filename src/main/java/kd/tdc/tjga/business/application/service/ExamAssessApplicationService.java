package kd.tdc.tjga.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 评审评议应用服务（实体 tjga_examineassess）
 */
public class ExamAssessApplicationService {

    /**
     * 更换评审评议单的评委：评委员工（empresoer）、处理用户（secuser）、评委（cttresoer）
     *
     * @param examineAssess 评审评议单
     * @param perId         新评委的员工id
     * @param empId         新评委所属评委的员工id（perId 为 0 时使用）
     * @param userId        新评委的用户id
     * @param memId         新评委的评委id
     */
    public void changeExaminer(DynamicObject examineAssess, long perId, long empId, long userId, long memId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(examineAssess.getPkValue(), "tjga_examineassess");
        bill.set("empresoer", perId != 0L ? perId : empId);
        bill.set("secuser", userId);
        bill.set("cttresoer", memId);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
