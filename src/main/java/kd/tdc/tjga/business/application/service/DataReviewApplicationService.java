/*
 * Quick review of data-review bills. It writes the result, opinion, handler and time onto each
 * bill and saves them. It then runs the "consent" operation on the same ids, and only if that
 * succeeds marks the bills reviewed and saves them again.
 */
package kd.tdc.tjga.business.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tjga.business.domain.datareview.service.IDataReviewDomainService;

/**
 * 资料复核应用服务（实体 tjga_datareview）
 */
public class DataReviewApplicationService {

    private static final String ENTITY = "tjga_datareview";

    /**
     * 复核状态：已复核
     */
    private static final String STATUS_REVIEWED = "20";

    /**
     * 快速复核：写入复核结果、复核意见和处理人，再执行复核（consent）操作；操作成功后改为已复核
     *
     * @param dataReviewIds 资料复核id
     * @param reviewRes     复核结果
     * @param details       复核意见
     * @return 复核操作结果
     */
    public OperationResult quickReviewSubmitBill(List<Long> dataReviewIds, String reviewRes, String details) {
        // An empty field list loads the full bills by id.
        DynamicObject[] dataReviews = IDataReviewDomainService.getInstance().query("", dataReviewIds.toArray());
        // One timestamp and one user apply to the whole batch, so every bill shows the same
        // handling time.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject dataReview : dataReviews) {
            dataReview.set("recheckres", reviewRes);
            dataReview.set("recheckjudge", details);
            dataReview.set("dealuser", userId);
            dataReview.set("dealtime", now);
        }
        // This first save stores the review fields before consent runs, so they remain stored even
        // if the operation fails.
        SaveServiceHelper.save(dataReviews);
        OperateOption option = OperateOption.create();
        // The opinion is also passed to the operation as a variable; null becomes an empty string.
        option.setVariableValue("recheckjudge", details == null ? "" : details);
        OperationResult result = OperationServiceHelper.executeOperate("consent", ENTITY, dataReviewIds.toArray(), option);
        // On failure the bills keep the written fields but not the reviewed status, and the failed
        // result is returned to the caller.
        if (result.isSuccess()) {
            for (DynamicObject dataReview : dataReviews) {
                dataReview.set("recheckstatus", STATUS_REVIEWED);
            }
            SaveServiceHelper.save(dataReviews);
        }
        return result;
    }
}
