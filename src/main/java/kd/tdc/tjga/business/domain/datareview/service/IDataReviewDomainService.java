package kd.tdc.tjga.business.domain.datareview.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资料复核领域服务（实体 tjga_datareview）
 */
public interface IDataReviewDomainService {

    static IDataReviewDomainService getInstance() {
        return new DataReviewDomainServiceImpl();
    }

    /**
     * 按id查询资料复核
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param pk           资料复核id
     * @return 资料复核，不存在时为 null
     */
    DynamicObject queryOne(String selectFields, Object pk);

    /**
     * 按id集合查询资料复核
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param pks          资料复核id
     * @return 资料复核
     */
    DynamicObject[] query(String selectFields, Object[] pks);

    /**
     * 查询申请单的资料复核
     *
     * @param assessApplyId 申请单id
     * @param selectFields  查询字段，空串表示全部字段
     * @return 资料复核，不存在时为 null
     */
    DynamicObject queryByAssessApplyId(long assessApplyId, String selectFields);
}
