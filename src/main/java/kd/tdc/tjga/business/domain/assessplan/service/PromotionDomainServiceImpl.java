/*
 * Loads one promotion nomination by id through a static helper bound to tjga_promotion; note that
 * queryOne takes the fields first, the reverse of this method's argument order.
 */
package kd.tdc.tjga.business.domain.assessplan.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 晋升提名领域服务实现
 */
public class PromotionDomainServiceImpl implements IPromotionDomainService {

    private static final HRBaseServiceHelper PROMOTION_HELPER = new HRBaseServiceHelper("tjga_promotion");

    @Override
    public DynamicObject queryById(long id, String selectProps) {
        return PROMOTION_HELPER.queryOne(selectProps, id);
    }
}
