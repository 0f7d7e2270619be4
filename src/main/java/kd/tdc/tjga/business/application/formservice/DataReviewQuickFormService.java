/*
 * Binds the shared batch-confirm flow to quick review and sends tjga_datareview to the page as
 * entityNumber.
 */
package kd.tdc.tjga.business.application.formservice;

/**
 * 资料复核列表快速复核（quickreview）确认服务：可复核的是列表缓存 dataReviewIds 中待复核的数据，
 * 确认页填写复核结果（reason）和复核意见（details）
 */
public class DataReviewQuickFormService extends BaseBatchConfirmFormService {

    public DataReviewQuickFormService() {
        super("dataReviewIds", "tjga_datareview", "tjga_allreasonsigconf", "tjga_sigreasonconfirm", "quickreview");
    }
}
