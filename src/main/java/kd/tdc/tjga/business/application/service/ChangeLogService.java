package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 调整日志服务：提名、晋升的人员增删记录（实体 tjga_changelog）
 */
public final class ChangeLogService {

    private static final HRBaseServiceHelper CHANGE_LOG_HELPER = new HRBaseServiceHelper("tjga_changelog");

    private ChangeLogService() {
    }

    /**
     * 查询评定方案的调整日志，按创建时间倒序
     *
     * @param assessPlanId 评定方案id
     * @param bizType      业务类型
     * @param orgId        组织id，0 表示不限
     * @param creatorId    创建人id，0 表示不限
     * @return 调整日志
     */
    public static DynamicObject[] queryChangeLogByPlan(long assessPlanId, String bizType, long orgId, long creatorId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("assessplan", "=", assessPlanId));
        filters.add(new QFilter("biztype", "=", bizType));
        if (orgId != 0L) {
            filters.add(new QFilter("org", "=", orgId));
        }
        if (creatorId != 0L) {
            filters.add(new QFilter("creator", "=", creatorId));
        }
        return CHANGE_LOG_HELPER.query("id,assessplan,employee,createtype,biztype,creator,org,createtime",
                filters.toArray(new QFilter[0]), "createtime desc");
    }
}
