package kd.tdc.tjga.business.domain.baseconfig.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 职级标准领域服务（实体 tjga_rankstandardinfo）
 */
public interface IRankStandardDomainService {

    static IRankStandardDomainService getInstance() {
        return new RankStandardDomainServiceImpl();
    }

    /**
     * 按id查询职级标准
     *
     * @param selectFields 查询字段，空串表示全部字段（含分录）
     * @param id           职级标准id
     * @return 职级标准，不存在时为 null
     */
    DynamicObject queryRankStandardById(String selectFields, long id);

    /**
     * 按条件查询职级标准
     *
     * @param selectFields 查询字段，空串表示全部字段（含分录）
     * @param filters      查询条件
     * @return 职级标准
     */
    DynamicObject[] queryRankStandards(String selectFields, QFilter[] filters);

    /**
     * 查询职位当前生效的职级标准（当前版本、已审核）
     *
     * @param selectFields 查询字段，空串表示全部字段（含分录）
     * @param jobId        职位id
     * @return 职级标准，没有时为 null
     */
    DynamicObject queryRankStandardByJobId(String selectFields, long jobId);

    /**
     * 查询多个职位当前生效的职级标准（当前版本、已审核）
     *
     * @param selectFields 查询字段，空串表示全部字段（含分录）
     * @param jobIds       职位id
     * @return 职位id 到职级标准的映射，没有职级标准的职位不在其中
     */
    Map<Long, DynamicObject> queryRankStandardByJobIds(String selectFields, List<Long> jobIds);
}
