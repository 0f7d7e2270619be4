package kd.tdc.tjga.business.domain.assessplan.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 提名领域服务（实体 tjga_nomination）
 */
public interface INominationDomainService {

    static INominationDomainService getInstance() {
        return new NominationDomainServiceImpl();
    }

    /**
     * 按条件查询提名单
     *
     * @param selectProps 查询字段，空串表示全部字段
     * @param filters     查询条件
     * @return 提名单
     */
    DynamicObject[] queryNominations(String selectProps, QFilter... filters);
}
