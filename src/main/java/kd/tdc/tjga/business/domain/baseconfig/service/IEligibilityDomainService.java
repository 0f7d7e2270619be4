package kd.tdc.tjga.business.domain.baseconfig.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 任职资格领域服务：任职资格（tjga_eligibility）及其职级/职等分录（tjga_eligibilityentry）
 */
public interface IEligibilityDomainService {

    static IEligibilityDomainService getInstance() {
        return new EligibilityDomainServiceImpl();
    }

    /**
     * 按条件查询任职资格分录（含条件分录 entryentity）
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param filters      查询条件
     * @return 任职资格分录
     */
    DynamicObject[] queryEligibilityEntryDys(String selectFields, QFilter[] filters);

    /**
     * 按id查询任职资格
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param ids          任职资格id
     * @return id 到任职资格的映射
     */
    Map<Long, DynamicObject> queryEligibilitysById(String selectFields, List<Long> ids);

    /**
     * 按boid查询任职资格的当前版本
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param boid         任职资格boid
     * @return 当前版本，不存在时为 null
     */
    DynamicObject queryEligibilityByBoId(String selectFields, long boid);
}
