/*
 * Binds the shared batch-confirm flow to resolution adjustment. It opens tjga_allreasonsigconf2
 * when every selected row is eligible and tjga_sigreasonconfirm2 otherwise.
 */
package kd.tdc.tjga.business.application.formservice;

/**
 * 结果报批列表调整决议结果（adjust_resolution_result）确认服务：可调整的是列表缓存 initApprovalIds 中待报批的数据，
 * 确认页填写决议结果（reason）和综合评价（details）
 */
public class AdjustResolutionResultFormService extends BaseBatchConfirmFormService {

    public AdjustResolutionResultFormService() {
        super("initApprovalIds", "tjga_initapproval", "tjga_allreasonsigconf2", "tjga_sigreasonconfirm2",
                "adjust_resolution_result");
    }
}
