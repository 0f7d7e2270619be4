/*
 * Runs the edit form of a batch job-grade and job-level adjustment bill, where each row of the
 * "changeentry" grid holds one employee's values before and after the change. Employees picked in
 * the "talentfile" multi-select become grid rows, filled from their current job record, and the
 * picker is re-synced from the grid when rows are deleted or more are added. Each row's field
 * enablement is recomputed from its own values by setRowEnable after binding, after property
 * changes, after batch writes and on every grid bind. Save, submit and submit-and-effect first
 * pass status, server and before-versus-after checks; a confirm dialog and the "notNeedCheck"
 * page-cache flag let a confirmed operation run again without repeating them. Termination goes
 * through a dialog whose callback repeats the status check before invoking "terminate".
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.DateClickListener;
import kd.bos.form.field.events.ResetDateFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tdcs.bussiness.application.service.PermissionApplicationService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.common.util.DateTimeUtils;
import kd.tdc.tjga.business.application.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.business.application.formservice.TjgaFormService;
import kd.tdc.tjga.business.application.service.BatchChangeGradeLevelApplication;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;
import kd.tdc.tjga.common.util.ControlDataSyn;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 人力发展 批量职级职等调整 单据编辑插件
 */
public final class BatchChangeGradeLevelEdit extends HRDataBaseEdit implements BeforeF7SelectListener, QuickChangeConstants,
        DateClickListener, EntryGridBindDataListener, AfterF7SelectListener {

    /**
     * Shared logger, used for the talent-file F7 filter and for date parse failures in
     * resetDateFilter.
     */
    private static final Log logger = LogFactory.getLog(BatchChangeGradeLevelEdit.class);

    /**
     * 批量操作支持最大用户数
     */
    private static final int BATCH_MAX_SIZE = 100000;

    /**
     * Wires the listeners. Before-F7 goes to talentfile, hrbu, jobgrade and joblevel, and after-F7
     * only to talentfile, where grid rows are built. Toolbar clicks go to beforeItemClick and
     * itemClick, date clicks on "changeeffdate" to resetDateFilter, and grid binding to
     * entryGridBindData.
     */
    @Override
    @SuppressWarnings("all")
    public void registerListener(EventObject e) {
        // The base class registers its own listeners first, so the additions below are added to
        // them and do not replace them.
        super.registerListener(e);
        MulBasedataEdit talentfile = this.getControl("talentfile");
        talentfile.addBeforeF7SelectListener(this);
        talentfile.addAfterF7SelectListener(this);

        BasedataEdit hrbu = this.getControl("hrbu");
        hrbu.addBeforeF7SelectListener(this);

        BasedataEdit jobGrade = this.getControl("jobgrade");
        jobGrade.addBeforeF7SelectListener(this);
        BasedataEdit jobLevel = this.getControl("joblevel");
        jobLevel.addBeforeF7SelectListener(this);

        // Item clicks from the "advcontoolbarap" toolbar (addemp, delemp, batchwrite) reach
        // beforeItemClick first and then itemClick, unless the first cancels them.
        this.addItemClickListeners("advcontoolbarap");
        DateEdit dateEdit = this.getControl("changeeffdate");
        dateEdit.addDateClickListener(this);

        // Each bind of the grid re-runs setEntryEnable through entryGridBindData, because per-row
        // enablement is set by row index.
        EntryGrid changeEntry = this.getControl("changeentry");
        changeEntry.addDataBindListener(this);
    }

    /**
     * Sets the creation time only while the record has no id, so a bill that is already stored
     * keeps its saved time when the form is opened.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object id = getModel().getValue("id");
        if (TjgaObjectUtils.isEmpty(id)) {
            // 创建时间
            Date userTimeZone = DateTimeUtils.getUserTimeZone();
            getModel().setValue("createtime", userTimeZone);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The cast assumes the form was opened as a bill; another show parameter type would throw
        // here.
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        String billStatus = getModel().getDataEntity().getString("billstatus");
        // Status "A" keeps the default caption. Any other status shows the localized title
        // followed by "-" and the bill number.
        if (!AuditStatusEnum.STATUS_SAVE.getCode().equals(billStatus)) {
            String billNo = this.getModel().getDataEntity().getString("billno");
            String capation = ResManager.loadKDString("批量职级职等调整单", "BatchChangeGradeLevelEdit_3", "tdc-tjga-formplugin");
            formShowParameter.setCaption(CommUtils.appendStr(capation, "-", billNo));
        }
    }

    /**
     * Applies status-driven visibility once data is bound, then row enablement. Only the
     * "terminateflex" panel and the flow-chart button are set for every status; the unsubmit and
     * terminate buttons change only for the statuses tested.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        EntryGrid entry = this.getView().getControl("changeentry");
        // The grid may be absent, hence the Optional. The employee number and name columns are
        // marked fixed so they stay in view on wide rows.
        Optional.ofNullable(entry).ifPresent(row -> {
            row.setColumnProperty("number", "isFixed", true);
            row.setColumnProperty("name", "isFixed", true);
        });
        String billStatus = getModel().getDataEntity().getString("billstatus");
        if (AuditStatusEnum.STATUS_AUDITING.getCode().equals(billStatus)) {
            // D 状态隐藏撤销提交按钮
            this.getView().setVisible(Boolean.FALSE, "bar_unsubmit");
        }
        // 仅 F 状态显示终止面板
        Boolean terminateFlexVisible = AuditStatusEnum.STATUS_DISCARD.getCode().equals(billStatus) ? Boolean.TRUE : Boolean.FALSE;
        // The panel is shown for status F and hidden for every other status.
        this.getView().setVisible(terminateFlexVisible, "terminateflex");
        setViewFlowChartVisible(billStatus);
        Long id = getModel().getDataEntity().getLong("id");
        // Only statuses C and E touch the terminate button. In C it is shown only when the form
        // service reports change data still waiting for this bill id; in E it is always hidden.
        // Other statuses leave it as the form defines it.
        if (CommUtils.anyMatchStr(billStatus, AuditStatusEnum.STATUS_AUDITPASS.getCode(), AuditStatusEnum.STATUS_AUDITNOTPASS.getCode())) {
            Boolean isShowTerminateBtn = AuditStatusEnum.STATUS_AUDITPASS.getCode().equals(billStatus) ?
                    new BatchChangeGradeLevelFormService().isExistsWaitChangeData(id) : false;
            this.getView().setVisible(isShowTerminateBtn, "bar_terminate");
        }
        // Runs last, so the enablement rules see the values that were just bound.
        setEntryEnable();
    }

    /**
     * 设置字段启用状态
     */
    public void setEntryEnable() {
        // Walks every row by index, because setEnable addresses rows by index.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("changeentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryRowObj = entryEntity.get(i);
            String number = entryRowObj.getString("number");
            // Rows with no employee number have not been filled yet and keep whatever enablement
            // they already have.
            if (HRStringUtils.isEmpty(number)) {
                continue;
            }
            setRowEnable(entryRowObj, i);
        }
    }

    /**
     * 分录单行数据代码级别禁用
     * @param entryRowObj 当前点击行对象
     * @param row 行
     */
    public void setRowEnable(DynamicObject entryRowObj, Integer row) {
        // The disabled set is built first, because the enabled set for the four grade and level
        // fields is its complement.
        Set<String> falseEnableSet = getFalseEnableColumnName(entryRowObj);
        // The two sets never overlap. "job" is disabled only when hrbu is empty, and that is
        // exactly when getTrueEnableColumnName leaves it out, so running the two calls in either
        // order gives the same result.
        getView().setEnable(Boolean.FALSE, row, falseEnableSet.toArray(new String[0]));
        String[] trueEnableArr = getTrueEnableColumnName(entryRowObj, falseEnableSet).toArray(new String[0]);
        getView().setEnable(Boolean.TRUE, row, trueEnableArr);
    }

    /**
     * 不启用字段
     * @param entryRowObj 当前点击行对象
     * @return 返回字段
     */
    public Set<String> getFalseEnableColumnName(DynamicObject entryRowObj) {
        // The rules run from broadest to narrowest and return early. No hrbu disables all five
        // dependent fields. No job disables the four grade and level fields. With a job, a scheme
        // field matching the job's own scheme is locked, and an empty scheme locks the grade or
        // level that depends on it.
        Set<String> falseFieldNameSet = new HashSet<>(6);
        //没有任职经历，则禁用 调整后的职务(job)\序列_族_类(jobgradescm)\序列_族_职等表(joblevelscm)\调整后的职等(jobgrade)\调整后的职级(joblevel)
        if (HRObjectUtils.isEmpty(entryRowObj.get("hrbu"))) {
            // Returns at once, so the scheme comparisons below never run for a row without hrbu.
            falseFieldNameSet.addAll(Lists.newArrayList("job", "jobgradescm", "joblevelscm", "jobgrade", "joblevel"));
            return falseFieldNameSet;
        }
        //没有有职务，则禁用 调整后的职级(joblevelscm)\调整后的职等(jobgradescm)\调整后的职级(joblevel)\调整后的职等(jobgrade)
        if (HRObjectUtils.isEmpty(entryRowObj.get("job"))) {
            falseFieldNameSet.addAll(Lists.newArrayList("jobgradescm", "joblevelscm", "jobgrade", "joblevel"));
            return falseFieldNameSet;
        }
        //有职务，判断是否调整后的职等(jobgradescm)\调整后的职级(joblevelscm)是否禁用
        if (!HRObjectUtils.isEmpty(entryRowObj.get("job"))) {
            DynamicObject jobObj = entryRowObj.getDynamicObject("job");
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            // The scheme the job carries is compared with the row's scheme. For example, a job
            // scheme of 12 and a row value of 12 locks the field, because the value came from the
            // job. A row value of 0 never locks, because of the guard.
            long jobGradeScmId = formService.getJobGradeOrLevelScm(jobObj, "jobgradescm");
            long gradeScmId = entryRowObj.getLong("jobgradescm.id");
            //如果分录单据数据体上"调整后的序列-族-类" 与任职经历"调整后的序列-族-类"相等、不为空，则禁用单据体上"调整后的序列-族-类"
            if (gradeScmId != 0 && jobGradeScmId == gradeScmId) {
                falseFieldNameSet.addAll(Lists.newArrayList("jobgradescm"));
            }
            // Same comparison for the level scheme, done on its own, so one scheme can be locked
            // while the other stays editable.
            long jobLevleScmId = formService.getJobGradeOrLevelScm(jobObj, "joblevelscm");
            long levelScmId = entryRowObj.getLong("joblevelscm.id");
            //如果分录单据数据体上"调整后的序列-族-职级表" 与任职经历"调整后的序列-族-职级表"相等、不为空，则禁用单据体上"调整后的序列-族-职级表"
            if (levelScmId != 0 && jobLevleScmId == levelScmId) {
                falseFieldNameSet.addAll(Lists.newArrayList("joblevelscm"));
            }
        }
        // 当没有"调整后的序列族类",  禁用调整后的职等
        if (HRObjectUtils.isEmpty(entryRowObj.get("jobgradescm"))) {
            falseFieldNameSet.add("jobgrade");
        }
        // 当没有"调整后的序列族级表",  禁用调整后的职级
        if (HRObjectUtils.isEmpty(entryRowObj.get("joblevelscm"))) {
            falseFieldNameSet.add("joblevel");
        }
        return falseFieldNameSet;
    }

    /**
     * 启用字段
     * @param entryRowObj 当前点击行对象
     * @param falseEnableSet 禁用字段
     * @return 返回字段
     */
    public Set<String> getTrueEnableColumnName(DynamicObject entryRowObj, Set<String> falseEnableSet) {
        // The result is passed straight to setEnable(TRUE), so anything left out of it keeps its
        // earlier state unless the disabled set names it.
        Set<String> trueFieldNameSet = new HashSet<>(6);
        //调整后的任职经历-人力BU一直为启用状态
        trueFieldNameSet.add("hrbu");
        //如果任职经历不为空，则启用调整后任职经历-职务
        if (!HRObjectUtils.isEmpty(entryRowObj.get("hrbu"))) {
            // Enables job only when hrbu is set, which matches the first rule in
            // getFalseEnableColumnName.
            trueFieldNameSet.add("job");
        }
        // Each of the four grade and level fields is enabled exactly when the disabled set does
        // not name it. For example, a job whose grade scheme matches the row's gives disabled
        // {jobgradescm}, and then joblevelscm, jobgrade and joblevel are enabled.
        if (!falseEnableSet.contains("jobgradescm")) {
            trueFieldNameSet.add("jobgradescm");
        }
        if (!falseEnableSet.contains("joblevelscm")) {
            trueFieldNameSet.add("joblevelscm");
        }
        if (!falseEnableSet.contains("jobgrade")) {
            trueFieldNameSet.add("jobgrade");
        }
        if (!falseEnableSet.contains("joblevel")) {
            trueFieldNameSet.add("joblevel");
        }
        return trueFieldNameSet;
    }


    /**
     * Shows the flow-chart button only when the status is F, B, D, C or E and the bill's
     * "isexistsworkflow" flag is true. It is called again after submit because the status has
     * changed by then.
     */
    public void setViewFlowChartVisible(String billStatus) {
        // 判断 ”查看流程图“ 按钮是否显示
        Boolean isExistsWorkFlow = getModel().getDataEntity().getBoolean("isexistsworkflow");
        Boolean isShowViewFlowChartBtn = CommUtils.anyMatchStr(billStatus, AuditStatusEnum.STATUS_DISCARD.getCode(), AuditStatusEnum.STATUS_SUBMIT.getCode(),
                AuditStatusEnum.STATUS_AUDITING.getCode(), AuditStatusEnum.STATUS_AUDITPASS.getCode(), AuditStatusEnum.STATUS_AUDITNOTPASS.getCode()) && isExistsWorkFlow;
        this.getView().setVisible(isShowViewFlowChartBtn, "bar_viewflowchart");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Two stages: a change of job first refills seqfamclass and both schemes on the current
        // row, then a change of any of the four key fields recomputes the whole row's enablement.
        String name = args.getProperty().getName();
        if ("job".equals(name)) {
            // Uses the grid's current row and assumes the edited job sits on that row.
            int rowNum = this.getModel().getEntryCurrentRowIndex("changeentry");
            //调整后的职务（任职经历）发生变化是，对应的族，等级，职等表等信息需发生变化
            ChangeData[] changeDataArr = args.getChangeSet();
            // Reads only the first change in the set. A cleared job gives an empty value, and
            // seqfamclass is blanked to match.
            Object newValue = changeDataArr[0].getNewValue();
            if (HRObjectUtils.isEmpty(newValue)) {
                getModel().setValue("seqfamclass", "", rowNum);
            } else {
                String afterSeqFailyClass = new BatchChangeGradeLevelFormService().getAfterSeqFailyClass((DynamicObject) newValue);
                // 调整后的序列族类
                getModel().setValue("seqfamclass", afterSeqFailyClass, rowNum);
            }

            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            //调整后的序列-族-类
            Long jobGradeScmId = formService.getJobGradeOrLevelScm((DynamicObject) newValue, "jobgradescm");
            // A scheme id of 0 means the job carries none, so the field is left editable for a
            // manual choice. Any other id is written in and locked. For example, a job with grade
            // scheme 12 sets jobgradescm to 12 and disables it.
            Boolean gradeScmEnable = jobGradeScmId == 0 ? Boolean.TRUE : Boolean.FALSE;
            getView().setEnable(gradeScmEnable, rowNum, "jobgradescm");
            getModel().setValue("jobgradescm", jobGradeScmId, rowNum);

            //调整后的序列-族-职级表
            Long jobLevelScmId = formService.getJobGradeOrLevelScm((DynamicObject) newValue, "joblevelscm");
            Boolean levelScmEnable = jobLevelScmId == 0 ? Boolean.TRUE : Boolean.FALSE;
            getView().setEnable(levelScmEnable, rowNum, "joblevelscm");
            getModel().setValue("joblevelscm", jobLevelScmId, rowNum);
        }
        // 控制字段可启用状态
        if (CommUtils.anyMatchStr(name, "hrbu", "job", "jobgradescm",
                "joblevelscm")) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("changeentry");
            DynamicObject dynamicObject = getModel().getEntryEntity("changeentry").get(entryCurrentRowIndex);
            setRowEnable(dynamicObject, entryCurrentRowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation on this form arrives as a FormOperate.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Any other operation except import returns here, so it skips the workflow check and the
        // totalnum update below.
        if (!CommUtils.anyMatchStr(operateKey, "save", "submit", "submiteffect", "import_entrydata_hr")) {
            return;
        }
        // confirmCallBack sets the flag only after the user accepts the warning. When it is empty
        // this is a first attempt and every check runs.
        String cache = this.getView().getPageCache().get("notNeedCheck");
        if (CommUtils.anyMatchStr(operateKey, "save", "submit", "submiteffect")
                && HRStringUtils.isEmpty(cache)) {
            // 单据状态校验
            if (HRCollUtil.isEmpty(opCheck())) {
                args.setCancel(true);
                return;
            }
            // 服务端校验
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            DynamicObjectCollection entryObj = dataEntity.getDynamicObjectCollection("changeentry");
            if (HRCollUtil.isNotEmpty(entryObj)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("isopcancel", "1");
                OperationResult result = OperationServiceHelper.executeOperate("savecheck", "tjga_batchjob",
                        new DynamicObject[]{dataEntity}, operateOption);
                if (!result.isSuccess()) {
                    // Of all failures, only the first message of the first validation error is
                    // shown. The operation is cancelled only when validation errors exist.
                    List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
                    if (HRCollUtil.isNotEmpty(validateErrors)) {
                        ValidateResult validateResult = validateErrors.get(0);
                        List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                        if (HRCollUtil.isNotEmpty(allErrorInfo)) {
                            this.getView().showErrorNotification(allErrorInfo.get(0).getMessage());
                        }
                        args.setCancel(true);
                        return;
                    }
                }
            }

            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            // 处理调整前职等调整后职等之间判断
            String jobGradeNameStr = formService.afterEmptyBeforeHaveValue(entryObj, "bjobgrade", "jobgrade");
            // 处理调整前职级调整后职级之间判断
            String jobLevelNameStr = formService.afterEmptyBeforeHaveValue(entryObj, "bjoblevel", "joblevel");
            if (HRStringUtils.isNotEmpty(jobGradeNameStr) || HRStringUtils.isNotEmpty(jobLevelNameStr)) {
                String msg = ResManager.loadKDString("请确认以下信息，确定继续吗？", "BatchChangeGradeLevelEdit_6", "tdc-tjga-formplugin");
                String detailStr = "";
                if (HRStringUtils.isNotEmpty(jobGradeNameStr)) {
                    detailStr = ResManager.loadKDString("员工“{0}”调整前职等不为空，调整后职等为空。"
                            , "BatchChangeGradeLevelEdit_7", "tdc-tjga-formplugin", jobGradeNameStr);
                }

                if (HRStringUtils.isNotEmpty(jobLevelNameStr)) {
                    String levelStr = ResManager.loadKDString("员工“{0}”调整前职级不为空，调整后职级为空。"
                            , "BatchChangeGradeLevelEdit_8", "tdc-tjga-formplugin", jobLevelNameStr);
                    // When both grade and level have such rows, the two messages are joined with a
                    // newline; otherwise only the non-empty one is shown.
                    detailStr = StringUtils.isEmpty(detailStr) ? levelStr : CommUtils.appendStr(detailStr, "\n", levelStr);
                }

                // The dialog's callback id is the operation key itself, so confirmCallBack can run
                // the same operation again. This attempt is cancelled in every case.
                this.getView().showConfirm(msg, detailStr, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(operateKey));
                args.setCancel(true);
                return;
            }
        } else if (CommUtils.anyMatchStr(operateKey, "save", "submit", "submiteffect")
                && "notNeedCheck".equals(cache)) {
            // 这里要把notNeedCheck从pageCache里面清除 避免影响下一次的操作.
            this.getView().getPageCache().put("notNeedCheck", null);
        }

        // 判断流程是否匹配
        if ("submit".equals(operateKey) && (!WorkflowServiceHelper.existProcDefByEntityNumber("tjga_batchjob")
                || CollectionUtils.isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getView().getModel().getDataEntity(), "submit")))) {
            // Submit needs a process definition for "tjga_batchjob" and at least one enabled
            // process for this bill's submit. If either is missing, the submit is cancelled with
            // an error notice.
            this.getView().showErrorNotification(ResManager.loadKDString("未匹配到工作流，请先完成相关流程配置。",
                    "BatchChangeGradeLevelEdit_9", "tdc-tjga-formplugin"));
            args.setCancel(true);
            return;
        }
        if (CommUtils.anyMatchStr(operateKey, "save", "submit", "submiteffect")) {
            // Writes the current row count into "totalnum" before the operation runs, so the
            // stored total matches the grid being saved.
            int size = this.getView().getModel().getEntryEntity("changeentry").size();
            this.getView().getModel().setValue("totalnum", size);
        }
        // Import stores this page's id in the current session under "tjga_batchjob_pageid". A
        // later import from any page in the same session overwrites it.
        if ("import_entrydata_hr".equals(operateKey)) {
            // 导入时记录当前页面 pageId
            SessionManager.getCurrent().put("tjga_batchjob_pageid", this.getView().getPageId());
        }
    }

    /**
     * Returns true when it has cancelled the operation, and false when it lets it continue. An
     * empty grid cancels with no message. A certificate check over the grid's employee ids cancels
     * on the states "FORBID" and "FAIL", opening the matching notice form with the returned
     * message.
     */
    private boolean permVerification(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryEntity = getView().getModel().getEntryEntity("changeentry");
        List<Long> employeeIdList = entryEntity.stream()
                .map(row -> row.getLong("employee.id"))
                .collect(Collectors.toList());

        if (HRCollUtil.isEmpty(employeeIdList)) {
            args.setCancel(true);
            return true;
        }
        // The result map has a "STATE" key. The message sits in the nested "DATA" map for FORBID
        // and at the top level for FAIL.
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("326PLYR3VT8A", "tjga_batchjob", employeeIdList);
        String state = (String) certRstMap.get("STATE");
        if("FORBID".equals(state)){
            Map<String, Object> data = (Map<String, Object>) certRstMap.get("DATA");
            String message = (String) data.get("FD_HTML_MESSAGE");
            getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, message));
            args.setCancelMessage(message);
            args.setCancel(true);
            return true;
        }
        if("FAIL".equals(state)){
            String message = (String) certRstMap.get("FAIL_HTML_MESSAGE");
            getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, message));
            args.setCancelMessage(message);
            args.setCancel(true);
            return true;
        }
        // Any state other than FORBID or FAIL, including a missing one, lets the operation go
        // ahead.
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After rows are deleted, the talentfile selection is rebuilt from the remaining rows, so
        // removed employees are no longer shown as picked.
        if ("deleteentry".equals(operateKey)) {
            // 删除行成功后 ，处理人员范围--》 选择人员控件
            new ControlDataSyn().entryToMulBaseEdit(this, "talentfile", "changeentry",
                    "talentfileentry");
        }
        // Runs only when "terminate_bill" succeeds. It checks again that the bill is still
        // processing, then opens the termination dialog; closedCallBack continues with action id
        // "terminate_bill_callback".
        if ("terminate_bill".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            List<DynamicObject> processingBills = opCheck();
            if (HRCollUtil.isEmpty(processingBills)) {
                return;
            }
            new BatchChangeGradeLevelFormService().showTerminatePage(this, "terminate_bill_callback");
        }
        if ("submit".equals(operateKey)) {
            // 判断 ”查看流程图“ 按钮是否显示
            String billStatus = getModel().getDataEntity().getString("billstatus");
            setViewFlowChartVisible(billStatus);
        }
        // These operations change the bill's status or data, so the whole form is drawn again from
        // the model.
        if (CommUtils.anyMatchStr(operateKey, "unsubmit", "save",
                "submit", "submiteffect")) {
            this.getView().updateView();
        }
    }

    /**
     * Runs before itemClick. With rows selected, delemp is cancelled and becomes a confirm dialog;
     * with nothing selected it is not cancelled and goes on to itemClick. batchwrite with nothing
     * selected is cancelled with a tip, so the batch dialog opens only for selected rows.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (HRStringUtils.equals(key, "delemp")) {
            int[] selectRows = ((EntryGrid) getControl("changeentry")).getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            String confirmStr = ResManager.loadKDString("确定要删除选中的数据吗？", "BatchChangeGradeLevelEdit_1", "tdc-tjga-formplugin");
            this.getView().showConfirm(confirmStr, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delemp"));
            evt.setCancel(true);
        }
        if ("batchwrite".equals(key)) {
            int[] selectRows = ((EntryGrid) getControl("changeentry")).getSelectRows();
            if (selectRows.length == 0) {
                String confirmStr = ResManager.loadKDString("请选择要执行的数据。", "BatchChangeGradeLevelEdit_2", "tdc-tjga-formplugin");
                this.getView().showTipNotification(confirmStr);
                evt.setCancel(true);
            }
        }
    }

    /**
     * 弹窗回调处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles three callback ids: "delemp" for row deletion, and the three operation keys set
        // by the warning prompt in beforeDoOperation.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes, "deleteentry" runs first, and afterDoOperation then re-syncs talentfile.
        // Enablement is applied again because row indexes shift after a delete.
        if ("delemp".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 删除员工
            this.getView().invokeOperation("deleteentry");
            setEntryEnable();
        }
        if (CommUtils.anyMatchStr(callBackId, "save", "submit", "submiteffect")
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 保存，提交，提交并生效等操作
            this.getView().getPageCache().put("notNeedCheck", "notNeedCheck");
            this.getView().invokeOperation(callBackId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles clicks that beforeItemClick did not cancel.
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The picker is first synced from the grid so it opens with the employees already in the
        // bill. Calling click() opens the talentfile F7, whose result arrives in afterF7Select.
        if (HRStringUtils.equals(key, "addemp")) {
            // 处理人员范围
            new ControlDataSyn().entryToMulBaseEdit(this, "talentfile", "changeentry",
                    "talentfileentry");
            BasedataEdit talentfile = this.getControl("talentfile");
            talentfile.click();
        }
        if ("batchwrite".equals(key)) {
            // 批量录入
            Map<String, Object> map = new HashMap<>(1);
            // Opens "tjga_batchwrite" as a modal new form with an empty parameter map. Its action
            // id is the item key "batchwrite", so its return data is handled in closedCallBack.
            new TjgaFormService().commShowForm("tjga_batchwrite", map, this,
                    OperationStatus.ADDNEW, ShowType.Modal, key, null, new FormShowParameter());
        }
    }

    /**
     * Limits what each F7 may offer. Talent files are limited by org permission and data status,
     * hrbu allows a single pick, and grade or level is limited to the current row's allowed range,
     * sorted by sequence.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        if ("talentfile".equals(name)) {
            // Two filters are added: the org-permission filter for app "tjga", form
            // "tjga_batchjob" and field "org", and datastatus equal to "1".
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            QFilter orgPermissionQFilter = PermissionApplicationService
                    .bosOrgQFilter("tjga", "tjga_batchjob", "47150e89000000ac", "org");
            customQFilters.add(orgPermissionQFilter);
            customQFilters.add(new QFilter("datastatus", "=", "1"));
            logger.info("BatchChangeGradeLevelEdit#beforeF7Select TALENT_FILE filter:{}", customQFilters.toString());
        }
        //调整后的任职经历-人力BU 只能选择一个
        if ("hrbu".equals(name)) {
            formShowParameter.setMultiSelect(false);
        }

        if ("jobgrade".equals(name) || "joblevel".equals(name)) {
            // Grade and level pickers read the row under the cursor, so the range follows that
            // row's job and scheme.
            int currRow = this.getModel().getEntryCurrentRowIndex("changeentry");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("changeentry", currRow);
            DynamicObject jobObj = entryRowEntity.getDynamicObject("job");
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            // 处理调整后职等/职级F7范围
            String scmName = "jobgrade".equals(name) ? "jobgradescm" : "joblevelscm";
            DynamicObject scmObj = entryRowEntity.getDynamicObject(scmName);
            String lowJobIdKey = "jobgrade".equals(name) ? "lowjobgrade.id" : "lowjoblevel.id";
            String highJobIdKey = "jobgrade".equals(name) ? "highjobgrade.id" : "highjoblevel.id";
            String sortKey = "jobgrade".equals(name) ? "jobgrade_seq" : "joblevel_seq";
            String sortStr = "jobgrade".equals(name) ? "jobgradeseq asc" : "joblevelseq asc";
            // The form service works out the allowed ids from the job's low and high bound fields,
            // the sort key and the row's scheme. The picker is then limited to those ids.
            List<Long> ids = formService.getGradeOrLevelRangeIds(jobObj, lowJobIdKey, highJobIdKey, sortKey, scmObj);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", ids));
            // 设置按序号正序排列
            formShowParameter.getListFilterParameter().setOrderBy(sortStr);
        }
    }

    @SuppressWarnings("all")
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Reacts only to the talentfile control. Its selection is the whole picked set, not just
        // the items picked this time.
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        if ("talentfile".equals(key)) {
            DynamicObjectCollection talentFiles = getModel().getDataEntity().getDynamicObjectCollection("talentfile");
            List<Long> primaryIdList = talentFiles.stream()
                    .map(row -> row.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(primaryIdList)) {
                return;
            }
            // Keeps the first 100000 ids in selection order and writes them back with a notice.
            // The notice text repeats the number itself, so changing the constant also needs the
            // text changed.
            if (primaryIdList.size() > BATCH_MAX_SIZE) {
                getView().showTipNotification(ResManager.loadKDString("温馨提示：批量操作支持的最大用户数为100000", "BatchChangeGradeLevelEdit_11", "tdc-tjga-formplugin"));
                primaryIdList = primaryIdList.stream().limit(BATCH_MAX_SIZE).collect(Collectors.toList());
                getModel().setValue("talentfile", primaryIdList.toArray());
            }

            // 再次选择时，过滤已经存在的id, 否则数据量较大导致性能问题
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("changeentry");
            // Ids already in the grid are not checked again, so only newly picked talent files go
            // to the in-progress check.
            Set<Long> existsTalentId = entryEntity.stream()
                    .map(d -> d.getLong("talentfileentry.id"))
                    .collect(Collectors.toSet());
            Set<Long> checkProcessingId = primaryIdList.stream()
                    .filter(id -> !existsTalentId.contains(id))
                    .collect(Collectors.toSet());
            // 过滤在途异动
            Set<Long> processingTalentIds = formService.showProcessingEmp(this, checkProcessingId);
            Set<Long> notProcessingIds = primaryIdList.stream().filter(id -> !processingTalentIds.contains(id)).collect(Collectors.toSet());
            // The pruned selection is written back before it is copied into the grid.
            getModel().setValue("talentfile", notProcessingIds.toArray());

            // Copies the selection into the grid, mapping "id" to talentfileentry and
            // "employee.id" to employee. It returns the talent ids of rows it added, and only
            // those rows are filled below.
            Set<Long> newIdSet = new ControlDataSyn().mulBaseEditToEntry(this, "talentfile",
                    new String[]{"id", "employee.id"}, "changeentry", new String[]{"talentfileentry", "employee"});

            // 处理新增人员对应的分录行
            DynamicObjectCollection changeCollection = getModel().getDataEntity(true).getDynamicObjectCollection("changeentry");

            // 调整后的任职经历----- 人力BU、职务先带入调整前的 保证前端展示有值
            Set<Long> empIdSet = changeCollection.stream()
                    .filter(d -> newIdSet.contains(d.getLong("talentfileentry.id")))
                    .map(d -> d.getLong("employee.id"))
                    .collect(Collectors.toSet());
            // 查询新增员工的任职经历
            Map<Long, DynamicObject> empJobMap = new BatchChangeGradeLevelApplication().queryEmpJobInfo(empIdSet);
            // The map holds "superUser" and "PermissionHrBuIds", which decide whether the after
            // fields may be filled from the before values.
            Map<String, Object> permissionHrBuMap = formService.currentUserPermissionHrBu();
            IDataModel model = this.getModel();
            // All fills run between beginInit and endInit, and updateView then draws the grid
            // again. Values propertyChanged would derive from a new job, such as seqfamclass and
            // both schemes, are computed here directly.
            model.beginInit();
            // 需要处理的新增行
            for (int rowNum = 0; rowNum < changeCollection.size(); rowNum++) {
                DynamicObject changeRowObj = changeCollection.get(rowNum);
                // 人员是否在新增范围内
                if (newIdSet.contains(changeRowObj.getLong("talentfileentry.id"))) {
                    // 调整前的姓名和工号
                    model.setValue("name", changeRowObj.getString("employee.name"), rowNum);
                    model.setValue("number", changeRowObj.getString("employee.empnumber"), rowNum);
                    Long employeeId = changeRowObj.getLong("employee.id");
                    DynamicObject empJobObj = empJobMap.get(employeeId);
                    // A row without a job record gets only name and number. Its before fields,
                    // after fields and billnoentry stay empty.
                    if (!HRObjectUtils.isEmpty(empJobObj)) {
                        long bHrBuId = empJobObj.getLong("hrbu.id");
                        // 调整前的人力BU
                        model.setValue("bhrbu", bHrBuId, rowNum);
                        // 调整前的职务
                        model.setValue("bjob", empJobObj.getLong("job.id"), rowNum);
                        // 调整前的序列族类
                        model.setValue("bjobgradescm",
                                empJobObj.getLong("jobgradescm.id"), rowNum);
                        // 调整前的职等
                        model.setValue("bjobgrade",
                                empJobObj.getLong("jobgrade.id"), rowNum);
                        // 调整前的序列族级表
                        model.setValue("bjoblevelscm",
                                empJobObj.getLong("joblevelscm.id"), rowNum);
                        // 调整前的职级
                        model.setValue("bjoblevel",
                                empJobObj.getLong("joblevel.id"), rowNum);
                        model.setValue("bjobscm", empJobObj.getLong("jobscm.id"), rowNum);
                        Date startDate = empJobObj.getDate("startdate");
                        model.setValue("startdate", startDate, rowNum);

                        // 调整前的序列-族-类
                        String bjobSeqName = (HRStringUtils.isEmpty(empJobObj.getString("jobseq.name"))) ? "-" : empJobObj.getString("jobseq.name");
                        String bjobFailyName = (HRStringUtils.isEmpty(empJobObj.getString("jobfamily.name"))) ? "-" : empJobObj.getString("jobfamily.name");
                        String bjobClassName = (HRStringUtils.isEmpty(empJobObj.getString("jobclass.name"))) ? "-" : empJobObj.getString("jobclass.name");
                        String bseqFamilyClass = CommUtils.appendStr(bjobSeqName, "/", bjobFailyName, "/", bjobClassName);
                        model.setValue("bseqfamclass", bseqFamilyClass, rowNum);
                        // 调整后-人力BU、职务先带入调整前的，仅限有该人力BU权限时
                        Boolean superUser = (Boolean) permissionHrBuMap.get("superUser");
                        Set<Long> ids = (Set<Long>) permissionHrBuMap.get("PermissionHrBuIds");
                        // The after hrbu and job are copied from the before values only for a
                        // super user, or when the before hrbu is among the user's permitted ones.
                        // Otherwise the user must fill them in.
                        if (superUser || ids.contains(bHrBuId)) {
                            model.setValue("hrbu", bHrBuId, rowNum);
                            model.setValue("job", empJobObj.getLong("job.id"), rowNum);
                            // The row is read again after job is set by id, to get the job as a
                            // loaded object with its sequence, family and class names.
                            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("changeentry", rowNum);
                            DynamicObject jobDy = entryRowEntity.getDynamicObject("job");
                            if (null != jobDy) {
                                String jobSeqName = (HRStringUtils.isEmpty(jobDy.getString("jobseq.name"))) ? "-" : jobDy.getString("jobseq.name");
                                String jobFailyName = (HRStringUtils.isEmpty(jobDy.getString("jobfamily.name"))) ? "-" : jobDy.getString("jobfamily.name");
                                String jobClassName = (HRStringUtils.isEmpty(jobDy.getString("jobclass.name"))) ? "-" : jobDy.getString("jobclass.name");
                                String seqFamilyClass = CommUtils.appendStr(jobSeqName, "/", jobFailyName, "/", jobClassName);
                                model.setValue("seqfamclass", seqFamilyClass, rowNum);
                            }
                            // 调整后的序列-族-类 --》 带入后禁用
                            Long jobGradeScmId = formService.getJobGradeOrLevelScm(jobDy, "jobgradescm");
                            Boolean gradeScmEnable = jobGradeScmId == 0 ? Boolean.TRUE : Boolean.FALSE;
                            getView().setEnable(gradeScmEnable, rowNum, "jobgradescm");
                            model.setValue("jobgradescm", jobGradeScmId, rowNum);

                            //调整后的序列-族-职级表 --》 带入后禁用
                            Long jobLevelScmId = formService.getJobGradeOrLevelScm(entryRowEntity.getDynamicObject("job"), "joblevelscm");
                            Boolean levelScmEnable = jobLevelScmId == 0 ? Boolean.TRUE : Boolean.FALSE;
                            getView().setEnable(levelScmEnable, rowNum, "joblevelscm");
                            model.setValue("joblevelscm", jobLevelScmId, rowNum);
                        }
                        // Stamps the bill number on the row. Because this sits inside the
                        // job-record branch, rows without a record never get it.
                        model.setValue("billnoentry", getModel().getDataEntity().getString("billno"), rowNum);
                    }
                }
            }
            model.endInit();
            // Draws only the grid again, and setEntryEnable then re-applies the rules on the
            // filled values.
            this.getView().updateView("changeentry");
            // 处理行是否可编辑
            setEntryEnable();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles two dialogs by action id: batch write, and the termination dialog.
        String actionId = closedCallBackEvent.getActionId();
        if ("batchwrite".equals(actionId)) {
            //填充多行数据
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Null or empty return data means the dialog closed without values, and nothing
            // changes.
            if (returnData == null || returnData.size() <= 0) {
                return;
            }
            //批量录入的数据填入选中行
            DynamicObjectCollection changeEntry = this.getModel().getEntryEntity("changeentry");
            //获取到多行的Index
            int[] selectRows = ((EntryGrid) getControl("changeentry")).getSelectRows();
            //将值转为防止重复的set
            Set<Integer> selectRowSet = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());
            IDataModel model = this.getModel();
            model.beginInit();
            for (int i = 0; i < changeEntry.size(); i++) {
                if (selectRowSet.contains(i)) {
                    // A change type is written only when one was returned; empty returned values
                    // never blank a row.
                    if (!HRObjectUtils.isEmpty(returnData.get("changetype"))) {
                        this.getModel().setValue("changetype", returnData.get("changetype"), i);
                    }
                    Date startDate = changeEntry.get(i).getDate("startdate");
                    Date changeEffDate = (Date) returnData.get("changeeffdate");
                    // 行上开始日期早于变动日期或为空时写入变动日期，否则清空
                    if (!HRObjectUtils.isEmpty(changeEffDate) && (startDate == null || startDate.before(changeEffDate))) {
                        this.getModel().setValue("changeeffdate", changeEffDate, i);
                    } else if (!HRObjectUtils.isEmpty(changeEffDate)) {
                        this.getModel().setValue("changeeffdate", null, i);
                    }
                    //调整后的任职经历-人力BU
                    Object batchHrBUId = returnData.get("hrbu");
                    long entryHuBuId = changeEntry.get(i).getLong("hrbu.id");
                    //判断批量调整的任职经历是否相等。如果不相等，则不相等的字段再后面携带的数据会清空
                    if (!TjgaObjectUtils.isEmpty(batchHrBUId) && (long) batchHrBUId != entryHuBuId) {
                        this.getModel().setValue("hrbu", returnData.get("hrbu"), i);
                        this.getModel().setValue("job", null, i);
                        this.getModel().setValue("jobgradescm", null, i);
                        this.getModel().setValue("jobgrade", null, i);
                        this.getModel().setValue("joblevelscm", null, i);
                        this.getModel().setValue("joblevel", null, i);
                    }

                    Object batchJobId = returnData.get("job");
                    long entryJobId = changeEntry.get(i).getLong("job.id");
                    // A different job also writes the returned seqfamclass and clears both schemes
                    // and their grade and level. The casts assume returned ids are Long.
                    if (!TjgaObjectUtils.isEmpty(batchJobId) && (long) batchJobId != entryJobId) {
                        this.getModel().setValue("job", returnData.get("job"), i);
                        //调整后序列族类
                        this.getModel().setValue("seqfamclass", returnData.get("seqfamclass"), i);
                        this.getModel().setValue("jobgradescm", null, i);
                        this.getModel().setValue("jobgrade", null, i);
                        this.getModel().setValue("joblevelscm", null, i);
                        this.getModel().setValue("joblevel", null, i);
                    }

                    Object batchGradeScmId = returnData.get("jobgradescm");
                    long entryGradeScmId = changeEntry.get(i).getLong("jobgradescm.id");
                    // A different grade scheme clears only the grade, so a returned grade is
                    // written in the next step.
                    if (!TjgaObjectUtils.isEmpty(batchGradeScmId) && (long) batchGradeScmId != entryGradeScmId) {
                        this.getModel().setValue("jobgradescm", returnData.get("jobgradescm"), i);
                        this.getModel().setValue("jobgrade", null, i);
                    }

                    Object batchGradeId = returnData.get("jobgrade");
                    long entryGradeId = changeEntry.get(i).getLong("jobgrade.id");
                    if (!TjgaObjectUtils.isEmpty(batchGradeId) && (long) batchGradeId != entryGradeId) {
                        this.getModel().setValue("jobgrade", returnData.get("jobgrade"), i);
                    }

                    Object batchLevelScmId = returnData.get("joblevelscm");
                    long entryLevelScmId = changeEntry.get(i).getLong("joblevelscm.id");
                    // The level scheme and level follow the same pattern as grade, independent of
                    // the grade fields.
                    if (!TjgaObjectUtils.isEmpty(batchLevelScmId) && (long) batchLevelScmId != entryLevelScmId) {
                        this.getModel().setValue("joblevelscm", returnData.get("joblevelscm"), i);
                        this.getModel().setValue("joblevel", null, i);
                    }

                    Object batchLevelId = returnData.get("joblevel");
                    long entryLevelId = changeEntry.get(i).getLong("joblevel.id");
                    if (!TjgaObjectUtils.isEmpty(batchLevelId) && (long) batchLevelId != entryLevelId) {
                        this.getModel().setValue("joblevel", returnData.get("joblevel"), i);
                    }
                    // The change reason is applied only when one was returned, like change type.
                    if (!HRObjectUtils.isEmpty(returnData.get("changereason"))) {
                        this.getModel().setValue("changereason", returnData.get("changereason"), i);
                    }
                }
            }
            // Ends the quiet update, draws the grid again and re-applies enablement, since the
            // cascade may have emptied fields.
            model.endInit();
            this.getView().updateView("changeentry");
            setEntryEnable();
        }
        if ("terminate_bill_callback".equals(actionId)) {
            // 终止 流程
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Only a returned map whose "iscofirm" value is true leads to termination; closing the
            // dialog any other way does nothing.
            if (!HRMapUtils.isEmpty(returnData) && returnData.get("iscofirm") != null && (Boolean) returnData.get("iscofirm")) {
                // 触发审批流节点终止逻辑
                List<DynamicObject> processingBills = opCheck();
                if (HRCollUtil.isEmpty(processingBills)) {
                    return;
                }
                OperateOption operateOption = OperateOption.create();
                // The dialog's "details" text is passed as the "terreason" variable of the
                // "terminate" operation.
                operateOption.setVariableValue("terreason", returnData.get("details").toString());
                OperationResult terminateResult = this.getView().invokeOperation("terminate", operateOption);
                if (terminateResult != null && terminateResult.isSuccess()) {
                    String successStr = ResManager.loadKDString("终止成功。", "BatchChangeGradeLevelEdit_12", "tdc-tjga-formplugin");
                    this.getView().showSuccessNotification(successStr);
                }
                // Refreshes after termination so the form shows the bill's new status.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 入口校验
     */
    private List<DynamicObject> opCheck() {
        // 1、判断当前单据状态
        String billStatus = this.getView().getModel().getDataEntity().getString("billstatus");
        // Status "A" returns a one-element list holding a blank object, only so that callers'
        // emptiness test passes. The object carries no data.
        if (AuditStatusEnum.STATUS_SAVE.getCode().equals(billStatus)) {
            // 暂存状态不校验
            return Lists.newArrayList(new DynamicObject());
        }
        // 2、校验单据是否仍在处理中
        Long id = this.getView().getModel().getDataEntity().getLong("id");
        // For any other status, the bill counts as valid only while the form service still lists
        // its id as processing. An empty result shows an error, refreshes the form and returns an
        // empty list, which every caller treats as stop.
        List<DynamicObject> processingBills = new BatchChangeGradeLevelFormService().getProcessingBills(Lists.newArrayList(id));
        if (HRCollUtil.isEmpty(processingBills)) {
            String listStr = ResManager.loadKDString("操作失败，当前单据状态已变更。",
                    "BatchChangeGradeLevelEdit_10", "tdc-tjga-formplugin");
            this.getView().showErrorNotification(listStr);
            this.getView().invokeOperation("refresh");
            return new ArrayList<>();
        }
        return processingBills;
    }

    /**
     * Turns a list dialog's return data into the primary keys of the selected rows, in order. Null
     * return data gives an empty list; any other return type fails the cast.
     */
    public static List<Object> getCallBackSelectIds(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return new ArrayList<>();
        }
        return returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Just before the form closes, the form service is given the automatically filled fields
        // (talentfile, talentfileentry, person, employee, startdate, billnoentry) to mark as not
        // data-changed.
        FormCommonService FORM_COMMON_SERVICE = new FormCommonService();
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(getModel(), new String[]{"talentfile", "talentfileentry", "person", "employee", "startdate", "billnoentry"});
    }

    /**
     * 动态过滤器设置时间范围
     * @param resetDateFilterEvent 日期事件
     */
    public void resetDateFilter(ResetDateFilterEvent resetDateFilterEvent) {
        // The earliest date for "changeeffdate" follows the current row's start date, so the
        // picker's range is worked out again on each date click for whichever row is selected.
        int currentRow = this.getModel().getEntryCurrentRowIndex("changeentry");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("changeentry", currentRow);
        Date startDate = entryRowEntity.getDate("startdate");
        DateEdit changeeffdate = this.getControl("changeeffdate");
        if (startDate != null) {
            //设置最小值
            changeeffdate.setMinDate(HRDateTimeUtils.addDay(startDate, 1));
        } else {
            try {
                // A row without a start date gets a fixed early floor instead. A parse failure is
                // logged and rethrown as KDBizException.
                changeeffdate.setMinDate(HRDateTimeUtils.parseDate("1900-01-01", "yyyy-MM-dd"));
            } catch (ParseException parseException) {
                logger.error(parseException.getMessage());
                throw new KDBizException(parseException.getMessage());
            }
        }

    }

    /**
     * Enablement is set by row index, so every grid bind, including one caused by adding or
     * removing rows, applies the rules again to every filled row.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 设置行列禁用后，在分录上增减行数据，没有动态禁用
        setEntryEnable();
    }
}
