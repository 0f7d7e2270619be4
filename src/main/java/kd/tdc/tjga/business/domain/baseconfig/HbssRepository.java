/*
 * Reads capability groups and capability items through two helpers, one per entity. The group
 * lookup returns only id and name for a set of group ids. The item lookup keeps only rows flagged
 * as the current version, so each boid yields its live version together with its sourcevid.
 */
package kd.tdc.tjga.business.domain.baseconfig;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 能力素质基础资料仓储：能力项（hbss_capacityitem）、能力组（hbss_capacitygroup）
 */
public final class HbssRepository {

    private static final HRBaseServiceHelper CAPACITY_ITEM_HELPER = new HRBaseServiceHelper("hbss_capacityitem");

    private static final HRBaseServiceHelper CAPACITY_GROUP_HELPER = new HRBaseServiceHelper("hbss_capacitygroup");

    private HbssRepository() {
    }

    /**
     * 查询能力组的id、名称
     *
     * @param groupIds 能力组id
     * @return 能力组
     */
    public static DynamicObject[] queryGroupMsg(Set<Long> groupIds) {
        return CAPACITY_GROUP_HELPER.query("id,name", new QFilter[]{new QFilter("id", "in", groupIds)});
    }

    /**
     * 查询能力项的当前版本
     *
     * @param boids 能力项boid
     * @return 能力项当前版本（含 boid、sourcevid）
     */
    public static DynamicObject[] queryCapacityItems(List<Long> boids) {
        // Both filters apply together, so a boid with no current-version row contributes no
        // result.
        return CAPACITY_ITEM_HELPER.query("id,boid,sourcevid",
                new QFilter[]{new QFilter("boid", "in", boids), new QFilter("iscurrentversion", "=", "1")});
    }
}
