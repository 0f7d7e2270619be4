package kd.tdc.tjga.business.application.formservice;

import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限表单服务：当前用户在单据上的数据权限
 */
public class PermissionFormService {

    /**
     * 职级评定应用的查询权限项
     */
    private static final String PERM_ITEM_ID = "47150e89000000ac";

    /**
     * 当前用户对单据基础资料属性的数据规则：有全部组织权限时为 "1 = 1"；否则 HR 业务单元属性为 "id in 有权组织"，
     * 其他属性为 "org in 有权组织"
     *
     * @param entityId 单据标识
     * @param propKey  基础资料属性
     * @return 数据规则
     */
    public QFilter getDataRuleForBdProp(String entityId, String propKey) {
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAuthorizedBizOrg(RequestContext.get().getCurrUserId(),
                "34", "tjga", entityId, PERM_ITEM_ID);
        if (permOrgResult.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("hrbu".equals(propKey) ? "id" : "org", "in", new HashSet<>(permOrgResult.getHasPermOrgs()));
    }
}
