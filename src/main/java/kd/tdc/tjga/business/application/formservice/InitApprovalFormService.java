/*
 * Uses tjga_sigreasonconfirm for both outcomes and sends no entityNumber, so the page differs only
 * in its count parameters.
 */
package kd.tdc.tjga.business.application.formservice;

/**
 * 结果报批列表发起报批（initapproval）确认服务：可报批的是列表缓存 initApprovalIds 中待报批的数据，
 * 确认后再次执行报批，由列表打开结果报批单
 */
public class InitApprovalFormService extends BaseBatchConfirmFormService {

    public InitApprovalFormService() {
        super("initApprovalIds", null, "tjga_sigreasonconfirm", "tjga_sigreasonconfirm", "initapproval");
    }
}
