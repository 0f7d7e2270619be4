package kd.tdc.tjga.business.application.service;

/**
 * 单据详情页面记录（页签锁定）：记录哪些页面正在显示某张单据
 */
public interface IApprovalManageApplicationService {

    static IApprovalManageApplicationService getInstance() {
        return new ApprovalManageApplicationServiceImpl();
    }

    /**
     * 记录单据的详情页面
     *
     * @param entityNumber 单据标识
     * @param pkId         单据id
     * @param pageId       页面id
     */
    void addDetailPageRecord(String entityNumber, long pkId, String pageId);

    /**
     * 删除单据的详情页面记录
     *
     * @param entityNumber 单据标识
     * @param pkId         单据id
     * @param pageId       页面id
     */
    void deleteDetailPageRecord(String entityNumber, long pkId, String pageId);
}
