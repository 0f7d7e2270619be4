/*
 * Drives the nomination entry list: it adds employees to the distributable list, removes or
 * restores them, records each change and opens the change log, all according to the tab and the
 * nomination and assessment plan statuses. The ids and the tab come from the form's custom
 * parameters nominationId, assessPlanId and tabKey. afterBindData computes the canOperate flag,
 * and the operation column listener registered in initialize reads it for every row. Add, remove
 * and restore run in two steps: afterDoOperation opens a dialog or confirm box, and closedCallBack
 * or confirmCallBack then saves, writes a change log and refreshes the list. The page cache key
 * isExporting carries state from beforeDoOperation to setFilter.
 */
package kd.tdc.tjga.formplugin.web.nomination;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.application.service.ChangeLogService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.ChangeLogBizTypeEnum;
import kd.tdc.tjga.common.enums.ChangeLogCreateTypeEnum;
import kd.tdc.tjga.common.enums.SysAdviceReasonEnum;
import kd.tdc.tjga.formplugin.web.promotion.dto.EmployeeInfoDTO;
import kd.tdc.tjga.formplugin.web.promotion.service.EmployeeInfoFillService;

/**
 * 提名名单分录列表页（tjga_nominationentry）
 *
 * - 新增员工到可下发名单
 * - 从可下发名单移除员工 / 恢复员工，并保存异动记录
 * - 查看异动记录
 * - 根据 Tab（自定义参数 tabKey）及提名名单、考核计划状态控制可操作性
 */
public final class NominationEntryListPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(NominationEntryListPlugin.class);

    // ==================== 操作Key常量 ====================
    /** 新增员工到可下发名单操作 */
    private static final String OPERATION_ADDEMP = "addemp";
    /** 查看异动记录操作 */
    private static final String OPERATION_VIEWCHANGELOG = "viewchangelog";
    /** 从可下发名单移除操作 */
    private static final String OPERATION_REMOVE = "remove";
    /** 恢复到可下发名单操作 */
    private static final String OPERATION_RESTORE = "restore";

    // ==================== 表单标识常量 ====================
    /** 新增员工弹窗表单标识 */
    private static final String DIALOG_ADDEMP = "tjga_nominationaddemp";
    /** 异动记录弹窗表单标识 */
    private static final String DIALOG_VIEWCHANGELOG = "tjga_viewchangelog";

    // ==================== 分录字段常量 ====================
    /** 已移除标记字段 */
    private static final String FIELD_ISREMOVED = "isremove";

    // ==================== 确认弹窗回调Key ====================
    /** 移除确认回调Key */
    private static final String CONFIRM_REMOVE = "confirm_remove";
    /** 恢复确认回调Key */
    private static final String CONFIRM_RESTORE = "confirm_restore";

    /** 灰色显示颜色值（已移除行） */
    private static final String COLOR_GRAY = "#999999";

    /** 新增员工弹窗闭包回调标识 */
    private static final String CALLBACK_ADDEMP = "callback_addemp";

    /** 列表控件ID */
    private static final String BILLLIST_KEY = "billlistap";

    /** 已移除行需要置灰的字段 */
    private static final String[] REMOVED_ROW_STYLE_FIELDS = {
            "employee.name",
            "employee.empnumber",
            "adminorg.name",
            "company.name",
            "currjob.name",
            "currjobgrade.name",
            "currjoblevel.name",
            "sysproadvice",
            "sysjobgrade.name",
            "sysjoblevel.name",
            "sysreason",
            "entservicelen",
            "servicelen",
            "gradeduration",
            "levelduration",
            "age",
            "diploma.name",
            "prohandlersys.name",
            "prohandler.name",
            "org.name",
            "affiliateadminorg.name",
    };

    // ==================== 是否可操作标识 ====================
    /** 是否可以新增/移除员工（由 setAddEmpVisible 根据 Tab 及状态设置） */
    private boolean canOperate = true;

    // ==================== 生命周期方法 ====================

    @Override
    public void initialize() {
        super.initialize();
        // 为操作列添加 PackageDataListener，根据可操作标识及行数据控制按钮显示/隐藏
        // isremove 为 true 的行：隐藏“移除”；为 false 的行：隐藏“恢复”
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        // The listener runs once per packaged cell value. It reads canOperate each time it is
        // called, so the flag's value at rendering time decides which buttons appear.
        billList.addPackageDataListener(evt -> {
            Object source = evt.getSource();
            // Only operation column cells carry a list of OperationColItem, and every other column
            // passes through unchanged.
            if (!(source instanceof ListOperationColumnDesc)) {
                return;
            }
            @SuppressWarnings("unchecked")
            List<OperationColItem> colItems = (List<OperationColItem>) evt.getFormatValue();

            // When the list is not operable, every button in every row is hidden and locked,
            // whatever the row data says.
            if (!canOperate) {
                // 不可操作：隐藏并锁定所有操作按钮
                for (OperationColItem colItem : colItems) {
                    colItem.setVisible(false);
                    colItem.setLocked(true);
                }
                return;
            }

            DynamicObject rowData = evt.getRowData();
            // Remove and restore are mutually exclusive per row. With isremove true only restore
            // stays, and with false only remove stays, so an operable row always shows exactly one
            // of them.
            boolean isRemoved = rowData.getBoolean(FIELD_ISREMOVED);
            String sysReason = rowData.getString("sysreason");
            for (OperationColItem colItem : colItems) {
                String opKey = colItem.getOperationKey();
                if (OPERATION_REMOVE.equals(opKey)) {
                    if (isRemoved) {
                        // 已移除行：隐藏移除按钮
                        colItem.setVisible(false);
                        colItem.setLocked(true);
                    }
                } else if (OPERATION_RESTORE.equals(opKey)) {
                    if (!isRemoved) {
                        // 未移除行：隐藏恢复按钮
                        colItem.setVisible(false);
                        colItem.setLocked(true);
                    }
                } else if ("viewreasondetail".equalsIgnoreCase(opKey)) {
                    if (HRStringUtils.isEmpty(sysReason)
                            || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.MANUAL_ADD.getValue())
                            || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.GRADE_HIGHTEST.getValue())
                            || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue())
                            || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.NO_CONDITION.getValue())) {
                        colItem.setVisible(false);
                        colItem.setLocked(true);
                    }
                }
            }
        });
    }

    @Override
    public void afterBindData(EventObject evt) {
        // setAddEmpVisible runs first because it is the step that may clear canOperate for the
        // operation column listener.
        super.afterBindData(evt);
        // 控制新增员工按钮可见性
        this.setAddEmpVisible();
        // 动态控制查看异动记录入口可见性
        this.setViewChangeLogVisible();
        // 为已移除的行设置灰色字体
        this.setRemovedRowStyle();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The isExporting flag lives in the page cache, so it persists across requests on the same
        // page. Export sets it, and afterDoOperation resets it once the export has run.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 导出按钮执行前：标记当前为"导出"模式，后续 setFilter 事件中识别此标记
        // 设为 "1" = 导出时过滤掉 isremove=1 的数据
        if ("export_from_list_hr".equals(operateKey)) {
            this.getView().getPageCache().put("isExporting", "1");
        }
        // 刷新按钮执行前：重置导出标记为 "0"（正常显示，不过滤）
        else if ("refresh".equals(operateKey)) {
            this.getView().getPageCache().put("isExporting", "0");
        }
    }

    /**
     * 过滤器设置事件
     * 通过 pageCache 标记判断当前是否处于导出操作中。
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // A missing key behaves like "0": the filter list is left as the base class built it.
        String isExporting = this.getView().getPageCache().get("isExporting");
        // 导出时排除已移除记录
        if ("1".equals(isExporting)) {
            // Exports therefore contain only rows whose isremove is not true.
            event.getQFilters().add(new QFilter(FIELD_ISREMOVED, "!=", Boolean.TRUE));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Dispatch happens after the operation has run. The real data changes wait for the dialog
        // or confirm callback, so nothing is saved here.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 新增员工到可下发名单
        if (OPERATION_ADDEMP.equals(operateKey)) {
            this.doAddEmp();
        }
        // 查看异动记录
        else if (OPERATION_VIEWCHANGELOG.equals(operateKey)) {
            this.doViewChangeLog();
        }
        // 从可下发名单移除
        else if (OPERATION_REMOVE.equals(operateKey)) {
            this.doRemove();
        }
        // 恢复到可下发名单
        else if (OPERATION_RESTORE.equals(operateKey)) {
            this.doRestore();
        }
        // 导出完成后：重置导出标记，列表恢复正常显示
        else if ("export_from_list_hr".equals(operateKey)) {
            this.getView().getPageCache().put("isExporting", "0");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any result other than Yes ends here and nothing is saved or logged.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The callback ids are the ones passed to ConfirmCallBackListener in doRemove and
        // doRestore.
        String callBackId = evt.getCallBackId();
        if (CONFIRM_REMOVE.equals(callBackId)) {
            this.handleConfirmRemove();
        } else if (CONFIRM_RESTORE.equals(callBackId)) {
            this.handleConfirmRestore();
        }
    }

    /**
     * 闭包回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id matches the CloseCallBack registered in doAddEmp. Other dialogs closing on
        // this page are ignored.
        String actionId = closedCallBackEvent.getActionId();
        if (CALLBACK_ADDEMP.equals(actionId)) {
            this.handleAddEmpCallback(closedCallBackEvent);
        }
    }

    // ==================== 新增人员到可下发名单 ====================

    /**
     * 打开新增员工弹窗界面（tjga_nominationaddemp）
     */
    private void doAddEmp() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DIALOG_ADDEMP);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入考核计划ID
        long assessPlanId = this.getAssessPlanId();
        showParameter.setCustomParam("assessPlanId", String.valueOf(assessPlanId));
        // 注册闭包回调
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADDEMP));
        this.getView().showForm(showParameter);
    }

    /**
     * 处理新增员工弹窗闭包回调
     * 流程:
     * 1. 从闭包回调参数中获取员工ID及弹窗选录字段
     * 2. 使用 EmployeeInfoFillService 填充员工信息
     * 3. 向提名名单（tjga_nomination.entryentity）新增分录
     * 4. 系统咨询处理人、组织、归属组织优先使用弹窗选录值/人才档案值，否则使用默认值
     * 5. 来源原因设置为"手动新增"
     * 6. 保存异动记录
     * 7. 刷新列表
     *
     * @param closedCallBackEvent 闭包回调事件
     */
    private void handleAddEmpCallback(ClosedCallBackEvent closedCallBackEvent) {
        // 从闭包回调参数中获取弹窗返回的数据
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without returning data adds nothing and writes no log.
        if (returnData == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> dataMap = (Map<String, Object>) returnData;
        Object employeeId = dataMap.get("employeeId"); //员工
        if (employeeId == null) {
            return;
        }
        long assessPlanId = this.getAssessPlanId();
        long empId = Long.parseLong(String.valueOf(employeeId));

        // This is 0 when the nominationId parameter is absent. In that case loadSingle below is
        // asked for id 0.
        long nominationId = getNominationId();
        DynamicObject assessPlanDy = BusinessDataServiceHelper.loadSingle(assessPlanId, "tjga_assessplan");
        // 使用 EmployeeInfoFillService 统一填充员工信息
        EmployeeInfoDTO dto = EmployeeInfoFillService.fillEmployeeInfo(empId, assessPlanDy, null, null);

        // 从弹窗获取用户选录的字段，用个性化值覆盖默认值
        Object proHandlerIdObj = dataMap.get("proHandlerId"); //系统咨询处理人
        // Here 0 means "not selected", and the DTO's handler is then used.
        long selectedHandlerId = proHandlerIdObj != null ? Long.parseLong(String.valueOf(proHandlerIdObj)) : 0;

        Object talentFileIdObj = dataMap.get("talentFileId"); //人才档案
        long selectedTalentFileId = (talentFileIdObj != null) ? Long.parseLong(String.valueOf(talentFileIdObj)) : 0;
        // 根据人才档案带出组织/归属组织
        Long talentFileOrgId = null;
        Long talentFileAdminOrgId = null;
        // The talent file is only queried when one was selected, and only its org and
        // affiliateadminorg are loaded.
        if (selectedTalentFileId > 0) {
            DynamicObject talentFileDy = BusinessDataServiceHelper.loadSingle(
                    selectedTalentFileId, "tdcs_talentfile", "org,affiliateadminorg");
            if (talentFileDy != null) {
                talentFileOrgId = talentFileDy.getLong("org.id");
                talentFileAdminOrgId = talentFileDy.getLong("affiliateadminorg.id");
            }
        }

        // 查询提名名单主表，准备新增分录
        DynamicObject nominationDy = BusinessDataServiceHelper.loadSingle(nominationId, "tjga_nomination");
        if (nominationDy != null) {
            // 获取分录集合，新增一条分录
            DynamicObjectCollection entryCollection = nominationDy.getDynamicObjectCollection("entryentity");
            // addNew appends the row to the entry collection, so it is persisted by saving the
            // parent nomination rather than on its own.
            DynamicObject newEntry = entryCollection.addNew();

            // 设置员工信息
            newEntry.set("employee", empId);
            // 系统咨询处理人：优先使用弹窗选录字段，兜底使用 DTO 默认值
            if (selectedHandlerId > 0) {
                newEntry.set("prohandlersys", selectedHandlerId);
            } else {
                newEntry.set("prohandlersys", dto.getProHandlerSysId());
            }
            newEntry.set("adminorg", dto.getAdminOrgId());
            newEntry.set("company", dto.getCompanyId());
            newEntry.set("currjob", dto.getCurrJobId());
            newEntry.set("currjobgrade", dto.getCurrJobGradeId());
            newEntry.set("currjoblevel", dto.getCurrJobLevelId());
            newEntry.set("entservicelen", dto.getEntServiceLen());
            newEntry.set("servicelen", dto.getServiceLen());
            newEntry.set("gradeduration", dto.getGradeDuration());
            newEntry.set("levelduration", dto.getLevelDuration());
            newEntry.set("age", dto.getAge());
            // 人才档案：弹窗选录字段
            newEntry.set("talentfile", selectedTalentFileId);
            // 学历：DTO 默认值
            newEntry.set("diploma", dto.getDiplomaId());
            // 组织：优先从人才档案带出，否则使用 DTO 中的行政组织
            newEntry.set("org", (talentFileOrgId != null && talentFileOrgId > 0) ? talentFileOrgId : dto.getAdminOrgId());
            // 归属组织：优先从人才档案带出，否则使用 DTO 中的行政组织
            newEntry.set("affiliateadminorg", (talentFileAdminOrgId != null && talentFileAdminOrgId > 0) ? talentFileAdminOrgId : dto.getAdminOrgId());

            // 系统咨询结果以 "-" 占位
            newEntry.set("sysproadvice", "-");
            // 系统岗位职级为引用字段，不能以 "-" 占位，留空
            newEntry.set("sysjobgrade", null);

            // 来源原因设置为"手动新增"
            newEntry.set("sysreason", SysAdviceReasonEnum.MANUAL_ADD.getValue());
            newEntry.set("ispush", "1");
            // 新增行的 isremove 字段默认为 false
            newEntry.set(FIELD_ISREMOVED, false);

            // 保存提名名单主表（新增的分录会一起保存）
            SaveServiceHelper.save(new DynamicObject[]{nominationDy});
        }

        // 保存异动记录（新增类型）
        long operatorId = RequestContext.get().getCurrUserId();
        // The log is keyed by plan and employee, with create type ADD and biz type NOMINATION.
        // doViewChangeLog passes the same biz type to the log dialog.
        ChangeLogService.saveChangeLog(
                assessPlanId,
                empId,
                ChangeLogCreateTypeEnum.ADD.getValue(),
                ChangeLogBizTypeEnum.NOMINATION.getValue(),
                operatorId
        );

        // 刷新列表数据
        this.refreshList();
        // 更新异动记录入口可见性
        this.setViewChangeLogVisible();
    }

    // ==================== 从可下发名单移除员工 ====================

    /**
     * 对选中行弹出移除确认框
     * 确认后由 handleConfirmRemove 将 isremove 标记为 true 并保存异动记录。
     */
    private void doRemove() {
        // The row is read from the list control's current selection. When nothing is selected, the
        // user gets a tip and no confirm box is shown.
        ListSelectedRow selectedRow = this.getSelectedRow();
        if (selectedRow == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择一条记录", "NominationEntryListPlugin_0", "tdc-tjga-formplugin"));
            return;
        }
        long entryId = Long.parseLong(selectedRow.getPrimaryKeyValue().toString());
        // 查询分录数据获取员工信息（用于二级确认弹窗展示）
        DynamicObject entryDy = BusinessDataServiceHelper.loadSingle(entryId, "tjga_nominationentry");
        String employeeName = "";
        // The entry is loaded only to get the employee name. If the entry or employee is missing,
        // the name is "" and the confirm box still opens.
        if (entryDy != null) {
            DynamicObject employee = entryDy.getDynamicObject("employee");
            if (employee != null) {
                employeeName = employee.getString("name");
            }
        }
        // 二级确认弹窗
        String confirmMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("确定将 %s 从可下发名单中移除吗？", "NominationEntryListPlugin_1", "tdc-tjga-formplugin"),
                employeeName);
        // The answer arrives in confirmCallBack under CONFIRM_REMOVE. Nothing has changed until
        // the user confirms.
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_REMOVE, this));
    }

    /**
     * 对选中行弹出恢复确认框
     * 确认后由 handleConfirmRestore 将 isremove 标记为 false 并保存异动记录。
     */
    private void doRestore() {
        // This mirrors doRemove, with a different message and the CONFIRM_RESTORE callback id.
        ListSelectedRow selectedRow = this.getSelectedRow();
        if (selectedRow == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择一条记录", "NominationEntryListPlugin_0", "tdc-tjga-formplugin"));
            return;
        }
        long entryId = Long.parseLong(selectedRow.getPrimaryKeyValue().toString());
        // 查询分录数据获取员工信息（用于二级确认弹窗展示）
        DynamicObject entryDy = BusinessDataServiceHelper.loadSingle(entryId, "tjga_nominationentry");
        String employeeName = "";
        if (entryDy != null) {
            DynamicObject employee = entryDy.getDynamicObject("employee");
            if (employee != null) {
                employeeName = employee.getString("name");
            }
        }
        // 二级确认弹窗
        String confirmMsg = String.format(Locale.ROOT,
                ResManager.loadKDString("将要恢复 %s 到可下发名单，确认继续？", "NominationEntryListPlugin_2", "tdc-tjga-formplugin"),
                employeeName);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_RESTORE, this));
    }

    /**
     * 处理移除确认回调
     */
    private void handleConfirmRemove() {
        // The entry id is re-read from the selection when the box closes, not carried over from
        // doRemove. The action applies to whichever row is current at that moment.
        ListSelectedRow selectedRow = this.getSelectedRow();
        if (selectedRow == null) {
            return;
        }
        long entryId = Long.parseLong(selectedRow.getPrimaryKeyValue().toString());
        DynamicObject entryDy = BusinessDataServiceHelper.loadSingle(entryId, "tjga_nominationentry");
        if (entryDy == null) {
            return;
        }
        // 将 isremove 标记为 true（业务字段操作，非 UI 样式）
        entryDy.set(FIELD_ISREMOVED, true);
        SaveServiceHelper.save(new DynamicObject[]{entryDy});

        // 保存异动记录（移除类型）
        long empId = entryDy.getLong("employee.id");
        long assessPlanId = this.getAssessPlanId();
        long operatorId = RequestContext.get().getCurrUserId();
        // Remove uses create type REMOVE, while add and restore use ADD and RESTORE. All three
        // share biz type NOMINATION.
        ChangeLogService.saveChangeLog(
                assessPlanId,
                empId,
                ChangeLogCreateTypeEnum.REMOVE.getValue(),
                ChangeLogBizTypeEnum.NOMINATION.getValue(),
                operatorId
        );

        // 刷新列表让前端UI重新渲染
        this.refreshList();
        // 异动记录已变化，重新检查入口可见性
        this.setViewChangeLogVisible();
    }

    /**
     * 处理恢复确认回调
     */
    private void handleConfirmRestore() {
        ListSelectedRow selectedRow = this.getSelectedRow();
        if (selectedRow == null) {
            return;
        }
        // This is the same selection re-read and load as in handleConfirmRemove. Only the flag
        // value and the log type differ.
        long entryId = Long.parseLong(selectedRow.getPrimaryKeyValue().toString());
        DynamicObject entryDy = BusinessDataServiceHelper.loadSingle(entryId, "tjga_nominationentry");
        if (entryDy == null) {
            return;
        }
        // 将 isremove 标记为 false（业务字段操作，非 UI 样式）
        entryDy.set(FIELD_ISREMOVED, false);
        // Setting the flag back to false makes the row reappear in exports and lose its grey
        // styling on the next style pass.
        SaveServiceHelper.save(new DynamicObject[]{entryDy});

        // 保存异动记录（恢复类型）
        long empId = entryDy.getLong("employee.id");
        long assessPlanId = this.getAssessPlanId();
        long operatorId = RequestContext.get().getCurrUserId();
        // The RESTORE log is written after the entry save, under the same plan and employee keys.
        ChangeLogService.saveChangeLog(
                assessPlanId,
                empId,
                ChangeLogCreateTypeEnum.RESTORE.getValue(),
                ChangeLogBizTypeEnum.NOMINATION.getValue(),
                operatorId
        );

        // 刷新列表让前端UI重新渲染
        this.refreshList();
    }

    // ==================== 查看异动记录 ====================

    /**
     * 打开查看异动记录弹窗（tjga_viewchangelog）
     * 参数传递 assessPlanId、assessPlanName 和 bizType
     */
    private void doViewChangeLog() {
        // Opens a modal dialog with no close callback, so nothing on this list changes when it
        // closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DIALOG_VIEWCHANGELOG);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入考核计划ID
        long assessPlanId = this.getAssessPlanId();
        showParameter.setCustomParam("assessPlanId", String.valueOf(assessPlanId));
        // The name is "" when the plan id is 0 or no plan matches.
        String assessPlanName = this.getAssessPlanName(assessPlanId);
        showParameter.setCustomParam("assessPlanName", assessPlanName);
        // 传入业务类型：提名异动
        showParameter.setCustomParam("bizType", ChangeLogBizTypeEnum.NOMINATION.getValue());
        this.getView().showForm(showParameter);
    }

    // ==================== 入口控制方法 ====================

    /**
     * 设置"新增员工"按钮及操作列可见性
     * - nosendemployee Tab 下不可操作
     * - 考核计划状态为 "2" 或 "3" 时不可操作
     * - 仅下发状态为 "0" 且考核计划状态为 "1" 时可操作
     */
    private void setAddEmpVisible() {
        // 检查当前Tab类型
        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
        // On this tab the add button and the whole operation column are hidden, and canOperate is
        // cleared so the row listener hides every button.
        if (HRStringUtils.equals(tabKey, "nosendemployee")) {
            this.getView().setVisible(false, OPERATION_ADDEMP);
            this.getView().setVisible(false, "listoperationcolumnap");
            this.canOperate = false;
            return;
        }

        // 查询提名名单主表的下发状态
        long nominationId = getNominationId();
        // Without a nomination id nothing is hidden, and canOperate keeps its current value, which
        // starts as true.
        if (nominationId > 0) {
            DynamicObject nominationDy = BusinessDataServiceHelper.loadSingle(nominationId, "tjga_nomination");
            if (nominationDy != null) {
                String dstributeStatus = nominationDy.getString("dstributestatus");
                // 同时检查关联考核计划的状态
                String assessPlanStatus = nominationDy.getString("assessplan.planstatus");
                // Status "3" or "2" turns operations off at once, whatever the distribution status
                // is.
                if (HRStringUtils.equals(AssessPlanStatusEnum.BREAKUP.getValue(), assessPlanStatus)
                        || HRStringUtils.equals(AssessPlanStatusEnum.COMPLETED.getValue(), assessPlanStatus)) {
                    this.getView().setVisible(false, OPERATION_ADDEMP);
                    this.getView().setVisible(false, "listoperationcolumnap");
                    this.canOperate = false;
                    return;
                }

                // 下发状态不为 "0" 或考核计划状态不为 "1" 时，不显示新增、移除按钮
                if (!"0".equals(dstributeStatus)
                        || !AssessPlanStatusEnum.ASSESSING.getValue().equals(assessPlanStatus)) {
                    this.getView().setVisible(false, OPERATION_ADDEMP);
                    this.getView().setVisible(false, "listoperationcolumnap");
                    this.canOperate = false;
                }
            }
        }
    }

    /**
     * 设置"查看异动记录"入口可见性
     * - 当不存在异动记录时不显示入口
     * - 当存在异动记录时显示入口
     * - 当前Tab为 nosendemployee 时不显示
     */
    private void setViewChangeLogVisible() {
        // 检查当前Tab类型
        String tabKey = (String) this.getView().getFormShowParameter().getCustomParam("tabKey");
        if (HRStringUtils.equals(tabKey, "nosendemployee")) {
            this.getView().setVisible(false, "viewchangelogap");
            return;
        }

        // The plan id may be 0 here, and it is passed to hasChangeLog unchanged.
        long assessPlanId = this.getAssessPlanId();
        // 检查是否存在异动记录
        boolean hasLog = ChangeLogService.hasChangeLog(assessPlanId);
        // The entry is shown only when the plan has at least one change log, and it is
        // re-evaluated after add and remove.
        this.getView().setVisible(hasLog, "viewchangelogap");
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取列表中当前选中的行
     *
     * @return 当前选中的行信息
     */
    private ListSelectedRow getSelectedRow() {
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        // Callers treat a null result as "no row selected".
        return billList.getCurrentSelectedRowInfo();
    }

    /**
     * 获取考核计划ID
     * 优先从表单的自定义参数中获取
     *
     * @return 考核计划ID，获取失败返回 0
     */
    private long getAssessPlanId() {
        // The assessPlanId parameter takes priority, and a non-numeric value throws
        // NumberFormatException.
        Object param = this.getView().getFormShowParameter().getCustomParam("assessPlanId");
        if (param != null) {
            return Long.parseLong(param.toString());
        }
        // 尝试从主实体获取
        long nominationId = this.getNominationId();
        if (nominationId > 0) {
            // The fallback loads the nomination by id, fetching only assessplan.id.
            QFilter[] filters = {new QFilter("id", "=", nominationId)};
            DynamicObject[] nominations = BusinessDataServiceHelper.load(
                    "tjga_nomination", "id,assessplan.id", filters);
            if (nominations != null && nominations.length > 0) {
                return nominations[0].getLong("assessplan.id");
            }
        }
        // 0 means the plan could not be determined from either source.
        return 0;
    }

    /**
     * 获取提名名单主表ID
     *
     * @return 提名名单主表ID
     */
    private long getNominationId() {
        // The custom parameter is the only source. Callers treat 0 as absent by testing for > 0.
        Object param = this.getView().getFormShowParameter().getCustomParam("nominationId");
        if (param != null) {
            return Long.parseLong(param.toString());
        }
        return 0;
    }

    /**
     * 获取考核计划名称
     *
     * @param assessPlanId 考核计划ID
     * @return 考核计划名称
     */
    private String getAssessPlanName(long assessPlanId) {
        // The 0 check skips a database query that could not match any plan.
        if (assessPlanId == 0) {
            return "";
        }
        QFilter[] filters = {new QFilter("id", "=", assessPlanId)};
        DynamicObject[] plans = BusinessDataServiceHelper.load(
                "tjga_assessplan", "id,name", filters);
        if (plans != null && plans.length > 0) {
            return plans[0].getString("name");
        }
        return "";
    }

    /**
     * 在数据绑定完成后为已移除的行设置灰色字体
     *
     * 只有存在 isremove=true 记录时才执行单次 setCellStyle，
     * 避免无高亮行时仍然提交空样式结构。
     */
    private void setRemovedRowStyle() {
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        // The rows in the list control are collected first. An empty list ends here, before any
        // query.
        ListSelectedRowCollection allRows = billList.getCurrentListAllRowCollection();
        if (allRows == null || allRows.isEmpty()) {
            return;
        }

        List<Long> pkIds = new ArrayList<>(allRows.size());
        for (ListSelectedRow row : allRows) {
            // Primary keys are parsed from their string form, so this assumes numeric entry ids.
            pkIds.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
        }

        QFilter qFilter = new QFilter("id", "in", pkIds);
        // One query loads only id and isremove for all visible rows, instead of one load per row.
        DynamicObject[] entries = BusinessDataServiceHelper.load(
                "tjga_nominationentry",
                "id,isremove",
                new QFilter[]{qFilter});
        if (entries == null || entries.length == 0) {
            return;
        }

        Set<Long> removedIds = new HashSet<>(16);
        for (DynamicObject entry : entries) {
            if (entry.getBoolean(FIELD_ISREMOVED)) {
                removedIds.add(entry.getLong("id"));
            }
        }
        // When no visible row is removed, setCellStyle is never called.
        if (removedIds.isEmpty()) {
            return;
        }

        // One style is created per removed row and field. For example, 2 removed rows × 21 fields
        // gives 42 CellStyle objects.
        List<CellStyle> cellStyles = new ArrayList<>(removedIds.size() * REMOVED_ROW_STYLE_FIELDS.length);
        for (ListSelectedRow row : allRows) {
            long pk = Long.parseLong(row.getPrimaryKeyValue().toString());
            if (!removedIds.contains(pk)) {
                continue;
            }
            // The style is addressed by the row key of the list row, paired with each field key.
            int rowIndex = row.getRowKey();
            for (String fieldKey : REMOVED_ROW_STYLE_FIELDS) {
                CellStyle cs = new CellStyle();
                cs.setFieldKey(fieldKey);
                cs.setRow(rowIndex);
                cs.setForeColor(COLOR_GRAY);
                cellStyles.add(cs);
            }
        }
        if (!cellStyles.isEmpty()) {
            // All styles are sent in a single setCellStyle call.
            billList.setCellStyle(cellStyles);
        }
    }

    /**
     * 刷新列表数据
     */
    private void refreshList() {
        BillList billList = this.getView().getControl(BILLLIST_KEY);
        // Reloads the list control's data, so the operation column listener packages the rows
        // again.
        billList.refresh();
    }
}
