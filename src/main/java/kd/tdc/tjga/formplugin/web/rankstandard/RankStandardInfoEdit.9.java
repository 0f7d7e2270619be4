/*
 * Drives the edit form for a rank standard, which binds a job to the level or grade range used for
 * its review-form entries. When the job changes, the form checks for a duplicate standard and
 * loads the job's range. It then either fills the form straight away or asks the user to confirm.
 * It also refills the job sequence, family, class and scheme fields, the summary texts and the
 * review entries, and it clears all of them when no usable job or range remains. Other helpers
 * cover mandatory-field checks, change-detection dialogs, read-only button visibility and the
 * rules that lock the sum-score column.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.dto.JobLevelGradeRangeInfo;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.service.IJobService;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

/**
 * Form plugin that works on the page model and view. Several steps pass state between events
 * through the page cache under keys such as joboldvalue and levelgradenum.
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);

    /**
     * 对字段进行前端必录控制
     */
    private String validateFieldMandatory(String opKey) {
        // Stays null when neither the header check nor the entry check reports anything, so
        // callers read null as passing.
        String result = null;
        Optional<String> checkMainMandatoryMsg =
                ControlUtil.validateFieldMandatory(
                        getView(), Lists.newArrayList("number","name", "job"));
        if (checkMainMandatoryMsg.isPresent()) {
            result = checkMainMandatoryMsg.get();
        }
        // The review entry rankstdrentry is only checked for save, confirmchange and
        // confirmchangenoaudit. For any other operation the entry check gets a null key.
        String entryKey = null;
        if (HRStringUtils.equals("save", opKey)
                || HRStringUtils.equals("confirmchange", opKey)
                || HRStringUtils.equals("confirmchangenoaudit", opKey)) {
            entryKey = "rankstdrentry";
        }
        Optional<String> checkEntryMandatoryMsg =
                ControlUtil.validateEntryFieldMandatory(getView(), entryKey);
        if (checkEntryMandatoryMsg.isPresent()) {
            // Entry messages are appended after the header message on a new line. For example,
            // "Name is required" plus an entry message becomes a two-line result; an entry message
            // alone is returned as it is.
            result =
                    result == null
                            ? checkEntryMandatoryMsg.get()
                            : result + System.lineSeparator() + checkEntryMandatoryMsg.get();
        }
        return result;
    }

    /**
     * 校验是否有字段值发生修改
     *
     * @param currBaseOn 当前抽取岗位序列的依据
     */
    private boolean validateJobLevelGradeScmAndEligibility(String currBaseOn) {
        // One message list is shared by every check below. Whatever it holds is joined with line
        // separators into a single dialog. The callback key passed with the dialog names the
        // combination of changes that was found.
        List<String> dialogTipMsg = new ArrayList<>(4);
        // 岗位 序列 族 类 编码
        boolean isLevelGradeRangeChange =
                checkIfChangeJobLevelGradeScmAndRange(dialogTipMsg, currBaseOn);
        // 职级等级范围
        if (isLevelGradeRangeChange && whenLevelGradeRangeIsNull(dialogTipMsg, currBaseOn)) {
            // 如果职级为空，则直接返回
            return false;
        }
        // 测评维度
        boolean isEvalDimChange = checkIsChangeEvalDim(dialogTipMsg);
        // 任职资格
        boolean isCapacityItemChange = checkIfChangeCapacityItem(dialogTipMsg, currBaseOn);
        // If the level or grade range changed, the eligibility check is skipped. The outcome then
        // depends only on the dimension and capacity flags.
        if (isLevelGradeRangeChange) {
            // 有变更职级等级范围的时候
            if (!isEvalDimChange && !isCapacityItemChange) {
                if (!CollectionUtils.isEmpty(dialogTipMsg)) {
                    CommonFormService.showDialogTip(
                            String.join(System.lineSeparator(), dialogTipMsg),
                            this,
                            "joblevelgraderange");
                }
                // Returns false even when no dialog was shown, so a range change with no other
                // change always stops the caller.
                return false;
            }
            if (isEvalDimChange && isCapacityItemChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
                CommonFormService.showDialogTip(
                        String.join(System.lineSeparator(), dialogTipMsg),
                        this,
                        "levelGradeDimCapacityCallBack");
                return false;
            }
            if (isEvalDimChange && !isCapacityItemChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
                CommonFormService.showDialogTip(
                        String.join(System.lineSeparator(), dialogTipMsg),
                        this,
                        "levelGradeDimCallBack");
                return false;
            }
            if (isCapacityItemChange && !isEvalDimChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
                CommonFormService.showDialogTip(
                        String.join(System.lineSeparator(), dialogTipMsg),
                        this,
                        "levelGradeCapacityCallBack");
                return false;
            }
            // Reached only when a dimension or capacity change was found but the message list is
            // empty.
            return true;
        }
        // 无变更职级等级范围的时候
        boolean isEligibilityChange = checkIfChangeEligibility(dialogTipMsg, currBaseOn);
        // Nothing changed, so the caller may go on without a dialog.
        if (!isEligibilityChange && !isEvalDimChange && !isCapacityItemChange) {
            return true;
        }
        if (isEvalDimChange && isCapacityItemChange && isEligibilityChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "dimCapacityEligibilityCallBack");
            return false;
        }
        if (isEvalDimChange
                && !isCapacityItemChange
                && isEligibilityChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "dimEligibilityCallBack");
            return false;
        }
        if (isEvalDimChange
                && isCapacityItemChange
                && !isEligibilityChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "dimCapacityCallBack");
            return false;
        }
        if (!isEvalDimChange
                && isCapacityItemChange
                && isEligibilityChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "capacityEligibilityCallBack");
            return false;
        }
        if (isEvalDimChange
                && !isLevelGradeRangeChange
                && !isCapacityItemChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "dimCallBack");
            return false;
        }
        if (isCapacityItemChange && !isEvalDimChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "capacityItem");
            return false;
        }
        if (isEligibilityChange
                && !isCapacityItemChange
                && !isLevelGradeRangeChange
                && !isEvalDimChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "eligibilityCallBack");
            return false;
        }
        // Also reached when some combination of changes was found but no message was collected. In
        // that case no branch above shows a dialog, and the method returns true.
        return true;
    }

    /**
     * 查看页面控制显示页签
     *
     */
    private void setVisibleOnlyRead() {
        // The read-only view always shows the three content panels and hides the paging, save,
        // confirm-change and add-item buttons. Which other buttons appear depends on the enable
        // and status values.
        getView()
                .setVisible(
                        Boolean.TRUE,
                        new String[] {
                                "baseinfoflexpanel", "jobflexpanel", "eligilibityflexpanel"
                        });
        String enable = getModel().getDataEntity().getString("enable");
        // Insert and history-version buttons appear only when enable is "1". Any other value, null
        // included, hides them.
        if (HRStringUtils.equals(enable, "1")) {
            getView()
                    .setVisible(
                            Boolean.TRUE, new String[] {"btn_insertdata", "btn_hisversion"});
        } else {
            getView()
                    .setVisible(
                            Boolean.FALSE, new String[] {"btn_insertdata", "btn_hisversion"});
        }
        getView()
                .setVisible(
                        Boolean.FALSE,
                        new String[] {
                                "btn_prepage",
                                "btn_nextpage",
                                "btn_save",
                                "btn_confirmchange",
                                "btnadditem"
                        });
        Object status = getModel().getDataEntity().get("status");
        // The submit, unsubmit and audit bar items are shown and the main toolbar is refreshed
        // only for status "B". For other statuses this method leaves those items unchanged.
        if ("B".equals(status)) {
            getView()
                    .setVisible(
                            Boolean.TRUE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit"});
            getView().updateView("tbmain");
        }
    }

    /**
     * 根据“是否评分”字段置灰“是否总分评估”字段
     *
     * @param currentRowIndex 审评表分录行号
     */
    private void setEnableWithIssumscore(int currentRowIndex) {
        // All row writes happen between beginInit and endInit. The entry grid is refreshed once
        // after the loop instead of once per row.
        getModel().beginInit();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("rankstdrentry");
        DynamicObject reviewformv;
        // Goes through every review row, but only the row at currentRowIndex has a scoring form
        // cleared. Example with rows 0–2 and currentRowIndex 1: row 0 has no form and is cleared,
        // row 1 has a scoring form and is cleared, and row 2 keeps its issumscore.
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject rowData = entryEntity.get(rowIndex);
            reviewformv = rowData.getDynamicObject("reviewformv");
            if (reviewformv == null) {
                // A row with no review form always has issumscore cleared, whatever row was
                // edited.
                getModel().setValue("issumscore", null, rowIndex);
            } else {
                // Rows whose review form is not scored get the empty sum-score value and are
                // locked. This method never unlocks a row.
                if (HRStringUtils.equals(reviewformv.getString("isscore"), ReviewFormIsScoreEnum.NO_SCORE.getValue())) {
                    getModel()
                            .setValue(
                                    "issumscore",
                                    IsSumScoreEnum.SUM_SCORE_EMPTY.getValue(),
                                    rowIndex);
                    getView().setEnable(Boolean.FALSE, rowIndex, "issumscore");
                } else if (currentRowIndex == rowIndex) {
                    getModel().setValue("issumscore", null, rowIndex);
                }
            }
        }
        getModel().endInit();
        getView().updateView("rankstdrentry");
    }

    /**
     * 是否发生了关联页面跳转
     * @return true 若是基于时间轴某条数据弹出编辑页面, 否则返回 false
     */
    private boolean isChangingPage() {
        String option = (String) getView().getFormShowParameter().getCustomParam("option");
        String fromPage = (String) getView().getFormShowParameter().getCustomParam("fromPage");
        // True only when the show parameters carry option "change" and fromPage "fromHisAction"
        // together. Either one alone gives false.
        return HRStringUtils.equals("change", option)
                && HRStringUtils.equals("fromHisAction", fromPage);
    }

    private void propertyChangeWithJob(DynamicObject oldValue) {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        // The job was cleared. The old job id is stored in the page cache and the user is asked to
        // confirm before anything is reset; the answer comes back under callback key "job".
        if (job == null) {
            getView().getPageCache().put("joboldvalue", oldValue.getString("id"));
            getView()
                    .showConfirm(
                            ResManager.loadKDString(
                                    "切换职位后，将清除已填写的标准配置信息，是否确认切换？",
                                    "RankStandardInfoEdit_18", "tdc-tjga-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("job"));
            return;
        }
        LOGGER.info("oldValue:{}", oldValue);
        // A job that another rank standard already uses is rejected. The field goes back to the
        // old job through setValueNoChangedEvent, so the rest of this method is not run again.
        if (IRankStandardApplicationService.getInstance().checkIfDuplicateByJob(rankStandardInfo)) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString(
                                    "所选职位已经存在对应的职级标准。", "RankStandardInfoEdit_5", "tdc-tjga-formplugin",
                                    new Object[0]));
            ControlUtil.setValueNoChangedEvent(getView(), "job", oldValue);
            return;
        }
        // 当前选择依据：职级或职等
        String currBaseOn = buildCurrBaseOn();
        List<Map<String, Object>> jobLevelGradeRanges =
                buildLatestJobLevelGradeRangesNew(currBaseOn);
        // A range was found. With no previous job the form is filled at once. Otherwise the old
        // job id is cached and filling waits for the "job" confirmation, because switching jobs
        // clears entries already entered.
        if (jobLevelGradeRanges != null && !jobLevelGradeRanges.isEmpty()) {
            if (oldValue == null) {
                setValueWithJob(currBaseOn);
            } else {
                getView().getPageCache().put("joboldvalue", oldValue.getString("id"));
                getView()
                        .showConfirm(
                                ResManager.loadKDString(
                                        "切换职位后，将清除已填写的标准配置信息，是否确认切换？",
                                        "RankStandardInfoEdit_18", "tdc-tjga-formplugin",
                                        new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("job"));
            }
        } else {
            // The error text follows the basis. The level basis gets the missing level-range
            // message, and every other basis gets the grade-range message.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                getView()
                        .showErrorNotification(
                                ResManager.loadKDString(
                                        "找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                                        "RankStandardInfoEdit_39", "tdc-tjga-formplugin",
                                        new Object[0]));
            } else {
                getView()
                        .showErrorNotification(
                                ResManager.loadKDString(
                                        "找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                                        "RankStandardInfoEdit_25", "tdc-tjga-formplugin",
                                        new Object[0]));
            }
            // With no range the selection is undone, so the job field never holds a job without a
            // range.
            ControlUtil.setValueNoChangedEvent(getView(), "job", oldValue);
        }
    }

    /**
     * Fills the form from the selected job. If the job is gone or no range can be built, it falls
     * back to clearing everything.
     */
    private void setValueWithJob(String currBaseOn) {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (job == null) {
            doSomthingWhenJobNull();
            return;
        }
        JobLevelGradeRangeInfo jobLevelGradeRangeInfo =
                IJobService.getInstance().getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
        List<Map<String, Object>> jobLevelGradeRanges =
                buildLatestJobLevelGradeRangesNew(buildCurrBaseOn());
        if (jobLevelGradeRanges != null && !jobLevelGradeRanges.isEmpty()) {
            // 岗位序列编码
            ControlUtil.setValueNoChangedEvent(
                    getView(), "jobscm", jobLevelGradeRangeInfo.getJobscm());
            // 岗位序列、岗位族、岗位类
            DynamicObject jobseq = jobLevelGradeRangeInfo.getJobseq();
            // Sequence, family and class are written to the model before setJobSeqfclassTxt runs.
            // That method reads them back from the data entity, so reversing the order would build
            // the text from stale values.
            ControlUtil.setValueNoChangedEvent(getView(), "jobseq", jobseq);
            DynamicObject jobfamily = jobLevelGradeRangeInfo.getJobfamily();
            ControlUtil.setValueNoChangedEvent(getView(), "jobfamily", jobfamily);
            DynamicObject jobclass = jobLevelGradeRangeInfo.getJobclass();
            ControlUtil.setValueNoChangedEvent(getView(), "jobclass", jobclass);
            // 岗位等级编码、岗位职等编码
            ControlUtil.setValueNoChangedEvent(
                    getView(), "joblevelscmv", jobLevelGradeRangeInfo.getJoblevelScmid());
            ControlUtil.setValueNoChangedEvent(
                    getView(), "jobgradescmv", jobLevelGradeRangeInfo.getJobgradeScmid());
            // 岗位序列、岗位族、岗位类txt字段
            setJobSeqfclassTxt();
            // 职级等级范围txt字段
            setGradeRangeTxt(jobLevelGradeRanges);
            // 审评表字段初始化
            initReviewEntryWithGrade(jobLevelGradeRanges);
        } else {
            doSomthingWhenJobNull();
        }
    }

    private void setJobSeqfclassTxt() {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        DynamicObject jobseq = rankStandardInfo.getDynamicObject("jobseq");
        DynamicObject jobfamily = rankStandardInfo.getDynamicObject("jobfamily");
        DynamicObject jobclass = rankStandardInfo.getDynamicObject("jobclass");
        // Builds "sequence/family/class" from the names, with "-" for any empty part. Example:
        // sequence "R&D", no family, class "Tech" gives "R&D/-/Tech".
        String jobseqfclasstxt =
                (jobseq == null ? "-" : jobseq.getString("name"))
                        + "/"
                        + (jobfamily == null ? "-" : jobfamily.getString("name"))
                        + "/"
                        + (jobclass == null ? "-" : jobclass.getString("name"));
        ControlUtil.setValueNoChangedEvent(getView(), "jobseqfclasstxt", jobseqfclasstxt);
    }

    private void setGradeRangeTxt(List<Map<String, Object>> jobLevelGradeRanges) {
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        // Only the first and last entries are read, so the list is taken to be ordered from the
        // lowest to the highest level or grade. A single entry gives that name twice, as in
        // "P3-P3".
        Map<String, Object> jobLevelGradeFirst = jobLevelGradeRanges.get(0);
        Map<String, Object> jobLevelGradeLast = jobLevelGradeRanges.get(jobLevelGradeRanges.size() - 1);
        String jobGradeNameFirst;
        String jobGradeNameLast;
        // Each end uses the level name when there is one and otherwise the grade name. Example:
        // first {jobLevelName: "P3"} and last {jobGradeName: "G5"} give "P3-G5".
        jobGradeNameFirst =
                (String) (null == jobLevelGradeFirst.get("jobLevelName")
                        ? jobLevelGradeFirst.get("jobGradeName")
                        : jobLevelGradeFirst.get("jobLevelName"));
        jobGradeNameLast =
                (String) (null == jobLevelGradeLast.get("jobLevelName")
                        ? jobLevelGradeLast.get("jobGradeName")
                        : jobLevelGradeLast.get("jobLevelName"));
        String levelgraderangetxt = jobGradeNameFirst + "-" + jobGradeNameLast;
        getModel().setValue("levelgraderangetxt", levelgraderangetxt);
    }

    private void doSomthingWhenJobNull() {
        DynamicObject job = getModel().getDataEntity().getDynamicObject("job");
        // Scheme, sequence, family and class are cleared only when the job itself is empty. When a
        // job is kept but has no range, those values stay and only the range-related data below is
        // reset.
        if (job == null) {
            getModel().setValue("jobscm", null);
            // 岗位序列、岗位族、岗位类
            getModel().setValue("jobseq", null);
            getModel().setValue("jobfamily", null);
            getModel().setValue("jobclass", null);
        }
        getModel().setValue("jobgradescmv", null);
        getModel().setValue("joblevelscmv", null);
        // 岗位序列、岗位族、岗位类txt字段
        ControlUtil.setValueNoChangedEvent(getView(), "jobseqfclasstxt", null);
        // 职级等级范围txt字段
        getModel().setValue("levelgraderangetxt", null);
        // 任职条件
        getModel().setValue("eligilibityv", null);
        // 可参评职级数量缓存
        getView().getPageCache().put("levelgradenum", "0");
        // 明细层级1
        getModel().deleteEntryData("rankstdablentry");
        getView().updateView("rankstdablentry");
        // 明细层级2
        getModel().deleteEntryData("rankstdrentry");
        // 刷新
        getView().updateView("rankstdrentry");
    }
}
