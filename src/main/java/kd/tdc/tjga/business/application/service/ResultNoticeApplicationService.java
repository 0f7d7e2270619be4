/*
 * Loads the application bills that a result notice page shows, limited to the listed fields,
 * through the apply bill repository.
 */
package kd.tdc.tjga.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;

/**
 * 职级评定结果通知应用服务
 */
public class ResultNoticeApplicationService {

    /**
     * 通知页面用的申请单：评定方案、评定结果、评审意见、员工和晋升职位职等（职级）
     *
     * @param applyIds 申请单id
     * @return 申请单
     */
    public DynamicObject[] getApplyDatas(List<Long> applyIds) {
        return ApplyBillRepository.queryApplyBillByIds("id,assessplan,assessresult,reviewevaluateentry,employee,promoentry",
                applyIds);
    }
}
