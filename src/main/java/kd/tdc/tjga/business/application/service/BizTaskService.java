/*
 * Static helpers around the workflow message center for reviewer to-do tasks. One builds a review
 * task addressed to a single reviewer and returns its id. The other hands an existing task from
 * one user to another.
 */
package kd.tdc.tjga.business.application.service;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 业务待办服务：评审评议的评委待办
 */
public final class BizTaskService {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private BizTaskService() {
    }

    /**
     * 把评委待办转交给新评委
     *
     * @param oldTaskId 待办id
     * @param oldUserId 原评委用户id
     * @param newUserId 新评委用户id
     */
    public static void transferExaminerTask(long oldTaskId, long oldUserId, long newUserId) {
        MessageCenterServiceHelper.transferTask(oldTaskId, oldUserId, newUserId);
    }

    /**
     * 给评委发送评审评议待办
     *
     * @param examineAssessId 评审评议单id
     * @param userId          评委用户id
     * @param employeeName    申请人姓名
     * @param billNo          申请单编号
     * @return 待办id，0 表示未发送
     */
    public static long createExaminerTask(long examineAssessId, long userId, String employeeName, String billNo) {
        MessageInfo task = new MessageInfo();
        task.setType("task");
        // The title and content are localized resource strings, with the employee name and bill
        // number filled into their placeholders.
        task.setTitle(ResManager.loadKDString("评审评议：{0}（{1}）", "BizTaskService_0", "tdc-tjga-business",
                employeeName, billNo));
        task.setContent(ResManager.loadKDString("请对{0}的职级申报进行评审评议。", "BizTaskService_1", "tdc-tjga-business",
                employeeName));
        task.setUserIds(Collections.singletonList(userId));
        // The sender is the current request's user, so this must run inside a request context.
        task.setSenderId(RequestContext.get().getCurrUserId());
        // The entity number and bill id tie the task to the review bill it concerns.
        task.setEntityNumber("tjga_examineassess");
        task.setBizDataId(examineAssessId);
        Long taskId = MessageCenterServiceHelper.sendMessage(task);
        // A null id from the message center becomes 0, which callers read as "not sent".
        return taskId == null ? 0L : taskId;
    }
}
