/*
 * Declares batch termination of rank applications and hands out the implementation through a
 * static factory.
 */
package kd.tdc.tjga.business.application.service;

import java.util.List;

/**
 * 职级申报（评定申请单）应用服务
 */
public interface IJobRankApplyApplicationService {

    /**
     * Each call returns a new implementation instance.
     */
    static IJobRankApplyApplicationService getInstance() {
        return new JobRankApplyApplicationServiceImpl();
    }

    /**
     * 批量终止申请单及其在途的复核、评审安排、评审评议、结果决议和报批
     *
     * @param applyIds 申请单id
     * @param reason   终止原因
     */
    void batchTermination(List<Long> applyIds, String reason);
}
