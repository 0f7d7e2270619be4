/*
 * Builds and sends a rank assessment result notice through the platform message center. The short
 * overload passes an empty business parameter map to the full one. The full overload picks leader
 * or staff text by template number, addresses the listed users with the current user as sender,
 * links the message to the apply bill, and merges params with busParams.
 */
package kd.tdc.tjga.business.application.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息服务：发送职级评定结果通知
 */
public final class SendMessageService {

    private SendMessageService() {
    }

    /**
     * 发送消息
     *
     * @param applyId         申请单id
     * @param templateNumber  消息模板：tjga_resultnotice_leader 给直接领导，tjga_resultnotice_staff 给员工
     * @param receiverUserIds 接收人用户id
     * @param params          打开消息页面的参数（formId、templateNumber、evalPlanId、empApplyId）
     */
    public static void sendMessage(long applyId, String templateNumber, List<Long> receiverUserIds,
                                   Map<String, Object> params) {
        // The empty map gives the full overload's merge nothing to add.
        sendMessage(applyId, templateNumber, receiverUserIds, params, new HashMap<>(0));
    }

    /**
     * 发送消息
     *
     * @param applyId         申请单id
     * @param templateNumber  消息模板：tjga_resultnotice_leader 给直接领导，tjga_resultnotice_staff 给员工
     * @param receiverUserIds 接收人用户id
     * @param params          打开消息页面的参数（formId、templateNumber、evalPlanId、empApplyId）
     * @param busParams       业务参数（如 empApplyIds），随消息保存
     */
    public static void sendMessage(long applyId, String templateNumber, List<Long> receiverUserIds,
                                   Map<String, Object> params, Map<String, Object> busParams) {
        // Any template number other than the leader one, including null, gets the staff text.
        boolean toLeader = "tjga_resultnotice_leader".equals(templateNumber);
        MessageInfo message = new MessageInfo();
        message.setType("message");
        message.setTitle(ResManager.loadKDString("职级评定结果通知", "SendMessageService_0", "tdc-tjga-business"));
        message.setContent(toLeader
                ? ResManager.loadKDString("您部门员工的职级评定结果已发布，请查看。", "SendMessageService_1", "tdc-tjga-business")
                : ResManager.loadKDString("您的职级评定结果已发布，请查看。", "SendMessageService_2", "tdc-tjga-business"));
        message.setUserIds(receiverUserIds);
        message.setSenderId(RequestContext.get().getCurrUserId());
        // The message is tied to the tjga_empapply entity and the given apply id as its business
        // data.
        message.setEntityNumber("tjga_empapply");
        message.setBizDataId(applyId);
        // params is copied, so the caller's map is not changed. busParams is added afterwards, so
        // when both maps hold the same key, for example "formId", the busParams value wins.
        Map<String, Object> messageParams = new HashMap<>(params);
        messageParams.putAll(busParams);
        message.setParams(messageParams);
        MessageCenterServiceHelper.sendMessage(message);
    }
}
