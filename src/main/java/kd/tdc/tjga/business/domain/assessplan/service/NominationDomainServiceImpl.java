/*
 * Implements nomination queries by passing the field list and any number of filters to a static
 * helper bound to tjga_nomination.
 */
package kd.tdc.tjga.business.domain.assessplan.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 提名领域服务实现
 */
public class NominationDomainServiceImpl implements INominationDomainService {

    private static final HRBaseServiceHelper NOMINATION_HELPER = new HRBaseServiceHelper("tjga_nomination");

    @Override
    public DynamicObject[] queryNominations(String selectProps, QFilter... filters) {
        return NOMINATION_HELPER.query(selectProps, filters);
    }
}
