package kd.tdc.tjga.business.domain.assessplan.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 晋升提名领域服务（实体 tjga_promotion）
 */
public interface IPromotionDomainService {

    static IPromotionDomainService getInstance() {
        return new PromotionDomainServiceImpl();
    }

    /**
     * 按id查询晋升提名单
     *
     * @param id          晋升提名单id
     * @param selectProps 查询字段，空串表示全部字段
     * @return 晋升提名单，不存在时为 null
     */
    DynamicObject queryById(long id, String selectProps);
}
