/*
 * Binds the confirm flow to batch modification, with batchModification as the close action and
 * tjga_cerapply sent to the page as entityNumber.
 */
package kd.tdc.tjga.business.application.formservice;

/**
 * 评定结果列表修改结果（modification）确认服务：可修改的是列表缓存 applyRetIds 中的申请单，
 * 确认页选择新的评定结果（reason）
 */
public class ModifiationFormService extends BaseBatchConfirmFormService {

    public ModifiationFormService() {
        super("applyRetIds", "tjga_cerapply", "tjga_allreasonsigconf", "tjga_sigreasonconfirm3", "batchModification");
    }
}
