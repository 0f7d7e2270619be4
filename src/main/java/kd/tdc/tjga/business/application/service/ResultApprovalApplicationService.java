/*
 * Reads result approval bills and checks whether the current user may operate on one. A lookup by
 * id goes through the approval domain service, while lookups by bill number and existence checks
 * use a static helper bound to the same entity. checkPermission combines a function permission
 * check with an org scope check against the bill's org field, and shows an error when either
 * fails.
 */
package kd.tdc.tjga.business.application.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.business.domain.approvalmanage.service.IApprovalManageDomainService;

/**
 * 结果报批应用服务（实体 tjga_resultapproval）
 */
public class ResultApprovalApplicationService {

    private static final String ENTITY = "tjga_resultapproval";

    /**
     * 职级评定应用的查询权限项
     */
    private static final String PERM_ITEM_ID = "47150e89000000ac";

    /**
     * The helper is static and shared by all instances of this service.
     */
    private static final HRBaseServiceHelper RESULT_APPROVAL_HELPER = new HRBaseServiceHelper(ENTITY);

    /**
     * 按id查询报批单（单据状态、创建人、报批分录的申请单）
     *
     * @param id 报批单id
     * @return 报批单，不存在时为 null
     */
    public DynamicObject querySimpleDynamicObject(Long id) {
        return IApprovalManageDomainService.getInstance().queryApprovalManageById(
                "id,billno,billstatus,creator,approvalentry,approvalentry.applybasedata", id);
    }

    /**
     * 按单据编号查询报批单
     *
     * @param billNo 单据编号
     * @return 报批单，不存在时为 null
     */
    public DynamicObject querySimpleDataByBillNo(String billNo) {
        DynamicObject[] approvals = RESULT_APPROVAL_HELPER.query("id,billno,billstatus,approvalentry,approvalentry.applybasedata",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        // When several bills share the number, the first one returned is used; when none matches,
        // the result is null.
        return approvals.length == 0 ? null : approvals[0];
    }

    /**
     * 报批单是否存在
     *
     * @param id 报批单id
     * @return 存在时为 1，否则为 0
     */
    public int count(Long id) {
        // Returns the number of rows matching the id, loading only the id field.
        return RESULT_APPROVAL_HELPER.query("id", new QFilter[]{new QFilter("id", "=", id)}).length;
    }

    /**
     * 校验当前用户对报批单的操作权限：须有结果报批的权限，且单据组织在有权组织内；无权限时提示
     *
     * @param operateKey 操作标识
     * @param view       报批单视图
     * @return 有权限时为 true
     */
    public boolean checkPermission(String operateKey, IFormView view) {
        long userId = RequestContext.get().getCurrUserId();
        // The app id comes from the form's show parameter, so the result depends on the app the
        // bill was opened from.
        String appId = view.getFormShowParameter().getCheckRightAppId();
        boolean permitted = PermissionServiceHelper.checkPermission(userId, appId, ENTITY, PERM_ITEM_ID);
        if (permitted) {
            // The org scope is queried only after the function permission has passed.
            HasPermOrgResult permOrgResult = PermissionServiceHelper.getAuthorizedBizOrg(userId, "34", appId, ENTITY, PERM_ITEM_ID);
            DynamicObject org = (DynamicObject) view.getModel().getValue("org");
            // Access is granted when the user has permission for all orgs, when the bill has no
            // org, or when the bill's org id is in the permitted set.
            permitted = permOrgResult.hasAllOrgPerm() || org == null
                    || permOrgResult.getHasPermOrgs().contains(org.getLong("id"));
        }
        if (!permitted) {
            // The error is shown only on denial, and the caller still receives false.
            view.showErrorNotification(ResManager.loadKDString("您没有当前结果报批单的操作权限。", "ResultApprovalApplicationService_0",
                    "tdc-tjga-business"));
        }
        return permitted;
    }
}
