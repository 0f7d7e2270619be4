/*
 * Drives the edit form of a promotion nomination: a header record tied to an assessment plan, plus
 * an entry grid with one row per nominated employee. When the form opens and binds, the title is
 * set, the form is locked into view mode for certain status codes, and the grid is adapted to the
 * plan's "basedon" setting, which chooses between grade and level. Edits to nominator advice flow
 * through propertyChanged into updateEntryWithSupAdvice, which fills and locks suggested job and
 * grade per row. After that, highlightDiffAdvice and setRemovedRowStyle repaint the grid. Add,
 * remove and restore actions go through dialogs and callbacks; each one saves the whole record at
 * once and writes a change log, and each row's "isremove" flag decides whether that row takes
 * part.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.service.ChangeLogService;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;
import kd.tdc.tjga.business.domain.assessplan.service.IPromotionDomainService;
import kd.tdc.tjga.business.domain.baseconfig.RankStandardRepository;
import kd.tdc.tjga.business.domain.baseconfig.service.IEligibilityDomainService;
import kd.tdc.tjga.business.domain.baseconfig.service.IRankStandardDomainService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.ChangeLogBizTypeEnum;
import kd.tdc.tjga.common.enums.ChangeLogCreateTypeEnum;
import kd.tdc.tjga.common.enums.SupAdviceEnum;
import kd.tdc.tjga.common.enums.SysAdviceReasonEnum;
import kd.tdc.tjga.common.enums.SysProAdviceEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.nomination.utils.EligibilityExtendUtils;

/**
 * 晋升提名-插件
 */
public final class PromotionEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(PromotionEdit.class);
    /**
     * 不同建议颜色高亮
     */
    private static final String HIGHLIGHT_COLOR = "#FF6600";

    /** 操作标识 - 添加员工 */
    private static final String OPERATION_ADDEMP = "addemp";
    /** 操作标识 - 查看变更日志 */
    private static final String OPERATION_VIEWCHANGELOG = "viewchangelog";
    /** 操作标识 - 移除 */
    private static final String OPERATION_REMOVE = "remove";
    /** 操作标识 - 恢复 */
    private static final String OPERATION_RESTORE = "restore";
    /** 弹窗标识 - 添加员工 */
    private static final String DIALOG_ADDEMP = "tjga_pronominateaddemp";
    /** 弹窗标识 - 查看变更日志 */
    private static final String DIALOG_VIEWCHANGELOG = "tjga_viewchangelog";
    /** 字段 - 是否移除 */
    private static final String FIELD_ISREMOVED = "isremove";

    /** 已移除行样式字段列 - 灰色显示（基本信息+隐藏字段） */
    private static final String[] REMOVED_ROW_STYLE_FIELDS = {
        "basedatapropfield5", "basedatapropfield6", "employee.name",
        "talentfile.adminorghis.name", "supadvice", "supjob", "supjobgrade", "supjoblevel",
        "supreason", "sysproadvice", "sysjobgrade", "sysjoblevel", "sysreason",
        "currjob", "currjobgrade", "currjoblevel",
        "entservicelen", "servicelen", "gradeduration", "levelduration", "age", "diploma",
        "isremove"
    };
    /** 已移除行可编辑字段（禁用） */
    private static final String[] REMOVED_ROW_EDITABLE_FIELDS = {
        "supadvice", "supjob", "supjobgrade", "supjoblevel", "supreason"
    };
    /** 确认回调ID - 移除 */
    private static final String CONFIRM_REMOVE = "confirm_remove";
    /** 确认回调ID - 恢复 */
    private static final String CONFIRM_RESTORE = "confirm_restore";
    /** 灰色前景色 */
    private static final String COLOR_GRAY = "#999999";
    /** 黑色前景色 */
    private static final String COLOR_BLACK = "#000000";
    /** 添加员工回调ID */
    private static final String CALLBACK_ADDEMP = "callback_addemp";

    /**
     * Runs before the form is shown and replaces the caption with "<localized prefix>-<nomination
     * name>". Only the "name" field is loaded for this. When the primary key converts to 0, the
     * default caption is kept and no query is made.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 动态修改标题
        FormShowParameter showParameter = (FormShowParameter)args.getSource();
        // The cast requires that the form was opened with a BillShowParameter; any other show
        // parameter type would throw ClassCastException here.
        long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter)showParameter).getPkId());
        if (id != 0L) {
            DynamicObject promotionDy = IPromotionDomainService.getInstance().queryById(id, "name");
            String prefix = ResManager.loadKDString("晋升提名", "PromotionEdit_3", "tdc-tjga-formplugin");
            showParameter.setCaption(prefix + "-" + promotionDy.getString("name"));
        }
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // Registers a package-data listener on the entry grid. It runs for every cell as rows are
        // packaged for the client, so the operation-column buttons can be hidden row by row
        // without touching the stored row data.
        super.initialize();
        // 历史记录，分录操作列
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(pkEvent -> {
            DynamicObject rowData = pkEvent.getRowData();
            String sysReason = rowData.getString("sysreason");
            // The listener fires for every field of every row, so each block first checks that the
            // cell belongs to one particular operation column, found by its key, before changing
            // any items.
            boolean isOperationColumn = pkEvent.getSource() instanceof OperationColumn
                && "operationcolumnap".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey());
            // The reason-detail button has nothing to explain when the system reason is empty,
            // "-", one of the two "highest" reasons, no-condition, or manual add. Rows created by
            // handleAddEmpCallback get the manual-add reason, so they open with this button
            // hidden.
            boolean ifHidden = HRStringUtils.isEmpty(sysReason) || "-".equals(sysReason)
                || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.GRADE_HIGHTEST.getValue())
                || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue())
                || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.NO_CONDITION.getValue())
                || HRStringUtils.equals(sysReason, SysAdviceReasonEnum.MANUAL_ADD.getValue());
            if (isOperationColumn && ifHidden) {
                // For an operation column, the format value is the list of OperationColItem
                // buttons for that cell. Each matching item is both made invisible and locked.
                List<OperationColItem> operationColItems = (List)pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if ("viewresiondetail".equalsIgnoreCase(operationColItem.getOperationKey())) {
                        operationColItem.setVisible(false);
                        operationColItem.setLocked(true);
                    }
                }
            }

            // 操作列二 - 移除/恢复按钮控制
            boolean isRemoveRestoreColumn = pkEvent.getSource() instanceof OperationColumn
                && "operationcolumnap1".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey());
            if (isRemoveRestoreColumn) {
                DynamicObject promotionDy = getModel().getDataEntity(true);
                // The header status is read again for every row being packaged, so all rows of one
                // render get the same decision. This block hides every button in the second column
                // under the same condition that hides the whole column in beforeBindData.
                String proStatus = promotionDy.getString("prostatus");
                String planStatus = promotionDy.getString("assessplan.planstatus");
                // 提名状态不为10，或者评定计划状态为2或3时，全部隐藏
                if (!HRStringUtils.equals("10", proStatus)
                    || HRStringUtils.equals(AssessPlanStatusEnum.COMPLETED.getValue(), planStatus)
                    || HRStringUtils.equals(AssessPlanStatusEnum.BREAKUP.getValue(), planStatus)) {
                    List<OperationColItem> operationColItems = (List)pkEvent.getFormatValue();
                    for (OperationColItem colItem : operationColItems) {
                        colItem.setVisible(false);
                        colItem.setLocked(true);
                    }
                } else {
                    // 正常控制"移除"/"恢复"按钮显示
                    boolean isRemoved = rowData.getBoolean(FIELD_ISREMOVED);
                    // Exactly one of the remove/restore pair stays visible per row: a row with
                    // isremove true shows only restore, and a row with isremove false shows only
                    // remove.
                    List<OperationColItem> operationColItems = (List)pkEvent.getFormatValue();
                    for (OperationColItem colItem : operationColItems) {
                        String opKey = colItem.getOperationKey();
                        if (OPERATION_REMOVE.equals(opKey) && isRemoved) {
                            // 已移除的行，隐藏"移除"按钮
                            colItem.setVisible(false);
                            colItem.setLocked(true);
                        } else if (OPERATION_RESTORE.equals(opKey) && !isRemoved) {
                            // 未移除的行，隐藏"恢复"按钮
                            colItem.setVisible(false);
                            colItem.setLocked(true);
                        }
                    }
                }
            }
        });
    }

    /*
     * 绑定数据前
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Copies the plan's assessment year onto the header field "assessyear" for display.
        // Several display-only writes follow, including this one and those made by
        // updateEntryWithSupAdvice. setDataChanged(false) is called afterwards so that opening the
        // form does not count as an unsaved edit.
        DynamicObject promotionDy = this.getModel().getDataEntity(true);
        Date assessYear = promotionDy.getDate("assessplan.assessyear");
        this.getModel().setValue("assessyear", assessYear);
        // 提名状态为20或评定计划状态为2/3时，单据设为查看状态
        String assessPlanStatus = promotionDy.getString("assessplan.planstatus");
        String proStatus = promotionDy.getString("prostatus");
        // Prostatus "20" or plan status "2"/"3" switches the bill to VIEW and hides the commit
        // button. The other status codes leave the form editable.
        if (HRStringUtils.equals("20", proStatus)
            || HRStringUtils.equals(AssessPlanStatusEnum.COMPLETED.getValue(), assessPlanStatus)
            || HRStringUtils.equals(AssessPlanStatusEnum.BREAKUP.getValue(), assessPlanStatus)) {
            IBillView billView = (IBillView)this.getView();
            billView.setBillStatus(BillOperationStatus.VIEW);
            // 隐藏提交按钮
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_commit"});
        }
        // 将"提名状态"显示值组件，"提名状态已提交"隐藏组件进行切换
        this.getView().setVisible(Boolean.TRUE, new String[] {"prostatus", "prostatuscommited"});
        // Both status fields are first made visible, then one is hidden again. Prostatus "20"
        // shows "prostatuscommited"; every other value shows "prostatus", so exactly one of the
        // pair is ever visible.
        if (HRStringUtils.equals("20", proStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"prostatus"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"prostatuscommited"});
        }

        // 根据建议修改标记是否激活
        updateEntryWithSupAdvice();
        // 设置数据已被修改的标志为false
        this.getModel().setDataChanged(false);
        // 根据评定计划基于获取下拉项
        setVisibleByPlanBasedOn();
        // 根据提名状态和评定计划状态控制操作列二的显示/隐藏
        // 仅提名状态为10且评定计划状态不为2/3时显示
        boolean showOperationCol = HRStringUtils.equals("10", proStatus)
            && !HRStringUtils.equals(AssessPlanStatusEnum.COMPLETED.getValue(), assessPlanStatus)
            && !HRStringUtils.equals(AssessPlanStatusEnum.BREAKUP.getValue(), assessPlanStatus);
        // The second operation column needs prostatus "10" exactly, while view mode is triggered
        // only by "20". A status other than "10" or "20" therefore keeps the form editable but
        // hides the remove/restore column.
        this.getView().setVisible(showOperationCol, new String[] {"operationcolumnap1"});
        // 不同建议颜色高亮
        highlightDiffAdvice();
        // 控制"查看变更日志"按钮可见性
        setViewChangeLogBtnVisible();
    }

    /*
     * 绑定数据后
     */
    @Override
    public void afterBindData(EventObject evt) {
        // Applies the removed-row gray styling and the per-row enable states once the grid rows
        // are bound.
        super.afterBindData(evt);
        // 设置已移除行的灰色显示
        setRemovedRowStyle();
    }

    /**
     * Hides the four grade columns when basedon equals the LEVEL code, and the four level columns
     * otherwise. Any other value, including empty, is handled as grade-based, the same rule every
     * method in this class uses. The three advice combos are then trimmed to match.
     */
    private void setVisibleByPlanBasedOn() {
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        if (HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"currjobgrade", "sysjobgrade", "supjobgrade", "gradeduration"});

        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"currjoblevel", "sysjoblevel", "supjoblevel", "levelduration"});
        }
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // 系统建议
        setSysProAdviceCombo(isBasedOnGrade);
        // 提名人建议
        setSupAdviceCombo(isBasedOnGrade);
        // 原因控制
        setSysReason(isBasedOnGrade);
    }

    /**
     * 系统建议原因控制显示值
     * @param isBasedOnGrade true-基于职等，false-基于职级
     */
    private void setSysReason(boolean isBasedOnGrade) {
        // 系统建议显示值
        ComboProp comboProp = (ComboProp)this.getModel().getProperty("sysreason");
        // Rebuilds the visible item list of the "sysreason" combo from its metadata items. In
        // grade mode the LEVEL_HIGHTEST reason is dropped; in level mode GRADE_HIGHTEST is
        // dropped. Only the control's display list changes, not stored values, and each copied
        // item keeps its image key, name, value and visibility.
        List<ValueMapItem> valueMapItemList = comboProp.getComboItems();
        List<ComboItem> comboItemList = valueMapItemList.stream().filter(row -> !HRStringUtils.equals(row.getValue(),
            isBasedOnGrade ? SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue() : SysAdviceReasonEnum.GRADE_HIGHTEST.getValue()))
            .map(row -> new ComboItem(row.getImageKey(), row.getName(), row.getValue(), row.isItemVisible()))
            .collect(Collectors.toList());
        ComboEdit sysReasonEdit = this.getControl("sysreason");
        sysReasonEdit.setComboItems(comboItemList);
    }

    /**
     * 控制提名人建议显示值
     * @param isBasedOnGrade true-基于职等，false-基于职级
     */
    private void setSupAdviceCombo(boolean isBasedOnGrade) {
        // Removes the "keep" option that does not fit the plan: grade mode drops keep-level and
        // level mode drops keep-grade. The nominator can then only choose the keep option that
        // matches the plan's basis.
        ComboProp comboProp = (ComboProp)this.getModel().getProperty("supadvice");
        List<ValueMapItem> valueMapItemList = comboProp.getComboItems();
        List<ComboItem> comboItemList = valueMapItemList.stream().filter(row ->
            !HRStringUtils.equals(row.getValue(), isBasedOnGrade
                ? SupAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue() : SupAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue()))
            .map(row -> new ComboItem(row.getImageKey(), row.getName(), row.getValue(), row.isItemVisible()))
            .collect(Collectors.toList());
        ComboEdit supAdviceEdit = this.getControl("supadvice");
        supAdviceEdit.setComboItems(comboItemList);
    }

    /**
     * 系统建议显示值
     *
     * @param isBasedOnGrade true-基于职等，false-基于职级
     */
    private void setSysProAdviceCombo(boolean isBasedOnGrade) {
        // Applies the same keep-option filter to the system advice combo, so system and nominator
        // advice offer matching item sets.
        ComboProp comboProp = (ComboProp)this.getModel().getProperty("sysproadvice");
        List<ValueMapItem> valueMapItemList = comboProp.getComboItems();
        List<ComboItem> comboItemList = valueMapItemList.stream().filter(row ->
                !HRStringUtils.equals(row.getValue(), isBasedOnGrade
                    ? SysProAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue() : SysProAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue()))
            .map(row -> new ComboItem(row.getImageKey(), row.getName(), row.getValue(), row.isItemVisible()))
            .collect(Collectors.toList());
        ComboEdit sysProAdviceEdit = this.getControl("sysproadvice");
        sysProAdviceEdit.setComboItems(comboItemList);
    }

    /**
     * 字段值变更
     *
     * @param args 变更参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // 提名人建议
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // supField is the nominator grade or level field in use for this plan. It decides which
        // column is cleared, enabled or recolored in all three branches below.
        String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
        if (HRStringUtils.equals("supadvice", name)) {
            // Recounts "suppronum" as the number of rows whose nominator advice is step-up or
            // skip-up. Removed rows are not filtered out here. For example, 5 rows with 2 step-up
            // and 1 skip-up give 3.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<DynamicObject> applyUpList = entryEntity.stream().filter(row ->
                    SupAdviceEnum.APPLY_TYPE_STEP_UP.getValue().equals(row.getString("supadvice"))
                        || SupAdviceEnum.APPLY_TYPE_SKIP_UP.getValue().equals(row.getString("supadvice")))
                .collect(Collectors.toList());
            ControlUtil.setValueNoChangedEvent(this.getView(), "suppronum", applyUpList.size());

            // The changed row is taken to be the grid's current row; the event arguments are not
            // used to find it.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            String supAdvice = rowData.getString("supadvice");
            // Skip-up opens both the suggested job and the grade/level for editing. The other
            // advice values are locked later by updateEntryWithSupAdvice.
            if (HRStringUtils.equals(supAdvice, SupAdviceEnum.APPLY_TYPE_SKIP_UP.getValue())) {
                // 当选择跳级晋升时，"提名人建议职位"字段与"提名人建议职等/职级"字段启用编辑状态
                this.getView().setEnable(Boolean.TRUE, currentRowIndex, new String[] {"supjob", supField});
            }
            // Any advice change clears the suggested grade/level, so a value picked under the old
            // advice is not kept. For keep and step-up, updateEntryWithSupAdvice then refills it
            // from the current grade or the next grade.
            rowData.set(supField, null);

            // For anything but skip-up the suggested job is reset to the current job. Under
            // skip-up it keeps whatever job was already chosen.
            if (!HRStringUtils.equals(supAdvice, SupAdviceEnum.APPLY_TYPE_SKIP_UP.getValue())) {
                // 非跳级晋升时，提名人建议职位=现任职
                rowData.set("supjob", rowData.get("currjob"));
            }

            ControlUtil.setKeyBizChanged(this.getView(), "suppronum", false);
            // 根据建议更新条目信息
            updateEntryWithSupAdvice();
            // 不同建议颜色高亮
            highlightDiffAdvice();
        } else if (HRStringUtils.equals("supjob", name)) { // 提名人建议职位
            // Handles a change of suggested job. An id of 0 means the job was cleared; the method
            // then returns without recomputing or repainting the rows.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            long jobId = rowData.getLong("supjob.id");
            if (jobId == 0L) {
                return;
            }
            // A job without a rank standard has no grades to offer. The job is therefore rejected
            // by writing null straight onto the row object, and the later updateEntryWithSupAdvice
            // call clears the grade through its empty-job fallback.
            DynamicObject rankStandardInfo = IRankStandardDomainService.getInstance()
                .queryRankStandardByJobId("id,basedon", jobId);
            if (rankStandardInfo == null) {
                // 无对应的职级标准时，不允许选择
                this.getView().showErrorNotification(ResManager.loadKDString("所选的建议职位没有对应的职级标准，请重新选择建议职位或联系HR。",
                    "PromotionEdit_0", "tdc-tjga-formplugin"));
                rowData.set("supjob", null);
            } else {
                // A valid new job invalidates the previously chosen grade/level, which belonged to
                // the old job's standard, so it is cleared before the rows are recomputed.
                rowData.set(supField, null);
            }
            // 根据建议更新条目信息
            updateEntryWithSupAdvice();
            // 不同建议颜色高亮
            highlightDiffAdvice();
        } else if (HRStringUtils.equals(supField, name)) {
            // Editing the grade/level itself only changes highlighting, because it can now differ
            // from the system grade.
            highlightDiffAdvice();
        }
    }

    /**
     * 根据建议更新条目信息
     */
    private void updateEntryWithSupAdvice() {
        // Walks every row: values are written only on the current row, but enable states are set
        // on every row that is not removed. All writes happen between beginInit and endInit, and
        // updateView then refreshes the grid.
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
        String currField = isBasedOnGrade ? "currjobgrade" : "currjoblevel";
        // seqField holds the ordinal used to move one step up from the current grade or level.
        String seqField = isBasedOnGrade ? "jobgradeseq" : "joblevelseq";
        // The current row index is read before beginInit, and it picks the single row whose
        // suggested values may be overwritten.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject rowData = entryEntity.get(rowIndex);

            // 已移除的行不参与业务逻辑处理
            if (rowData.getBoolean(FIELD_ISREMOVED)) {
                // Removed rows are skipped entirely, so they keep the disabled state applied by
                // setRemovedRowStyle and their values are never recomputed.
                continue;
            }
            String supAdvice = rowData.getString("supadvice");
            boolean isCurrentRow = rowIndex == currentRowIndex;
            // Keep-grade and keep-level copy the current job and current grade/level into the
            // suggestion on the current row. Every row carrying one of these advices is then
            // locked.
            if (HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue(), supAdvice)
                || HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue(), supAdvice)) {
                // 当选择维持职位/职等时，“提名人建议职位”字段、“提名人建议职/等级”字段等于“现任职位/现任职等”字段，且禁用编辑
                if (isCurrentRow) {
                    rowData.set("supjob", rowData.get("currjob"));
                    rowData.set(supField, rowData.get(currField));
                }
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"supjob", supField});
            } else if (HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_STEP_UP.getValue(), supAdvice)) {
                // 逐级晋升，等级=现任等级+1,职位=现任职位【禁用】
                if (isCurrentRow) {
                    // Step-up sets job to current job, then asks for the lowest grade with seq of
                    // at least current seq + 1. Example: current seq 5, standard seqs 3,5,7,8
                    // gives target 6 and picks seq 7. If no higher grade exists, or the current
                    // grade is empty, the grade is left as it was, which after an advice change is
                    // empty.
                    rowData.set("supjob", rowData.get("currjob"));
                    DynamicObject currJobGrade = rowData.getDynamicObject(currField);
                    if (currJobGrade != null) {
                        int currSeq = currJobGrade.getInt(seqField);
                        // The job id is read after the job was just set to the current job, so the
                        // lookup uses the current job's rank standard.
                        long supjobId = rowData.getLong("supjob.id");
                        DynamicObject nextGrade = getNextGradeBySeq(supjobId, currSeq + 1, isBasedOnGrade);
                        if (nextGrade != null) {
                            rowData.set(supField, nextGrade);
                        }
                    }
                }
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"supjob", supField});
            } else {

                // 跳级晋升时，“提名人建议职位”字段与“提名人建议职/等级”字段启用编辑状态
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"supjob", supField});
            }
            // 兜底处理：若当前行提名人建议职位为空，提名人建议职等/职级也清空（处理清空提名人建议职位时的同步）
            if (isCurrentRow
                && TjgaObjectUtils.isEmpty(rowData.get("supjob"))) {
                // The fallback runs for every advice on the current row: an empty suggested job
                // always leaves the grade/level empty too. This covers a job cleared by the user
                // and a job rejected in propertyChanged.
                rowData.set(supField, null);
            }
        }
        this.getModel().endInit();
        // After the refresh, setRemovedRowStyle runs. It repaints removed rows gray and applies
        // its own lock rules, which override the enable states set in this loop.
        this.getView().updateView("entryentity");
        // 重新应用已移除行的灰色显示
        setRemovedRowStyle();
    }

    /**
     * 根据序号获取下一个等级（从该序号开始，找第一个大于等于该序号的等级）
     */
    private DynamicObject getNextGradeBySeq(long jobId, int targetSeq, boolean isBasedOnGrade) {
        // Loads the job's current-version rank standards with status "C" and uses only the first
        // one returned. The result is the grade or level with the smallest seq that is at least
        // targetSeq, or null when there is no standard or no such grade. Example: seqs 2,4,9 with
        // target 5 give seq 9.
        String rankRevField = isBasedOnGrade ? "jobgrade" : "joblevel";
        String seqField = isBasedOnGrade ? "jobgradeseq" : "joblevelseq";

        QFilter qFilter = new QFilter("job", QCP.equals, jobId);
        qFilter.and("iscurrentversion", QCP.equals, "1");
        qFilter.and("status", QCP.equals, "C");
        DynamicObject[] rankStandards = RankStandardRepository.queryRankStandards("", new QFilter[] {qFilter});
        if (ArrayUtils.isEmpty(rankStandards)) {
            return null;
        }
        DynamicObject rankStandard = rankStandards[0];
        return rankStandard.getDynamicObjectCollection("rankstdablentry").stream()
            .map(entry -> entry.getDynamicObject(rankRevField))
            .filter(Objects::nonNull)
            .filter(grade -> grade.getInt(seqField) >= targetSeq)
            .min(Comparator.comparing(grade -> grade.getInt(seqField)))
            .orElse(null);
    }

    /**
     * 不同建议，颜色高亮
     */
    private void highlightDiffAdvice() {
        // Builds orange foreground styles for non-removed rows under three rules. The supadvice
        // cell is colored when it is set and differs from sysproadvice. The supjob cell is colored
        // under the same condition and only when a job is chosen. The grade/level cell is colored
        // when a chosen id differs from the system id. If no cell qualifies, setCellStyle is not
        // called.
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        String supGradeField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
        String sysGradeIdField = isBasedOnGrade ? "sysjobgrade.id" : "sysjoblevel.id";
        String supGradeIdField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";

        EntryGrid grid = this.getView().getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<CellStyle> csList = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject rowData = entryEntity.get(i);
            // 已移除的行不参与高亮判断，保持灰色显示
            if (rowData.getBoolean(FIELD_ISREMOVED)) {
                continue;
            }
            //系统建议与提名人建议不同时，“提名人建议”字段高亮显示
            String sysAdvice = rowData.getString("sysproadvice");
            String supAdvice = rowData.getString("supadvice");
            // Rows added by hand carry sysproadvice "-", so any nominator advice entered on them
            // differs and is highlighted.
            if (HRStringUtils.isNotEmpty(supAdvice) && !HRStringUtils.equals(sysAdvice, supAdvice)) {
                // 提名人建议
                CellStyle csAdvice = new CellStyle();
                csAdvice.setForeColor(HIGHLIGHT_COLOR);
                csAdvice.setFieldKey("supadvice");
                csAdvice.setRow(i);
                csList.add(csAdvice);
            }

            // The suggested job is not compared with any system job; it is colored only because
            // the advice differs. A step-up row whose job equals the current job is therefore
            // still orange whenever the system advice differs.
            long supJobId = rowData.getLong("supjob.id");
            //系统建议与提名人建议不同时，“提名人建议职位”字段高亮显示
            if (supJobId > 0 && HRStringUtils.isNotEmpty(supAdvice) && !HRStringUtils.equals(sysAdvice, supAdvice)) {
                // 提名人建议职位
                CellStyle csJob = new CellStyle();
                csJob.setForeColor(HIGHLIGHT_COLOR);
                csJob.setFieldKey("supjob");
                csJob.setRow(i);
                csList.add(csJob);
            }
            //系统职等与提名人建议职等不同时，`提名人建议职/等级`字段高亮显示
            long sysGradeId = rowData.getLong(sysGradeIdField);
            long supGradeId = rowData.getLong(supGradeIdField);
            // The grade check is independent of the advice check. It compares ids: system 101 with
            // suggested 102 is highlighted, while a missing suggestion (id not > 0) never is.
            if (supGradeId > 0 && supGradeId != sysGradeId) {
                // 提名人职等建议
                CellStyle csGrade = new CellStyle();
                csGrade.setForeColor(HIGHLIGHT_COLOR);
                csGrade.setFieldKey(supGradeField);
                csGrade.setRow(i);
                csList.add(csGrade);
            }
        }
        if (!csList.isEmpty()) {
            grid.setCellStyle(csList);
        }
    }

    /**
     * Registers this plugin as the F7 listener of the three suggestion fields. The Optional guards
     * skip any field whose control getControl returns as null.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 提名人建议职级/提名人建议职等-添加数据过滤
        BasedataEdit supjobgradeEdit = this.getView().getControl("supjobgrade");
        Optional.ofNullable(supjobgradeEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));

        BasedataEdit supjoblevelEdit = this.getView().getControl("supjoblevel");
        Optional.ofNullable(supjoblevelEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
        // 提名人建议职位-添加数据过滤
        BasedataEdit supjobEdit = this.getView().getControl("supjob");
        Optional.ofNullable(supjobEdit).ifPresent(edit -> edit.addBeforeF7SelectListener(this));
    }

    /*
     * F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        // Before the grade/level picker opens, its choices are narrowed to grades allowed by the
        // suggested job's rank standard. The suggested job must be filled first, otherwise the
        // picker is cancelled with a tip.
        if (HRStringUtils.equals(propertyName, "supjobgrade") || HRStringUtils.equals(propertyName, "supjoblevel")) {
            // 提名人建议职等/职级的可选范围取决于提名人建议职位的职级标准
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            long jobId = rowData.getLong("supjob.id");
            if (jobId == 0L) {
                // 请先填写【提名人建议职位】
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“提名人建议职位”。",
                    "PromotionEdit_1", "tdc-tjga-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
            boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
            String sysreason = rowData.getString("sysreason");
            long currjobId = rowData.getLong("currjob.id");
            long supjobId = rowData.getLong("supjob.id");
            // When the suggested job is the current job and the system reason is one of the
            // "highest" values, there is nothing above the current grade, so the picker is
            // cancelled. Both branches show the same message; the grade or level name fills both
            // placeholders.
            if (currjobId == supjobId && (SysAdviceReasonEnum.GRADE_HIGHTEST.getValue().equals(sysreason)
                || SysAdviceReasonEnum.LEVEL_HIGHTEST.getValue().equals(sysreason))) {
                if (isBasedOnGrade) {
                    this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("建议职位的%1$s均小于该员工现%2$s。",
                        "PromotionEdit_2", "tdc-tjga-formplugin"), BasedOnEnum.getNameByCode(BasedOnEnum.GRADE.getCode()),
                        BasedOnEnum.getNameByCode(BasedOnEnum.GRADE.getCode())));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("建议职位的%1$s均小于该员工现%2$s。",
                        "PromotionEdit_2", "tdc-tjga-formplugin"), BasedOnEnum.getNameByCode(BasedOnEnum.LEVEL.getCode()),
                        BasedOnEnum.getNameByCode(BasedOnEnum.LEVEL.getCode())));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
            }
            List<Long> jobGradeIds = getJobGradeIds(rowData);

            // The allowed ids come from getJobGradeIds and are added as an "id in" filter. The
            // list is ordered by seq rather than id, so grades appear in rank order.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", QCP.in, jobGradeIds));
            ListShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            if (HRStringUtils.equals(propertyName, "supjobgrade")) {
                formShowParameter.getListFilterParameter().setOrderBy("jobgradeseq");
            } else {
                formShowParameter.getListFilterParameter().setOrderBy("joblevelseq");
            }
        } else if (HRStringUtils.equals(propertyName, "supjob")) {
            // F7选择提名人建议职位时，须先填写提名人晋升建议
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            String supAdvice = rowData.getString("supadvice");// 提名人建议
            // The job picker needs advice first, because the advice decides how the job and grade
            // are filled. The "isShowUsed" custom parameter is passed to the picker form.
            if (HRStringUtils.isEmpty(supAdvice)) {
                // 请先填写【提名人晋升建议】
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“提名人晋升建议”。",
                    "PromotionEdit_4", "tdc-tjga-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
        }
    }

    /**
     * 获得职位限制
     * @param rowData 行数据
     * @return 职位id
     */
    private List<Long> getJobGradeIds(DynamicObject rowData) {
        // Returns ids of grades/levels selectable for the row. No standard for the suggested job
        // gives an empty list. A missing current standard, an empty grade list, a different scm,
        // or skip-up to another job gives all of the suggested job's grades. Otherwise it gives
        // grades above the current one: one step up for step-up and any advice other than skip-up,
        // two for skip-up.
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        String rankRevField = isBasedOnGrade ? "jobgrade" : "joblevel";
        String seqField = isBasedOnGrade ? "jobgradeseq" : "joblevelseq";
        String scmIdField = isBasedOnGrade ? "jobgradescm.id" : "joblevelscm.id";
        String currField = isBasedOnGrade ? "currjobgrade" : "currjoblevel";
        // 建议职位编码,建议职位
        long supjobId = rowData.getLong("supjob.id");
        // 员工现任职位
        long currjobId = rowData.getLong("currjob.id");
        // Both jobs are loaded in one query. When they are the same job, the map below holds a
        // single entry that serves as both the suggested and the current standard.
        QFilter qFilter = new QFilter("job", QCP.in, Lists.newArrayList(supjobId, currjobId));
        qFilter.and("iscurrentversion", QCP.equals, "1");
        qFilter.and("status", QCP.equals, "C");
        DynamicObject[] rankStandards = RankStandardRepository.queryRankStandards("", new QFilter[] {qFilter});
        // Keyed by job id; if several standards match one job, the last returned wins through the
        // merge function.
        Map<Long, DynamicObject> rankStandardMap = ArrayUtils.isEmpty(rankStandards)
            ? Collections.emptyMap()
            : Stream.of(rankStandards)
                .collect(Collectors.toMap(dy -> dy.getLong("job.id"), dy -> dy, (oldValue, newValue) -> newValue));
        // 获得建议职位所在的职级标准
        DynamicObject supRankStandard = rankStandardMap.get(supjobId);
        if (TjgaObjectUtils.isEmpty(supRankStandard)) {
            LOGGER.info("supRrankStandard isEmpty");
            return new ArrayList<>();
        }

        // Grades are sorted ascending by seq before distinct, so the index-based steps below count
        // positions in rank order.
        List<DynamicObject> supjobGradeList = supRankStandard.getDynamicObjectCollection("rankstdablentry")
            .stream()
            .map(rankStdAblDy -> rankStdAblDy.getDynamicObject(rankRevField))
            .filter(Objects::nonNull)
            .sorted(Comparator.comparing(jobGrade -> jobGrade.getInt(seqField)))
            .distinct()
            .collect(Collectors.toList());
        // 获得现任职位所在的职级标准
        DynamicObject curRankStandard = rankStandardMap.get(currjobId);
        if (TjgaObjectUtils.isEmpty(curRankStandard)) {
            LOGGER.info("curRrankStandard isEmpty, fallback to supjobGradeList");
            // 现任职位无职级标准时，返回建议职位的全部等级
            return supjobGradeList.stream()
                    .map(dy -> dy.getLong("id"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        // 获得员工现任职位的等级列表
        List<DynamicObject> curjobGradeList = curRankStandard.getDynamicObjectCollection("rankstdablentry")
                .stream()
                .map(rankStdAblDy -> rankStdAblDy.getDynamicObject(rankRevField))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(jobGrade -> jobGrade.getInt(seqField)))
                .distinct()
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(supjobGradeList)
                || CollectionUtils.isEmpty(curjobGradeList)) {
            LOGGER.info("getJobGradeIds: supjobGradeList or curjobGradeList is empty, return all. supjobId={}, currjobId={}",
                supjobId, currjobId);
            return supjobGradeList.stream()
                    .map(dy -> dy.getLong("id"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        // 建议职位所在职级序列Id
        long supScmId = supjobGradeList.get(0).getLong(scmIdField);
        // 现任职位所在职级Scmid
        long curScmId = curjobGradeList.get(0).getLong(scmIdField);
        // 提名人建议
        String supAdvice = rowData.getString("supadvice");
        LOGGER.info("getJobGradeIds: supjobId={}, currjobId={}, supScmId={}, curScmId={}, isBasedOnGrade={}, supAdvice={}",
            supjobId, currjobId, supScmId, curScmId, isBasedOnGrade, supAdvice);
        if (supScmId != curScmId) {
            return supjobGradeList.stream()
                .map(dy -> dy.getLong("id"))
                .sorted()
                .collect(Collectors.toList());
        }
        // Skip-up to another job inside the same scm allows all of that job's grades. Skip-up
        // within the same job falls through to the two-step rule.
        if (HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_SKIP_UP.getValue(), supAdvice) && supjobId != currjobId) {
            return supjobGradeList.stream()
                .map(dy -> dy.getLong("id"))
                .sorted()
                .collect(Collectors.toList());
        }

        // 逐级晋升和跳级晋升只允许比现等级高
        List<DynamicObject> jobGradeList = new ArrayList<>(supjobGradeList.size());
        // 获取员工现任职等
        DynamicObject currJobGrade = rowData.getDynamicObject(currField);
        if (currJobGrade == null) {
            return supjobGradeList.stream()
                .map(dy -> dy.getLong("id"))
                .sorted()
                .collect(Collectors.toList());
        }
        // currIndex is the position of the current grade in the suggested list. Example: seqs
        // [2,4,6,8] with current seq 4 gives index 1. Step-up then starts at 2 (seqs 6,8) and
        // skip-up at 3 (seq 8).
        int currIndex = -1;
        int currSeq = currJobGrade.getInt(seqField);
        for (int i = 0; i < supjobGradeList.size(); i++) {
            if (supjobGradeList.get(i).getInt(seqField) == currSeq) {
                currIndex = i;
                break;
            }
        }
        // 如果没有找到相同的序号，查找最接近且小于的职等
        if (currIndex == -1) {
            // 注意：这里的 supjobGradeList 是按 seq 升序的
            boolean foundGreater = false;
            // Without an exact match the index becomes the last grade below the current seq.
            // Current 5 in [2,4,6,8] gives index 1, and step-up offers 6 and 8. Current 1 gives
            // -1, so step-up offers all grades. Current 9 gives 3, so nothing is offered.
            for (int i = 0; i < supjobGradeList.size(); i++) {
                if (supjobGradeList.get(i).getInt(seqField) > currSeq) {
                    currIndex = i - 1;
                    foundGreater = true;
                    break;
                }
            }
            // 如果遍历完都没找到大值，说明 currSeq 大于列表所有值
            if (!foundGreater) currIndex = supjobGradeList.size() - 1;
        }
        // 逻辑判断：根据晋升类型跳过不同层级
        // 逐级晋升：从现任职等 + 1 开始
        // 跳级晋升：从现任职等 + 2 开始
        int startIndex = HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_SKIP_UP.getValue(), supAdvice)
            ? currIndex + 2
            : currIndex + 1;
        // 注意：此处在jobGradeList加入找到的等级以及比找到的等级大的职等
        for (int i = startIndex; i < supjobGradeList.size(); i++) {
            // Every grade from startIndex to the end of the list is allowed. A startIndex past the
            // end leaves the list empty.
            jobGradeList.add(supjobGradeList.get(i));
        }
        // An empty result shows an error matching the advice type, but the empty list is still
        // returned to the caller.
        if (CollectionUtils.isEmpty(jobGradeList)) {
            if (HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_SKIP_UP.getValue(), supAdvice)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该员工现职等之上没有可跨级晋升的职等，请选择逐级晋升或更换建议职位。",
                    "PromotionEdit_5", "tdc-tjga-formplugin"));
            } else {
                String basedOnCode = isBasedOnGrade ? BasedOnEnum.GRADE.getCode() : BasedOnEnum.LEVEL.getCode();
                this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("建议职位的%1$s均小于该员工现%2$s。",
                    "PromotionEdit_2", "tdc-tjga-formplugin"), BasedOnEnum.getNameByCode(basedOnCode),
                    BasedOnEnum.getNameByCode(basedOnCode)));
            }

        }

       // Ids are sorted numerically; the order shown in the picker comes from setOrderBy in
       // beforeF7Select.
       return jobGradeList.stream()
                    .map(dy -> dy.getLong("id"))
                    .sorted()
                    .collect(Collectors.toList());
    }

    /**
     * 操作后
     *
     * @param args 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // The four row-level operations run their handlers and return; every other key goes on to
        // the checks below.
        switch (operateKey) {
            case OPERATION_ADDEMP:
                doAddEmp();
                return;
            case OPERATION_VIEWCHANGELOG:
                doViewChangeLog();
                return;
            case OPERATION_REMOVE:
                doRemove();
                return;
            case OPERATION_RESTORE:
                doRestore();
                return;
            default:
                break;
        }

        // Opens the system-reason detail for the grid's current row, which is the row whose
        // operation button was clicked.
        if (HRStringUtils.equals(operateKey, "viewresiondetail")) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            LOGGER.info("currentRowIndex:{}", currentRowIndex);
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            showSysReasonDetail(rowData);
            // 提名完成后刷新列表
        } else if (HRStringUtils.equals(operateKey, "commit") && args.getOperationResult() != null
            && args.getOperationResult().isSuccess()) {
            // After a successful commit the form reloads. When it was opened from a list of
            // "tjga_promotion", that list is refreshed and sendFormAction pushes the refresh to
            // the parent page.
            this.getView().updateView();
            IFormView parentView = this.getView().getParentView();
            if (parentView instanceof IListView
                && HRStringUtils.equals(((IListView)this.getView().getParentView()).getBillFormId(), "tjga_promotion")) {
                ((IListView)parentView).refresh();
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 显示详情信息
     */
    private void showSysReasonDetail(DynamicObject rowData) {
        // Gathers display values for the modal "tjga_reasondetail" form: current job name, system
        // grade/level name, reason and durations. It then adds condition descriptions and rule
        // tags chosen by the system reason. A row without an eligibility entry opens nothing.
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        String sysJobField = isBasedOnGrade ? "sysjobgrade.name" : "sysjoblevel.name";
        String currField = isBasedOnGrade ? "currjobgrade.id" : "currjoblevel.id";
        // 现任职位
        String curJobName = rowData.getString("currjob.name");
        // 系统建议
        String nextJobGradeName = rowData.getString(sysJobField);
        // 系统建议原因
        String sysReason = rowData.getString("sysreason");

        DynamicObject eligibilityEntryDy = rowData.getDynamicObject("syseligibilityentry");

        // 满足条件时setValueFromEligibility展示规则引用条件与实际条件代入用参数
        if (TjgaObjectUtils.isEmpty(eligibilityEntryDy)) {
            LOGGER.info("eligibilityEntryDy isEmpty");
            return;
        }
        // The eligibility entry is read again by id so that its condition rows ("entryentity") are
        // loaded, and only the first result is used.
        DynamicObject[] newEligibilityEntryDy =
            IEligibilityDomainService.getInstance().queryEligibilityEntryDys("", new QFilter[] {new QFilter("id", QCP.equals, eligibilityEntryDy.getLong("id"))});

        DynamicObjectCollection ablConEntryDyCol = newEligibilityEntryDy[0].getDynamicObjectCollection("entryentity");

        Map<String, Object> customParamsMap = new HashMap<>();
        customParamsMap.put("curJobName", curJobName);
        customParamsMap.put("nextJobGradeName", nextJobGradeName);
        customParamsMap.put("sysReason", sysReason);
        customParamsMap.put("divisionage", rowData.get("entservicelen"));
        customParamsMap.put("positiongradeage", rowData.get("gradeduration"));
        // The shared utility receives the map before the reason-specific keys are added, so any
        // key written after this call replaces a value it set under the same name.
        EligibilityExtendUtils.setValueFromEligibility(customParamsMap, rowData);

        // A common pass shows the first condition of channel "1", and a green pass shows the first
        // condition of channel "2".
        if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.PASS_COMMON.getValue())) {
            List<DynamicObject> commonAblConEntryDys = ablConEntryDyCol.stream()
                .filter(ablConEntryDy -> HRStringUtils.equals(ablConEntryDy.getString("channel"), "1"))
                .collect(Collectors.toList());
            DynamicObject commonAblConEntryDy = commonAblConEntryDys.get(0);

            if (!HRObjectUtils.isEmpty(commonAblConEntryDy)) {
                customParamsMap.put("common-description", commonAblConEntryDy.getString("realcondescription"));
                customParamsMap.put("common-rule", commonAblConEntryDy.getString("rulecondition_tag"));
            }
        } else if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.PASS_GREEN.getValue())) {
            List<DynamicObject> greenAblConEntryDys = ablConEntryDyCol.stream()
                .filter(ablConEntryDy -> HRStringUtils.equals(ablConEntryDy.getString("channel"), "2"))
                .collect(Collectors.toList());
            DynamicObject greenAblConEntryDy = greenAblConEntryDys.get(0);
            if (!HRObjectUtils.isEmpty(greenAblConEntryDy)) {
                customParamsMap.put("green-description", greenAblConEntryDy.getString("realcondescription"));
                customParamsMap.put("green-rule", greenAblConEntryDy.getString("rulecondition_tag"));
            }
        } else if (HRStringUtils.equals(sysReason, SysAdviceReasonEnum.NO_PASS.getValue())) {
            // 不满足时还需要下一等级名称
            DynamicObject nextJobGrade = isBasedOnGrade ? IRankStandardApplicationService.getInstance()
                .getNextJobGrade(TjgaObjectUtils.getLongValOfObject(rowData.get("sysrankstd")), rowData.getLong(currField)) :
                IRankStandardApplicationService.getInstance().getNextJobLevel(TjgaObjectUtils.getLongValOfObject(rowData.get("sysrankstd")),
                rowData.getLong(currField));
            // For a failed check the next grade/level is looked up from the system rank standard
            // and the current grade/level id. If there is none, the literal text "null" is shown
            // as its name.
            if (nextJobGrade == null) {
                customParamsMap.put("nextJobGradeName", "null");
            } else {
                customParamsMap.put("nextJobGradeName", nextJobGrade.getString("name"));
            }
            // Both channels are shown for a failed check. When several conditions share a channel,
            // the last one visited overwrites the earlier ones.
            ablConEntryDyCol.forEach(ablConEntryDy -> {
                String channel = ablConEntryDy.getString("channel");
                if (HRStringUtils.equals(channel, "1")) {
                    customParamsMap.put("common-description", ablConEntryDy.getString("realcondescription"));
                    customParamsMap.put("common-rule", ablConEntryDy.getString("rulecondition_tag"));
                } else if (HRStringUtils.equals(channel, "2")) {
                    customParamsMap.put("green-description", ablConEntryDy.getString("realcondescription"));
                    customParamsMap.put("green-rule", ablConEntryDy.getString("rulecondition_tag"));
                }
            });
        }
        // The detail form is opened modally without a close callback, so nothing returns to this
        // plugin when it closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tjga_reasondetail");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(customParamsMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 确认框回调
     *
     * @param evt 事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        // Confirmations from doRemove and doRestore come back here. Anything but
        // MessageBoxResult.Yes ends here, and the callback id chooses the handler.
        super.confirmCallBack(evt);
        // 判断是否点击了"确定"按钮
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }

        String callBackId = evt.getCallBackId();
        // 根据确认回调ID分发处理
        if (CONFIRM_REMOVE.equals(callBackId)) {
            handleConfirmRemove();
        } else if (CONFIRM_RESTORE.equals(callBackId)) {
            handleConfirmRestore();
        }
    }

    /**
     * 弹窗关闭回调
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the add-employee dialog registers a close callback; other action ids are left to
        // the parent class.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CALLBACK_ADDEMP.equals(actionId)) {
            handleAddEmpCallback(closedCallBackEvent);
        }
    }

    // ========================================================================
    // 私有方法：按钮操作处理
    // ========================================================================

    /**
     * 添加员工 - 打开弹窗
     */
    private void doAddEmp() {
        // Opens the add-employee dialog with the plan id (as text) and the plan's basis. The
        // CALLBACK_ADDEMP close callback routes its return data to handleAddEmpCallback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DIALOG_ADDEMP);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传入评定计划ID
        long assessPlanId = this.getModel().getDataEntity(true).getLong("assessplan.id");
        showParameter.setCustomParam("assessPlanId", String.valueOf(assessPlanId));
        // 传入评定计划基于
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        showParameter.setCustomParam("basedOn", basedOn);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADDEMP));
        this.getView().showForm(showParameter);
    }

    /**
     * 查看变更日志 - 打开弹窗
     */
    private void doViewChangeLog() {
        // Opens the change-log viewer for this plan, restricted to the promotion business type. It
        // has no close callback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DIALOG_VIEWCHANGELOG);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传递评定计划ID、评定计划名称和业务类型
        long assessPlanId = this.getModel().getDataEntity(true).getLong("assessplan.id");
        String assessPlanName = this.getModel().getDataEntity(true).getString("assessplan.name");
        showParameter.setCustomParam("assessPlanId", String.valueOf(assessPlanId));
        showParameter.setCustomParam("assessPlanName", assessPlanName);
        showParameter.setCustomParam("bizType", ChangeLogBizTypeEnum.PROMOTION.getValue());
        this.getView().showForm(showParameter);
    }

    /**
     * 移除 - 显示确认框
     */
    private void doRemove() {
        // 获取当前行的员工姓名
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The prompt names the current row's employee, or shows an empty name when the row has
        // none. handleConfirmRemove later reads the current row index again, so the same row must
        // still be current when the user confirms.
        DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject employee = rowData.getDynamicObject("employee");
        String employeeName = employee != null ? employee.getString("name") : "";
        String confirmMsg = String.format(Locale.ROOT,
            ResManager.loadKDString("确定将 %s 移除晋升提名吗？", "PromotionEdit_6", "tdc-tjga-formplugin"),
            employeeName);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(CONFIRM_REMOVE, this));
    }

    /**
     * 恢复 - 显示确认框
     */
    private void doRestore() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject employee = rowData.getDynamicObject("employee");
        String employeeName = employee != null ? employee.getString("name") : "";
        String confirmMsg = String.format(Locale.ROOT,
            ResManager.loadKDString("将要恢复 %s 到晋升提名，确认继续？", "PromotionEdit_7", "tdc-tjga-formplugin"),
            employeeName);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(CONFIRM_RESTORE, this));
    }

    // ========================================================================
    // 私有方法：确认框回调处理
    // ========================================================================

    /**
     * 确认移除 - 执行移除操作
     */
    private void handleConfirmRemove() {
        // Marks the current row removed and saves the whole nomination at once, together with any
        // other unsaved edits on the form.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue(FIELD_ISREMOVED, true, rowIndex);
        // 保存数据
        SaveServiceHelper.save(new DynamicObject[] {this.getModel().getDataEntity(true)});
        this.getView().showSuccessNotification(
            ResManager.loadKDString("移除成功", "PromotionEdit_8", "tdc-tjga-formplugin"));
        // 记录日志
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        // A change log is written only when the row has an employee. The org id comes from the
        // header "org", not from the row's own admin org.
        DynamicObject employee = rowEntity.getDynamicObject("employee");
        if (employee != null) {
            long empId = employee.getLong("id");
            long assessPlanId = this.getModel().getDataEntity(true).getLong("assessplan.id");
            long operatorId = RequestContext.get().getCurrUserId();
            long adminOrgId = this.getModel().getDataEntity(true).getLong("org.id");
            // Called with plan id, employee id, the REMOVE create type, the PROMOTION business
            // type, the current user and the header org. setViewChangeLogBtnVisible follows
            // because a log can exist now.
            ChangeLogService.saveChangeLog(assessPlanId, empId,
                ChangeLogCreateTypeEnum.REMOVE.getValue(), ChangeLogBizTypeEnum.PROMOTION.getValue(), operatorId, adminOrgId);
        }
        // 控制"查看变更"按钮可见性
        setViewChangeLogBtnVisible();
        // 刷新列表并应用灰色样式
        this.getView().updateView("entryentity");
        // 重新应用移除的行的灰色显示（确保颜色更新）
        setRemovedRowStyle();
        // 重新应用不同建议高亮
        highlightDiffAdvice();
    }

    /**
     * 确认恢复 - 执行恢复操作
     */
    private void handleConfirmRestore() {
        // Mirrors handleConfirmRemove with isremove set to false and a RESTORE log entry. After
        // the refresh, setRemovedRowStyle gives the row the enable rules of an active row again.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue(FIELD_ISREMOVED, false, rowIndex);
        // 保存数据
        SaveServiceHelper.save(new DynamicObject[] {this.getModel().getDataEntity(true)});
        this.getView().showSuccessNotification(
            ResManager.loadKDString("恢复成功", "PromotionEdit_9", "tdc-tjga-formplugin"));
        // 记录日志
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject employee = rowEntity.getDynamicObject("employee");
        if (employee != null) {
            long empId = employee.getLong("id");
            long assessPlanId = this.getModel().getDataEntity(true).getLong("assessplan.id");
            long operatorId = RequestContext.get().getCurrUserId();
            long adminOrgId = this.getModel().getDataEntity(true).getLong("org.id");
            ChangeLogService.saveChangeLog(assessPlanId, empId,
                ChangeLogCreateTypeEnum.RESTORE.getValue(), ChangeLogBizTypeEnum.PROMOTION.getValue(), operatorId, adminOrgId);
        }
        // 刷新列表
        this.getView().updateView("entryentity");
        // 恢复后恢复为正常颜色（清除灰色样式）
        setRemovedRowStyle();
        // 重新应用不同建议高亮
        highlightDiffAdvice();
    }

    /**
     * 添加员工弹窗回调 - 处理返回数据
     *
     * @param closedCallBackEvent 回调事件
     */
    private void handleAddEmpCallback(ClosedCallBackEvent closedCallBackEvent) {
        // Dialog data is applied only when it is a non-null map that contains "employeeId";
        // otherwise the dialog close changes nothing.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        // The dialog must return a Map<String, Object>; any other type would fail with
        // ClassCastException.
        @SuppressWarnings("unchecked")
        Map<String, Object> dataMap = (Map<String, Object>)returnData;
        Object employeeId = dataMap.get("employeeId");

        if (employeeId == null) {
            return;
        }

        // 在分录中新增一行数据
        int newRowIndex = this.getModel().createNewEntryRow("entryentity");

        // 设置员工
        this.getModel().setValue("employee", employeeId, newRowIndex);
        // The employee is set before beginInit and the remaining fields after it. Each key is
        // copied only when not null, so absent keys keep the new row's defaults, and keys match
        // field names one to one.
        this.getModel().beginInit();
        Object supAdvice = dataMap.get("supadvice");
        if (supAdvice != null) {
            this.getModel().setValue("supadvice", supAdvice , newRowIndex);
        }

        Object supJob = dataMap.get("supjob");
        if (supJob != null) {
            this.getModel().setValue("supjob", supJob , newRowIndex);
        }

        Object supJobGrade = dataMap.get("supjobgrade");
        if (supJobGrade != null) {
            this.getModel().setValue("supjobgrade", supJobGrade , newRowIndex);
        }

        Object supJobLevel = dataMap.get("supjoblevel");
        if (supJobLevel != null) {
            this.getModel().setValue("supjoblevel", supJobLevel , newRowIndex);
        }

        Object supReason = dataMap.get("supreason");
        if (supReason != null) {
            this.getModel().setValue("supreason", supReason , newRowIndex);
        }
        // 员工信息
        Object currjob = dataMap.get("currjob");
        if (currjob != null) {
            this.getModel().setValue("currjob", currjob , newRowIndex);
        }

        Object currjobgrade = dataMap.get("currjobgrade");
        if (currjobgrade != null) {
            this.getModel().setValue("currjobgrade", currjobgrade , newRowIndex);
        }

        Object currjoblevel = dataMap.get("currjoblevel");
        if (currjoblevel != null) {
            this.getModel().setValue("currjoblevel", currjoblevel , newRowIndex);
        }

        Object adminorg = dataMap.get("adminorg");
        if (adminorg != null) {
            this.getModel().setValue("adminorg", adminorg , newRowIndex);
        }

        Object company = dataMap.get("company");
        if (company != null) {
            this.getModel().setValue("company", company , newRowIndex);
        }
        // 年资/司龄
        Object entservicelen = dataMap.get("entservicelen");
        if (entservicelen != null) {
            this.getModel().setValue("entservicelen", entservicelen , newRowIndex);
        }

        Object servicelen = dataMap.get("servicelen");
        if (servicelen != null) {
            this.getModel().setValue("servicelen", servicelen , newRowIndex);
        }

        Object gradeduration = dataMap.get("gradeduration");
        if (gradeduration != null) {
            this.getModel().setValue("gradeduration", gradeduration , newRowIndex);
        }

        Object levelduration = dataMap.get("levelduration");
        if (levelduration != null) {
            this.getModel().setValue("levelduration", levelduration , newRowIndex);
        }

        Object age = dataMap.get("age");
        if (age != null) {
            this.getModel().setValue("age", age , newRowIndex);
        }

        Object prohandlersys = dataMap.get("prohandlersys");
        if (prohandlersys != null) {
            this.getModel().setValue("prohandlersys", prohandlersys , newRowIndex);
        }

        Object prohandler = dataMap.get("prohandler");
        if (prohandler != null) {
            this.getModel().setValue("prohandler", prohandler , newRowIndex);
        }

        Object talentfile = dataMap.get("talentfile");
        if (talentfile != null) {
            this.getModel().setValue("talentfile", talentfile , newRowIndex);
        }

        Object rankstd = dataMap.get("rankstd");
        if (rankstd != null) {
            this.getModel().setValue("rankstd", rankstd , newRowIndex);
        }

        // Here the key and field names differ: the "reviewform" value is written to the field
        // "reviewformv".
        Object reviewform = dataMap.get("reviewform");
        if (reviewform != null) {
            this.getModel().setValue("reviewformv", reviewform , newRowIndex);
        }

        Object eligibilityentry = dataMap.get("eligibilityentry");
        if (eligibilityentry != null) {
            this.getModel().setValue("eligibilityentry", eligibilityentry , newRowIndex);
        }

        Object diploma = dataMap.get("diploma");
        if (diploma != null) {
            this.getModel().setValue("diploma", diploma , newRowIndex);
        }
        // After endInit the new row is given isremove "0", system advice "-" and the manual-add
        // reason. These values make the reason-detail button hide and let any advice on the row be
        // highlighted. The whole record is then saved.
        this.getModel().endInit();

        // 刷新视图
        this.getView().updateView("entryentity");

        // 标记为非移除行
        this.getModel().setValue(FIELD_ISREMOVED, "0", newRowIndex);
        // 系统建议设置为"-"
        this.getModel().setValue("sysproadvice", "-", newRowIndex);
        // 系统建议原因设置为"人工添加"
        this.getModel().setValue("sysreason", SysAdviceReasonEnum.MANUAL_ADD.getValue(), newRowIndex);
        // 刷新视图
        this.getView().updateView("entryentity");

        // 保存数据
        SaveServiceHelper.save(new DynamicObject[] {this.getModel().getDataEntity(true)});

        // 记录日志
        long assessPlanId = this.getModel().getDataEntity(true).getLong("assessplan.id");
        // The employee id is parsed from its text form, so a value such as "123" or a Long works.
        // A non-numeric value throws here, after the record has already been saved.
        long empId = Long.parseLong(String.valueOf(employeeId));
        long operatorId = RequestContext.get().getCurrUserId();
        long adminOrgId = this.getModel().getDataEntity(true).getLong("org.id");
        // Records an ADD entry for the new employee under the header plan and org, and then
        // updates the change-log button and repaints the grid.
        ChangeLogService.saveChangeLog(assessPlanId, empId,
            ChangeLogCreateTypeEnum.ADD.getValue(), ChangeLogBizTypeEnum.PROMOTION.getValue(), operatorId, adminOrgId);

        // 控制"查看变更日志"按钮可见性
        setViewChangeLogBtnVisible();
        // 应用移除行灰色显示
        setRemovedRowStyle();
        // 不同建议颜色高亮
        highlightDiffAdvice();
    }

    // ========================================================================
    // 私有方法：UI控制
    // ========================================================================

    /**
     * 设置已移除行的灰色显示
     */
    private void setRemovedRowStyle() {
        // Works from the data entity's entries; an empty or null collection returns at once
        // without styling.
        DynamicObjectCollection entryCollection = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("entryentity");
        if (entryCollection == null || entryCollection.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        List<CellStyle> csList = new ArrayList<>();
        // Each removed row gets a gray style for all 23 listed fields (3 removed rows produce 69
        // styles), and its five editable fields are disabled. The loop then continues, so the
        // advice rules below never reach removed rows.
        for (int i = 0; i < entryCollection.size(); ++i) {
            DynamicObject row = entryCollection.get(i);
            boolean isRemoved = row.getBoolean(FIELD_ISREMOVED);
            if (isRemoved) {
                // 已移除行 - 整行灰色显示，取消所有可编辑字段
                for (String fieldKey : REMOVED_ROW_STYLE_FIELDS) {
                    CellStyle cs = new CellStyle();
                    cs.setForeColor(COLOR_GRAY);
                    cs.setFieldKey(fieldKey);
                    cs.setRow(i);
                    csList.add(cs);
                }
                // 禁用可编辑字段
                this.getView().setEnable(Boolean.FALSE, i, REMOVED_ROW_EDITABLE_FIELDS);
                continue;
            }
            // 非移除行 - 正常显示和编辑
            // 但如果 `提名人建议` = 逐级晋升 / 维持职等 / 维持职级 → 覆盖为锁定
            String supAdvice = row.getString("supadvice");
            // Step-up and keep rows keep the advice and reason editable but lock the job and the
            // plan's grade/level field. This repeats the lock rule in updateEntryWithSupAdvice, so
            // both agree after any refresh.
            boolean shouldLockSupJob = HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_STEP_UP.getValue(), supAdvice)
                || HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_KEEP_GRADE.getValue(), supAdvice)
                || HRStringUtils.equals(SupAdviceEnum.APPLY_TYPE_KEEP_LEVEL.getValue(), supAdvice);
            if (shouldLockSupJob) {
                String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
                boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
                String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
                // 如果提名人建议是逐级晋升、维持职等或维持职级，则提名人建议与建议原因设置为可编辑
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"supadvice", "supreason"});
                // Every other active row, including skip-up and empty advice, gets all five fields
                // enabled, both supjobgrade and supjoblevel included, whatever the plan's basis.
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"supjob", supField});
            } else {
                // 否则 → 放开锁定（解锁job, grade, level）
                this.getView().setEnable(Boolean.TRUE, i, REMOVED_ROW_EDITABLE_FIELDS);
            }
        }

        if (!csList.isEmpty()) {
            entryGrid.setCellStyle(csList);
        }
    }

    /**
     * 控制"查看变更日志"按钮可见性
     */
    private void setViewChangeLogBtnVisible() {
        long assessPlanId = this.getModel().getDataEntity(true).getLong("assessplan.id");
        long adminOrgId = this.getModel().getDataEntity(true).getLong("org.id");
        // The "changelogflex" container is shown only when a change log exists for this plan and
        // header org. It is rechecked after binding, removing and adding.
        boolean hasLog = ChangeLogService.hasChangeLog(assessPlanId, adminOrgId);
        this.getView().setVisible(hasLog, new String[] {"changelogflex"});
    }

    /**
     * 设置分录行字体颜色
     *
     * @param rowIndex 行索引
     * @param color 颜色值
     */
    private void setRowForeColor(int rowIndex, String color) {
        // Builds one CellStyle that has a row and a foreground color but no field key, and sends
        // it to the grid as a one-element list.
        EntryGrid entryGrid = this.getControl("entryentity");
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(color);
        cellStyle.setRow(rowIndex);
        List<CellStyle> csList = new ArrayList<>();
        csList.add(cellStyle);
        entryGrid.setCellStyle(csList);
    }
}
