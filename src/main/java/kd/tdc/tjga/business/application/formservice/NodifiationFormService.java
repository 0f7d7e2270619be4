/*
 * Uses the single page tjga_sigreasonconfirmntf whether or not every row is eligible, with close
 * action batchNotification and no entityNumber.
 */
package kd.tdc.tjga.business.application.formservice;

/**
 * 评定结果列表发起通知（notification）确认服务：可通知的是列表缓存 applyNotificationIds 中的申请单，
 * 确认页选择是否重复发送（reason）
 */
public class NodifiationFormService extends BaseBatchConfirmFormService {

    public NodifiationFormService() {
        super("applyNotificationIds", null, "tjga_sigreasonconfirmntf", "tjga_sigreasonconfirmntf", "batchNotification");
    }
}
