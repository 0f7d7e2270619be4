package kd.tdc.tjga.business.application.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 初始报批（人选报批记录）应用服务（实体 tjga_initapproval）
 */
public interface IInitApprovalApplicationService {

    static IInitApprovalApplicationService getInstance() {
        return new InitApprovalApplicationServiceImpl();
    }

    /**
     * 保存报批记录
     *
     * @param initApprovals 报批记录
     */
    void save(DynamicObject[] initApprovals);

    /**
     * 按id查询报批记录
     *
     * @param selectFields 查询字段
     * @param pks          报批记录id
     * @return 报批记录
     */
    DynamicObject[] query(String selectFields, Object[] pks);

    /**
     * 按条件查询报批记录
     *
     * @param selectFields 查询字段
     * @param filters      查询条件
     * @return 报批记录
     */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    /**
     * 按id查询一条报批记录
     *
     * @param selectFields 查询字段
     * @param pk           报批记录id
     * @return 报批记录，不存在时为 null
     */
    DynamicObject queryOne(String selectFields, Object pk);

    /**
     * 查询申请单的报批记录
     *
     * @param assessApplyIds 申请单id
     * @param selectFields   查询字段
     * @return 申请单id → 报批记录
     */
    Map<Long, DynamicObject> queryByAssessApplyIds(List<Long> assessApplyIds, String selectFields);
}
