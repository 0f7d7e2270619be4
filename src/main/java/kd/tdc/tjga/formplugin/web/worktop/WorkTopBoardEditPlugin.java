/*
 * Drives a work dashboard that counts records of tjga_cerapply by assessment node and opens the
 * matching list when a count is clicked. Creating new data fills the assessplan combo with plans
 * in the assessing status, plus a leading "0" entry for all of them, and then runs the first count
 * with no plan or org filter. Changes to assessplan or adminorg re-run updateNum with both current
 * selections. For each of five nodes, setControl either writes a count into the node's label or
 * hides that label when the user lacks the permission. Clicks on either label of a node open the
 * list in a new tab with the current selections.
 */
package kd.tdc.tjga.formplugin.web.worktop;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.service.PermissionApplicationService;
import kd.tdc.tjga.business.domain.assessplan.AssessPlanRepository;
import kd.tdc.tjga.business.domain.rankapply.JobRankApplyRepository;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;

/**
 * 我的工作台仪表盘插件
 */
public final class WorkTopBoardEditPlugin extends HRDataBaseEdit {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化组件
        this.initAssessPlanEnum();
        // "0" selects the all-plans entry that initAssessPlanEnum put at index 0, and updateNum(0,
        // 0) applies neither the plan filter nor the org filter, so the first counts cover every
        // assessing plan.
        this.getModel().setValue("assessplan", "0");
        this.updateNum(0, 0);
    }

    /**
     * 从方案表中获取：进行中的方案
     */
    private void initAssessPlanEnum() {
        // 进行中的方案
        String selectFields = "name,id";
        // Only plans in the assessing status become options, and this status matches the filter
        // that setControl applies when no single plan is chosen.
        QFilter qFilter = new QFilter("planstatus", "=", AssessPlanStatusEnum.ASSESSING.getValue());
        DynamicObject[] assessPlans = AssessPlanRepository.queryAssessPlans(selectFields, new QFilter[]{qFilter});
        List<ComboItem> comboItems = Arrays.stream(assessPlans).map(plan -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(plan.getString("name")));
            comboItem.setValue(plan.getString("id"));
            return comboItem;
        }).collect(Collectors.toList());
        ComboItem defaultAll = new ComboItem();
        defaultAll.setCaption(new LocaleString(ResManager.loadKDString("全部进行中的计划", "WorkTopBoardEditPlugin_0", "tdc-tjga-formplugin", new Object[0])));
        defaultAll.setValue("0");
        // Putting the entry at index 0 makes it the first option, and its value "0" parses to plan
        // id 0 in propertyChanged.
        comboItems.add(0, defaultAll);
        ComboEdit comboEdit = this.getView().getControl("assessplan");
        comboEdit.setComboItems(comboItems);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        long assessPlanId;
        long adminOrgId;
        if (HRStringUtils.equals(key, "assessplan")) {
            // 测评计划
            String newAssessPlanStr = (String) changeSet[0].getNewValue();
            // An empty value is treated the same as the "0" entry: id 0 means all assessing plans.
            assessPlanId = HRStringUtils.isEmpty(newAssessPlanStr) ? 0L : Long.parseLong(newAssessPlanStr);
            // The org is read from the model, so a plan change keeps whatever org is already
            // selected.
            adminOrgId = this.getModel().getDataEntity().getLong("adminorg.id");
            this.updateNum(assessPlanId, adminOrgId);
        } else if (HRStringUtils.equals(key, "adminorg")) {
            // 行政组织
            DynamicObject newAdminOrg = (DynamicObject) changeSet[0].getNewValue();
            // A cleared org gives id 0, and setControl then adds no org condition.
            adminOrgId = Objects.isNull(newAdminOrg) ? 0L : newAdminOrg.getLong("id");
            String assessPlanIdStr = this.getModel().getDataEntity().getString("assessplan");
            assessPlanId = HRStringUtils.isEmpty(assessPlanIdStr) ? 0L : Long.parseLong(assessPlanIdStr);
            this.updateNum(assessPlanId, adminOrgId);
        }
    }

    /**
     * Each node has a count label and a matching "noperm" label. setControl makes sure at most one
     * of the two stays visible.
     */
    private void updateNum(long assessPlanId, long adminOrgId) {
        long userId = RequestContext.get().getCurrUserId();
        this.setControl(assessPlanId, adminOrgId, userId, "applynum", "applynumnoperm", AssessNodeEnum.EMPAPPLY.getValue());
        this.setControl(assessPlanId, adminOrgId, userId, "rechecknum", "rechecknumnoperm", AssessNodeEnum.DATAREVIEW.getValue());
        this.setControl(assessPlanId, adminOrgId, userId, "arrangenum", "arrangenumnoperm", AssessNodeEnum.REVIEW_ARRANGE.getValue());
        this.setControl(assessPlanId, adminOrgId, userId, "examinenum", "examinenumnoperm", AssessNodeEnum.REVIEW.getValue());
        this.setControl(assessPlanId, adminOrgId, userId, "approvalnum", "approvalnumnoperm", AssessNodeEnum.RESULT_APPROVAL.getValue());
    }

    private void setControl(long assessPlanId, long adminOrgId, long userId, String permField, String noPermField, String assessNode) {
        String checkRightAppId = this.getView().getFormShowParameter().getCheckRightAppId();
        // The check uses the app id from the show parameters and a fixed entity and permission
        // item. It does not depend on the node, so all five calls get the same answer.
        boolean permission = PermissionServiceHelper.checkPermission(userId, checkRightAppId, "tjga_cerapply", "47150e89000000ac");
        if (!permission) {
            // This hides only the count label and leaves the noperm label visible, so no query is
            // run for a user without the permission.
            this.getView().setVisible(Boolean.FALSE, new String[]{permField});
            return;
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{noPermField});
        // 行数据权限
        QFilter dataRuleQFilter = PermissionApplicationService.dataRuleQfilter("tjga", "tjga_cerapply", "47150e89000000ac");
        // 负责组织权限
        QFilter orgPermissionQFilter = PermissionApplicationService.bosOrgQFilter("tjga", "tjga_cerapply", "47150e89000000ac", "org");

        // 测评环节条件
        QFilter nodeFilter = new QFilter("assessnode", "=", assessNode);
        // For example, plan 0 together with org 0 counts every record at this node across all
        // assessing plans. Choosing plan 123 limits the count to that plan, whatever its status.
        if (assessPlanId != 0L) {
            QFilter planQFilter = new QFilter("assessplan", "=", assessPlanId);
            nodeFilter.and(planQFilter);
        } else {
            QFilter planStatus = new QFilter("assessplan.planstatus", "=", AssessPlanStatusEnum.ASSESSING.getValue());
            nodeFilter.and(planStatus);
        }
        // 测评组织查询条件
        if (adminOrgId != 0L) {
            QFilter orgFilter = new QFilter("talentfileid.empposrel.adminorg", "=", adminOrgId);
            nodeFilter.and(orgFilter);
        }
        // The count is the length of the fetched id array, so every matching row is loaded just to
        // be counted. All three filters are passed together.
        int num = JobRankApplyRepository.queryJobRankApply("id", new QFilter[]{nodeFilter, dataRuleQFilter, orgPermissionQFilter}).length;
        Label label = this.getControl(permField);
        label.setText(String.valueOf(num));
    }


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The noperm labels are also registered, so users without the permission can still click
        // through to the list.
        this.addClickListeners(new String[]{"applynum", "rechecknum", "arrangenum", "examinenum", "approvalnum", "applynumnoperm", "rechecknumnoperm", "arrangenumnoperm", "examinenumnoperm", "approvalnumnoperm"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Removing "noperm" maps for example "applynumnoperm" to "applynum", so both labels of a
        // node reach the same case.
        key = key.replace("noperm", "");
        switch (key) {
            case "applynum":
                switch2Form(AssessNodeEnum.EMPAPPLY.getValue());
                break;
            case "rechecknum":
                switch2Form(AssessNodeEnum.DATAREVIEW.getValue());
                break;
            case "arrangenum":
                switch2Form(AssessNodeEnum.REVIEW_ARRANGE.getValue());
                break;
            case "examinenum":
                switch2Form(AssessNodeEnum.REVIEW.getValue());
                break;
            case "approvalnum":
                switch2Form(AssessNodeEnum.RESULT_APPROVAL.getValue());
                break;
            default:
                break;
        }
    }

    private void switch2Form(String assessNode) {

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("tjga_cerapply");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> params = new HashMap(16);
        params.put("fromWorktop", "1");
        // The raw assessplan value, which is either a plan id or "0", is passed under the key
        // "assessplan.name". Both values are read from the model at click time.
        params.put("assessplan.name", this.getModel().getDataEntity().getString("assessplan"));
        params.put("adminorg", this.getModel().getDataEntity().getString("adminorg.id"));
        // "fromWorktop" and assessnode travel as custom params. How they are used is up to the
        // opened list form.
        params.put("assessnode", assessNode);

        listShowParameter.setCustomParams(params);
        this.getView().showForm(listShowParameter);
    }
}
