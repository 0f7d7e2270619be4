/*
 * After review arrangements start, sends a to-do to the reviewer of each linked review bill that
 * is still waiting for review. Each task that is sent is recorded in the message table, so a later
 * run does not send it again.
 */
package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.domain.baseconfig.MsgMaintainRepository;
import kd.tdc.tjga.business.domain.examassess.ExamineAssessRepository;
import kd.tdc.tjga.common.enums.ExamStatusEnum;

/**
 * 评审安排应用服务
 */
public class ExamArrangeApplicationService {

    /**
     * 评审安排启动后，给各评审评议单的评委发送评审评议待办（已有待办的不再发送），并记录待办
     *
     * @param startedArrangeBills 已启动的评审安排单
     */
    public void startSendMessage(DynamicObject[] startedArrangeBills) {
        List<Long> applyIds = Arrays.stream(startedArrangeBills).map(bill -> bill.getLong("assessapply.id"))
                .collect(Collectors.toList());
        // Only review bills that belong to the started arrangements' applications and are still in
        // the wait-for-review status are loaded.
        DynamicObject[] examineAssess = ExamineAssessRepository.queryExamineAssess("id,secuser,assessapply",
                new QFilter[]{new QFilter("assessapply", "in", applyIds),
                        new QFilter("examinestatus", "=", ExamStatusEnum.WAIT_EXAM.getValue())});
        List<DynamicObject> msgs = new ArrayList<>(examineAssess.length);
        for (DynamicObject assess : examineAssess) {
            long billId = assess.getLong("id");
            long userId = assess.getLong("secuser.id");
            // Skips bills without a handling user and bills that already have a stored message for
            // this entity. This keeps repeated starts from sending duplicate tasks.
            if (userId == 0L || MsgMaintainRepository.queryMsg("tjga_examineassess", billId) != null) {
                continue;
            }
            long taskId = BizTaskService.createExaminerTask(billId, userId, assess.getString("assessapply.employee.name"),
                    assess.getString("assessapply.billno"));
            // A task id of 0 means nothing was sent. No record is written, so a later call will
            // try that bill again.
            if (taskId != 0L) {
                DynamicObject msg = MsgMaintainRepository.generateEmptyDynamicObject();
                msg.set("msgid", taskId);
                msg.set("billid", billId);
                msg.set("entityname", "tjga_examineassess");
                msg.set("status", "10");
                msgs.add(msg);
            }
        }
        // All message records are saved in one batch after every task has been sent.
        MsgMaintainRepository.save(msgs.toArray(new DynamicObject[0]));
    }
}
