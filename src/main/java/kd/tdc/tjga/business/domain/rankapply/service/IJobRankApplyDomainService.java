package kd.tdc.tjga.business.domain.rankapply.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 职级评定申请领域服务（实体 tjga_empapply）
 */
public interface IJobRankApplyDomainService {

    static IJobRankApplyDomainService getInstance() {
        return new JobRankApplyDomainServiceImpl();
    }

    /**
     * 按id查询申请单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param id           申请单id
     * @return 申请单，不存在时为 null
     */
    DynamicObject queryOne(String selectFields, long id);

    /**
     * 按id集合查询申请单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param ids          申请单id
     * @return 申请单
     */
    DynamicObject[] queryJobRankApplyByIds(String selectFields, List<Long> ids);
}
