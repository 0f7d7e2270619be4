package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

    /**
     * 记录一条调整日志（不区分组织）
     *
     * @param assessPlanId   评定方案id
     * @param employeeId     员工id
     * @param createType     调整类型（新增、移除、恢复）
     * @param bizType        业务类型
     * @param operatorUserId 操作人用户id
     */
    public static void saveChangeLog(long assessPlanId, long employeeId, String createType, String bizType,
                                     long operatorUserId) {
        saveChangeLog(assessPlanId, employeeId, createType, bizType, operatorUserId, 0L);
    }

    /**
     * 记录一条调整日志
     *
     * @param assessPlanId   评定方案id
     * @param employeeId     员工id
     * @param createType     调整类型（新增、移除、恢复）
     * @param bizType        业务类型
     * @param operatorUserId 操作人用户id
     * @param orgId          组织id，0 表示不记录组织
     */
    public static void saveChangeLog(long assessPlanId, long employeeId, String createType, String bizType,
                                     long operatorUserId, long orgId) {
        DynamicObject changeLog = CHANGE_LOG_HELPER.generateEmptyDynamicObject();
        changeLog.set("assessplan", assessPlanId);
        changeLog.set("employee", employeeId);
        changeLog.set("createtype", createType);
        changeLog.set("biztype", bizType);
        changeLog.set("creator", operatorUserId);
        if (orgId != 0L) {
            changeLog.set("org", orgId);
        }
        changeLog.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{changeLog});
    }

    /**
     * 评定方案是否有调整日志
     *
     * @param assessPlanId 评定方案id
     * @return 有日志时为 true
     */
    public static boolean hasChangeLog(long assessPlanId) {
        return hasChangeLog(assessPlanId, 0L);
    }

    /**
     * 评定方案在组织下是否有调整日志
     *
     * @param assessPlanId 评定方案id
     * @param orgId        组织id，0 表示不限
     * @return 有日志时为 true
     */
    public static boolean hasChangeLog(long assessPlanId, long orgId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("assessplan", "=", assessPlanId));
        if (orgId != 0L) {
            filters.add(new QFilter("org", "=", orgId));
        }
        return CHANGE_LOG_HELPER.query("id", filters.toArray(new QFilter[0])).length > 0;
    }
}
