/*
 * Checks the add-employee popup when the user confirms. If the chosen talent file and nomination
 * handler pass every check, it hands their ids back to the opening form and closes.
 * registerListener hooks the talent-file lookup so that beforeF7Select can narrow it.
 * afterDoOperation then reads the two model fields and the assessPlanId custom parameter supplied
 * by the parent. Checks run in order: required fields, then other active plans, then the current
 * plan. Each failure shows a notification and returns without sending data, so the dialog stays
 * open.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;

/**
 * <h1>提名添加员工弹窗插件</h1>
 * <p>功能：选择人才档案 + 选择提名处理人</p>
 * <p>关键规则：
 * <ol>
 *   <li>人才档案仅显示直属档案（datastatus='1'）</li>
 *   <li>员工与提名处理人允许相同</li>
 *   <li>不允许同一员工同时处于其他进行中的评定计划中</li>
 *   <li>不允许同一员工在当前评定计划中重复添加</li>
 * </ol>
 */
public final class NominationAddEmpEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(NominationAddEmpEdit.class);

    /** 操作：确认 */
    private static final String OPERATE_CONFIRM = "confirm";
    /** 操作：确定按钮 */
    private static final String OPERATE_BTNOK = "btnok";

    /** 字段标识：人才档案 */
    private static final String FIELD_TALENTFILE = "talentfile";
    /** 字段标识：提名处理人 */
    private static final String FIELD_PROHANDLER = "handler";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached here at registration, so the filter applies every time the
        // talent-file lookup opens.
        BasedataEdit talentfileEdit = this.getControl(FIELD_TALENTFILE);
        talentfileEdit.addBeforeF7SelectListener(this);
    }

    /**
     * F7 选择前事件处理：对人才档案字段添加过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldName = event.getProperty().getName();
        // Only the talent-file lookup is narrowed; other lookups on this form pass through with no
        // added condition.
        if (FIELD_TALENTFILE.equals(fieldName)) {
            addTalentFileDirectFilter(event);
        }
    }

    /**
     * 人才档案 F7 过滤：仅显示直属档案（datastatus='1'）
     */
    private void addTalentFileDirectFilter(BeforeF7SelectEvent event) {
        // The condition is added to the event's custom filter list, alongside whatever filters
        // that list already holds.
        event.getCustomQFilters().add(new QFilter("datastatus", "=", "1"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // Both operation keys run the same checks; any other operation gets only the base
        // handling.
        if (!OPERATE_CONFIRM.equals(operateKey) && !OPERATE_BTNOK.equals(operateKey)) {
            return;
        }

        DynamicObject talentfile = (DynamicObject) this.getModel().getValue(FIELD_TALENTFILE);
        DynamicObject proHandler = (DynamicObject) this.getModel().getValue(FIELD_PROHANDLER);

        if (talentfile == null || proHandler == null) {
            // Labels are joined with the enumeration comma: both fields empty gives the prefix,
            // the employee label, 、 and the handler label; one empty field gives just its label.
            StringBuilder missingFields = new StringBuilder();
            if (talentfile == null) {
                missingFields.append(ResManager.loadKDString("员工", "NominationAddEmpEdit_3", "tdc-tjga-formplugin"));
            }
            if (proHandler == null) {
                if (missingFields.length() > 0) {
                    missingFields.append("、");
                }
                missingFields.append(ResManager.loadKDString("提名处理人", "NominationAddEmpEdit_4", "tdc-tjga-formplugin"));
            }
            this.getView().showTipNotification(ResManager.loadKDString("请填写必填字段：", "NominationAddEmpEdit_0",
                    "tdc-tjga-formplugin") + missingFields);
            return;
        }

        // 提名处理人允许与员工相同，不做校验

        // 校验重复添加：从人才档案获取员工 ID
        if (talentfile != null && proHandler != null) {
            // The duplicate checks match nomination entries on the employee id reached through the
            // talent file's employee reference, not on the talent file id.
            long employeeId = talentfile.getLong("employee.id");
            long talentFileId = talentfile.getLong("id");
            long proHandlerId = proHandler.getLong("id");

            // 获取关联的评定计划 ID
            String assessPlanId = (String) this.getView().getFormShowParameter().getCustomParam("assessPlanId");

            // 检查员工是否已在其他进行中的评定计划中
            QFilter statusFilter = new QFilter("nomination.assessplan.planstatus", "=", AssessPlanStatusEnum.ASSESSING.getValue());
            // assessPlanId must be a numeric string here. Without it, the filter is not narrowed,
            // so an entry in any plan with planstatus 1, including the current one, blocks the
            // add.
            if (assessPlanId != null) {
                statusFilter.and(new QFilter("nomination.assessplan.id", "!=", Long.parseLong(assessPlanId)));
            }
            QFilter employeeFilter = new QFilter("employee", "=", employeeId);
            // Entries flagged isremove are skipped, so a removed entry in another active plan does
            // not block.
            QFilter notRemovedFilter = new QFilter("isremove", "!=", true);
            // Only the id column is loaded because the check needs nothing but whether any row
            // exists.
            DynamicObject[] existingEntries = BusinessDataServiceHelper.load(
                    "tjga_nominationentry", "id",
                    new QFilter[] { statusFilter, employeeFilter, notRemovedFilter });

            if (existingEntries != null && existingEntries.length > 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("该员工已在其他进行中的评定计划中", "NominationAddEmpEdit_1",
                                "tdc-tjga-formplugin"));
                return;
            }

            // 检查在当前评定计划中是否已存在该员工的分录记录
            if (assessPlanId != null) {
                // This query filters on neither isremove nor plan status, so any entry for the
                // employee under the current plan blocks re-adding.
                QFilter currPlanFilter = new QFilter("nomination.assessplan.id", "=", Long.parseLong(assessPlanId));
                QFilter currEmpFilter = new QFilter("employee", "=", employeeId);
                DynamicObject[] currEntries = BusinessDataServiceHelper.load(
                        "tjga_nominationentry", "id",
                        new QFilter[] { currPlanFilter, currEmpFilter });

                if (currEntries != null && currEntries.length > 0) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该员工已在当前评定计划中，不能重复添加", "NominationAddEmpEdit_2",
                                    "tdc-tjga-formplugin"));
                    return;
                }
            }

            // The ids go back boxed as Long under these keys, and the parent form must read them
            // by the same names.
            Map<String, Object> result = new HashMap<>();
            result.put("employeeId", employeeId);
            result.put("talentFileId", talentFileId);
            result.put("proHandlerId", proHandlerId);

            this.getView().returnDataToParent(result);
            // The result is handed to the parent before closing, so it travels with the close.
            this.getView().close();
        }
    }
}
