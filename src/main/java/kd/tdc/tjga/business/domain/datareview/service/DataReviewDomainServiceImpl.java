/*
 * Reads data review records of entity tjga_datareview by one id, by an array of ids, or by the
 * application they belong to. The application lookup returns the first matching row, or null.
 */
package kd.tdc.tjga.business.domain.datareview.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 资料复核领域服务实现
 */
public class DataReviewDomainServiceImpl implements IDataReviewDomainService {

    private static final HRBaseServiceHelper DATA_REVIEW_HELPER = new HRBaseServiceHelper("tjga_datareview");

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return DATA_REVIEW_HELPER.queryOne(selectFields, pk);
    }

    @Override
    public DynamicObject[] query(String selectFields, Object[] pks) {
        // This builds an id "in" filter, so ids with no record just produce fewer rows.
        return DATA_REVIEW_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", pks)});
    }

    @Override
    public DynamicObject queryByAssessApplyId(long assessApplyId, String selectFields) {
        DynamicObject[] dataReviews = DATA_REVIEW_HELPER.query(selectFields,
                new QFilter[]{new QFilter("assessapply", "=", assessApplyId)});
        return dataReviews.length == 0 ? null : dataReviews[0];
    }
}
