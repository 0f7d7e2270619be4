/*
 * Serves application bills of entity tjga_empapply by one id or by a list of ids, handing both
 * straight to the application bill repository. The single long id is boxed when it is passed as
 * Object.
 */
package kd.tdc.tjga.business.domain.rankapply.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;

/**
 * 职级评定申请领域服务实现
 */
public class JobRankApplyDomainServiceImpl implements IJobRankApplyDomainService {

    @Override
    public DynamicObject queryOne(String selectFields, long id) {
        return ApplyBillRepository.queryApplyBillById(selectFields, id);
    }

    @Override
    public DynamicObject[] queryJobRankApplyByIds(String selectFields, List<Long> ids) {
        return ApplyBillRepository.queryApplyBillByIds(selectFields, ids);
    }
}
