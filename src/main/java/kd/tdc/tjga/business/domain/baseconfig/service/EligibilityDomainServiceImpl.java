/*
 * Queries eligibility headers and their entry rows through two helpers, one per entity. An id
 * lookup returns a map keyed by each row's id. A boid lookup keeps only the current-version row.
 */
package kd.tdc.tjga.business.domain.baseconfig.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任职资格领域服务实现
 */
public class EligibilityDomainServiceImpl implements IEligibilityDomainService {

    private static final HRBaseServiceHelper ELIGIBILITY_HELPER = new HRBaseServiceHelper("tjga_eligibility");

    private static final HRBaseServiceHelper ELIGIBILITY_ENTRY_HELPER = new HRBaseServiceHelper("tjga_eligibilityentry");

    @Override
    public DynamicObject[] queryEligibilityEntryDys(String selectFields, QFilter[] filters) {
        return ELIGIBILITY_ENTRY_HELPER.query(selectFields, filters);
    }

    @Override
    public Map<Long, DynamicObject> queryEligibilitysById(String selectFields, List<Long> ids) {
        // The merge function keeps the first object when two rows share an id, so toMap does not
        // throw on duplicates.
        DynamicObject[] eligibilities = ELIGIBILITY_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        return Arrays.stream(eligibilities)
                .collect(Collectors.toMap(eligibility -> eligibility.getLong("id"), eligibility -> eligibility, (v1, v2) -> v1));
    }

    @Override
    public DynamicObject queryEligibilityByBoId(String selectFields, long boid) {
        // The boid filter plus the current-version flag narrow the result to the live version; if
        // several rows still match, the first is returned.
        DynamicObject[] eligibilities = ELIGIBILITY_HELPER.query(selectFields,
                new QFilter[]{new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "1")});
        return eligibilities.length == 0 ? null : eligibilities[0];
    }
}
