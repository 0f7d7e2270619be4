/*
 * Runs the popup for nominating one employee for promotion, and on confirm hands a map of field
 * values back to the form that opened it. The opener supplies two custom parameters: "basedOn"
 * chooses grade or level mode, and "assessPlanId" names the current plan. registerListener routes
 * the talent file, grade and level pickers to beforeF7Select, which limits the grade or level
 * choices to the range of the suggested job. afterBindData uses "basedOn" to show only one of
 * grade or level and to drop one advice option. propertyChanged clears both picks when the job
 * changes. afterDoOperation checks required fields and duplicates, adds data from
 * EmployeeInfoFillService, then returns the map and closes.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.SupAdviceEnum;
import kd.tdc.tjga.formplugin.web.promotion.dto.EmployeeInfoDTO;
import kd.tdc.tjga.formplugin.web.promotion.service.EmployeeInfoFillService;

/**
 * 提名晋升
 * 提名人才弹出页
 **/
public final class ProNominateAddEmpEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(ProNominateAddEmpEdit.class);

    /**
     * Both this key and OPERATE_BTNOK start the same validate-and-return flow in afterDoOperation.
     */
    private static final String OPERATE_CONFIRM = "confirm";

    private static final String OPERATE_BTNOK = "btnok";

    private static final String FIELD_TALENTFILE = "talentfile";

    private static final String FIELD_SUPADVICE = "supadvice";

    /**
     * 提名人建议职位
     */
    private static final String FIELD_SUPJOB = "supjob";

    /**
     * 提名人建议职等
     */
    private static final String FIELD_SUPJOBGRADE = "supjobgrade";

    /**
     * 提名人建议职级
     */
    private static final String FIELD_SUPJOBLEVEL = "supjoblevel";

    /**
     * 提名原因
     */
    private static final String FIELD_SUPREASON = "supreason";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener object serves all three pickers, so beforeF7Select has to branch on the
        // property name.
        BasedataEdit talentfileEdit = this.getControl(FIELD_TALENTFILE);
        talentfileEdit.addBeforeF7SelectListener(this);

        BasedataEdit supjobgrade = this.getControl(FIELD_SUPJOBGRADE);
        supjobgrade.addBeforeF7SelectListener(this);

        BasedataEdit supjoblevel = this.getControl(FIELD_SUPJOBLEVEL);
        supjoblevel.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        // The talent file picker only gets the status filter and returns early, so the job range
        // filter below never applies to it.
        if (FIELD_TALENTFILE.equals(fieldName)) {
            addTalentFileDirectFilter(event);
            return;
        }
        // 过滤建议职等、职级时
        if (!FIELD_SUPJOBGRADE.equals(fieldName) && !FIELD_SUPJOBLEVEL.equals(fieldName)) {
            return;
        }
        // With no suggested job there is no range to apply, so the grade or level list opens
        // unfiltered.
        Object supjob = getModel().getValue(FIELD_SUPJOB);
        if (supjob == null) {
            return;
        }
        DynamicObject supjobDy = (DynamicObject) supjob;
        // Loads the job's hbjm_jobhr record with only the scheme and low/high bound fields, which
        // the range lookup below needs.
        DynamicObject jobObj = BusinessDataServiceHelper.loadSingle(supjobDy.get("id"),
                "hbjm_jobhr",
                "id,jobgradescm,joblevelscm,lowjobgrade,highjobgrade,lowjoblevel,highjoblevel");
        if (jobObj == null) {
            return;
        }
        // The grade and level cases differ only in these five keys. For example, opening
        // supjoblevel uses joblevelscm, lowjoblevel.id to highjoblevel.id, joblevel_seq, and sorts
        // by "joblevelseq asc".
        String scmField, lowKey, highKey, sortKey, sortStr;
        if (FIELD_SUPJOBGRADE.equals(fieldName)) {
            scmField = "jobgradescm";
            lowKey = "lowjobgrade.id";
            highKey = "highjobgrade.id";
            sortKey = "jobgrade_seq";
            sortStr = "jobgradeseq asc";
        } else {
            scmField = "joblevelscm";
            lowKey = "lowjoblevel.id";
            highKey = "highjoblevel.id";
            sortKey = "joblevel_seq";
            sortStr = "joblevelseq asc";
        }
        // A job with no grade or level scheme leaves the picker unfiltered.
        DynamicObject scmObj = jobObj.getDynamicObject(scmField);
        if (scmObj == null) {
            return;
        }
        List<Long> ids = new BatchChangeGradeLevelFormService()
                .getGradeOrLevelRangeIds(jobObj, lowKey, highKey, sortKey, scmObj);
        // Only the ids returned for this job's bounds can be picked, and the list is ordered by
        // the sequence column.
        event.getCustomQFilters().add(new QFilter("id", "in", ids));
        ListShowParameter formShowParameter = event.getFormShowParameter();
        formShowParameter.getListFilterParameter().setOrderBy(sortStr);
    }

    /**
     * 提名人才选择员工直接过滤
     * */
    private void addTalentFileDirectFilter(BeforeF7SelectEvent event) {
        //直接过滤生效数据
        event.getCustomQFilters().add(new QFilter("datastatus", "=", "1"));
    }

    /**
     * 重写父类方法
     * 1、根据基于过滤提名人晋升建议
     * 2、根据基于显示职等、职级
     *
     * @param evt afterBindData
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Any value other than the LEVEL code, including null, is treated as grade mode, both here
        // and in afterDoOperation.
        String basedOn = (String) this.getView().getFormShowParameter().getCustomParam("basedOn");

        boolean isBasedOnLevel = HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());

        // 根据基于判断是否显示职等
        if (isBasedOnLevel) {
            this.getView().setVisible(Boolean.FALSE, FIELD_SUPJOBGRADE);
            this.getView().setVisible(Boolean.TRUE, FIELD_SUPJOBLEVEL);
        } else {
            this.getView().setVisible(Boolean.FALSE, FIELD_SUPJOBLEVEL);
            this.getView().setVisible(Boolean.TRUE, FIELD_SUPJOBGRADE);
        }

        // 根据基于过滤提名晋升建议
        String excludeValue = isBasedOnLevel ? SupAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue()
                : SupAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue();
        ComboProp comboProp = (ComboProp) this.getModel().getProperty(FIELD_SUPADVICE);
        List<ValueMapItem> valueMapItemList = comboProp.getComboItems();
        // Copies each remaining item's image key, name, value and visibility into a new ComboItem
        // list for the control. This code does not change the property's own item list.
        List<ComboItem> comboItemList = valueMapItemList.stream()
                .filter(row -> !HRStringUtils.equals(row.getValue(), excludeValue))
                .map(row -> new ComboItem(row.getImageKey(), row.getName(), row.getValue(), row.isItemVisible()))
                .collect(Collectors.toList());
        ComboEdit supAdviceEdit = this.getControl(FIELD_SUPADVICE);
        supAdviceEdit.setComboItems(comboItemList);
    }

    /**
     * 属性值改变刷新数据视图事件 - 页面控制
     *
     * @param e the PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The allowed grade and level range depends on the job, so an earlier pick could fall
        // outside the new job's range. Both picks are cleared, even though only one is shown.
        if (FIELD_SUPJOB.equals(name)) {
            this.getModel().setValue(FIELD_SUPJOBGRADE, null);
            this.getModel().setValue(FIELD_SUPJOBLEVEL, null);
        }
    }

    /**
     * 页面操作事件
     *
     * @param args the AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Any other operation passes through without validation.
        if (!OPERATE_CONFIRM.equals(operateKey) && !OPERATE_BTNOK.equals(operateKey)) {
            return;
        }
        // 校验必填
        String basedOn = (String) this.getView().getFormShowParameter().getCustomParam("basedOn");

        // Gathers every missing field so that one tip names them all, for example
        // "请填写必填字段：员工、提名人建议职位".
        List<String> missingFields = new ArrayList<>();

        DynamicObject talentfile = (DynamicObject) this.getModel().getValue(FIELD_TALENTFILE);
        if (talentfile == null) {
            missingFields.add(ResManager.loadKDString("员工", "ProNominateAddEmpEdit_field_employee",
                    "tdc-tjga-formplugin", new Object[0]));
        }

        Object supAdviceObj = this.getModel().getValue(FIELD_SUPADVICE);
        // Converting with toString, then checking for empty, catches both a null value and an
        // empty string.
        String supAdvice = supAdviceObj == null ? null : supAdviceObj.toString();
        if (HRStringUtils.isEmpty(supAdvice)) {
            missingFields.add(ResManager.loadKDString("提名人晋升建议", "ProNominateAddEmpEdit_field_supadvice",
                    "tdc-tjga-formplugin", new Object[0]));
        }

        DynamicObject supJob = (DynamicObject) this.getModel().getValue(FIELD_SUPJOB);
        if (supJob == null) {
            missingFields.add(ResManager.loadKDString("提名人建议职位", "ProNominateAddEmpEdit_field_supjob",
                    "tdc-tjga-formplugin", new Object[0]));
        }

        // 根据基于校验建议职级或建议职等必填
        DynamicObject supJobGrade = (DynamicObject) this.getModel().getValue(FIELD_SUPJOBGRADE);
        DynamicObject supJobLevel = (DynamicObject) this.getModel().getValue(FIELD_SUPJOBLEVEL);
        // Only the field that afterBindData made visible is required. Level mode needs
        // supjoblevel; every other mode needs supjobgrade.
        if (HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode())) {
            if (supJobLevel == null) {
                missingFields.add(ResManager.loadKDString("提名人建议职级", "ProNominateAddEmpEdit_field_supjoblevel",
                        "tdc-tjga-formplugin", new Object[0]));
            }
        } else {
            if (supJobGrade == null) {
                missingFields.add(ResManager.loadKDString("提名人建议职等", "ProNominateAddEmpEdit_field_supjobgrade",
                        "tdc-tjga-formplugin", new Object[0]));
            }
        }

        // 如果有未填写的必填字段，则显示提示消息并终止操作
        if (!missingFields.isEmpty()) {
            String fieldNames = String.join("、", missingFields);
            String msg = ResManager.loadKDString("请填写必填字段：", "ProNominateAddEmpEdit_0", "tdc-tjga-formplugin",
                    new Object[0]) + fieldNames;
            this.getView().showTipNotification(msg);
            return;
        }

        if (talentfile == null) {
            return;
        }
        // These three ids come from the chosen talent file and go into the result map further
        // down.
        long employeeId = talentfile.getLong("employee.id");
        long talentFileId = talentfile.getLong("id");
        Long empPosRelId = talentfile.getLong("empposrel.id");

        // 校验员工是否已存在于其他进行中的评定活动中
        String assessPlanId = (String) this.getView().getFormShowParameter().getCustomParam("assessPlanId");
        // Looks for any tjga_promotion in a plan with planstatus "1", other than the current plan,
        // where this employee has an entry not flagged isremove.
        QFilter statusFilter = new QFilter("assessplan.planstatus", "=", AssessPlanStatusEnum.ASSESSING.getValue());
        if (assessPlanId != null) {
            statusFilter.and(new QFilter("assessplan.id", "!=", Long.parseLong(assessPlanId)));
        }
        QFilter employeeFilter = new QFilter("entryentity.employee", "=", employeeId);
        QFilter notRemovedFilter = new QFilter("entryentity.isremove", "!=", true);
        DynamicObject[] existingEntries = BusinessDataServiceHelper.load("tjga_promotion", "id",
                new QFilter[]{statusFilter, employeeFilter, notRemovedFilter});
        // Stops with an error but leaves the popup open, so the user can pick another employee.
        if (existingEntries != null && existingEntries.length > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("该员工已在其他进行中的评定计划中", "ProNominateAddEmpEdit_1",
                    "tdc-tjga-formplugin", new Object[0]));
            return;
        }

        // 同一活动中不得重复添加
        if (assessPlanId != null) {
            // Unlike the cross-plan check, this query does not exclude isremove entries. Any entry
            // for this employee in the current plan blocks adding them.
            QFilter currPlanFilter = new QFilter("assessplan.id", "=", Long.parseLong(assessPlanId));
            QFilter currEmpFilter = new QFilter("entryentity.employee", "=", employeeId);
            DynamicObject[] currEntries = BusinessDataServiceHelper.load("tjga_promotion", "id",
                    new QFilter[]{currPlanFilter, currEmpFilter});
            if (currEntries != null && currEntries.length > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("该员工已在当前评定计划中，不能重复添加",
                        "ProNominateAddEmpEdit_3", "tdc-tjga-formplugin", new Object[0]));
                return;
            }
        }

        // The "-" values for sysproadvice and sysreason are set here and never replaced later in
        // this method.
        Map<String, Object> result = new HashMap<>(16);
        result.put("employeeId", employeeId);
        result.put("supadvice", supAdvice);
        result.put("sysproadvice", "-");
        result.put("sysreason", "-");

        if (null == supJob) {
            return;
        }

        long supJobId = supJob.getLong("id");
        result.put("supjob", supJobId);

        // Whichever of grade and level is filled in is returned, no matter which mode is active.
        if (supJobGrade != null) {
            result.put("supjobgrade", supJobGrade.getLong("id"));
        }

        if (supJobLevel != null) {
            result.put("supjoblevel", supJobLevel.getLong("id"));
        }

        Object supReason = this.getModel().getValue(FIELD_SUPREASON);
        if (supReason != null && !HRStringUtils.isEmpty(supReason.toString())) {
            result.put("supreason", supReason.toString());
        }

        DynamicObject assessPlanDy = null;
        // Plan-based fields are added only when the plan id is non-empty and the plan record
        // loads. Otherwise the parent gets just the basic fields.
        if (HRStringUtils.isNotEmpty(assessPlanId)) {
            assessPlanDy = BusinessDataServiceHelper.loadSingle(Long.parseLong(assessPlanId), "tjga_assessplan");
        }

        if (assessPlanDy != null) {
            Long supGradeId = supJobGrade != null ? supJobGrade.getLong("id") : null;
            Long supLevelId = supJobLevel != null ? supJobLevel.getLong("id") : null;

            // 调用公共方法填充员工信息，按基于传入建议职级或建议职等
            String basedOnVal = (String) this.getView().getFormShowParameter().getCustomParam("basedOn");
            // Only one id reaches the fill service, chosen by mode. For example, in level mode
            // with level 200 and grade 300 chosen, 200 is passed.
            Long supJobGradeId = HRStringUtils.equals(basedOnVal, BasedOnEnum.LEVEL.getCode()) ? supLevelId : supGradeId;
            EmployeeInfoDTO dto = EmployeeInfoFillService.fillEmployeeInfo(employeeId, assessPlanDy, supJobId,
                    supJobGradeId);
            // A job with no rank standard cancels the add, and the popup stays open.
            if (dto.getRankStandardId() == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("提名人建议职位未绑定职级标准，无法添加",
                        "ProNominateAddEmpEdit_2", "tdc-tjga-formplugin", new Object[0]));
                return;
            }

            result.put("adminorg", dto.getAdminOrgId());
            result.put("company", dto.getCompanyId());
            result.put("currjob", dto.getCurrJobId());

            result.put("currjobgrade", dto.getCurrJobGradeId());
            result.put("currjoblevel", dto.getCurrJobLevelId());
            result.put("entservicelen", dto.getEntServiceLen());
            result.put("servicelen", dto.getServiceLen());
            result.put("gradeduration", dto.getGradeDuration());
            result.put("levelduration", dto.getLevelDuration());
            result.put("age", dto.getAge());
            result.put("prohandlersys", dto.getProHandlerSysId());
            result.put("prohandler", dto.getProHandlerId());
            result.put("talentfile", talentFileId);
            result.put("empposrel", empPosRelId);
            result.put("rankstd", dto.getRankStandardId());
            result.put("reviewform", dto.getReviewFormId());
            result.put("eligibilityentry", dto.getEligibilityEntryId());
            result.put("diploma", dto.getDiplomaId());
        }

        // This point is reached only after every check has passed. The parent gets the map, then
        // the popup closes.
        getView().returnDataToParent(result);
        getView().close();
    }
}
