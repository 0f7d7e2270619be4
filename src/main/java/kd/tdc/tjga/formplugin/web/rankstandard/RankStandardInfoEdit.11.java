/*
 * Keeps a rank standard record's "basedon" value in step with the system parameter of the same
 * name and rebuilds the record's level or grade data from the selected job. checkBaseDonChange
 * compares the two values and, on a mismatch, opens a dialog tagged with a callback flag;
 * callBackByBaseDonChange then handles that flag. It writes the system value into the record,
 * clears the entries and rebuilds the tabs from the job's latest ranges. Child tab views are found
 * through page-cache keys made from a level or grade id plus an evaluation-dimension id.
 * allDimChange empties those views, and isDataLoadFinished and checkChildDataLoadFinished poll
 * them until their models report loaded.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.dto.JobLevelGradeRangeInfo;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.service.IJobService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

/**
 * Edit plugin whose state is split between the data model and the page cache. Which of the row
 * references "joblevelv" or "jobgradev" is read always depends on whether the mode equals
 * BasedOnEnum.LEVEL.
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * 检测职级评定参数设置是否变化
     *
     * @param opKey 操作标识
     * @return 未变化返回 true，已变化时弹出提示并返回 false
     */
    private boolean checkBaseDonChange(String opKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 当前职级评定参数
        String currBaseOn = dataEntity.getString("basedon");
        // 系统设置中的职级评定参数
        String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga", "basedon"));
        // nullSafeEquals treats two nulls as equal, so the dialog appears only when the stored and
        // system values differ.
        if (!ObjectUtils.nullSafeEquals(currBaseOn, basedon)) {
            // The flag picks the close callback: "change" gives "checkBaseDonChangeHisCallBack";
            // save, submit and both confirm-change keys give "checkBaseDonChangeCallBack"; any
            // other key leaves it empty.
            String closeBackFlag = "";
            if (HRStringUtils.equals("change", opKey)) {
                closeBackFlag = "checkBaseDonChangeHisCallBack";
            }
            if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("confirmchange", opKey)
                    || HRStringUtils.equals("confirmchangenoaudit", opKey) || HRStringUtils.equals("submit", opKey)) {
                closeBackFlag = "checkBaseDonChangeCallBack";
            }
            String dialogTipMsg;
            // The message names the mode the record is moving to. A stored LEVEL value yields the
            // grade-based text (key _46), and any other stored value yields the level-based text
            // (_45).
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                dialogTipMsg = ResManager.loadKDString(
                        "检测到职级评定参数设置更改为“基于职等进行评定”，将会清空您已录入的部分信息，请重新调整标准配置信息。",
                        "RankStandardInfoEdit_46", "tdc-tjga-formplugin");
            } else {
                dialogTipMsg = ResManager.loadKDString(
                        "检测到职级评定参数设置更改为“基于职级进行评定”，将会清空您已录入的部分信息，请重新调整标准配置信息。",
                        "RankStandardInfoEdit_45", "tdc-tjga-formplugin");
            }
            // Joining a single string returns it unchanged. Returning false tells the caller to
            // stop the operation until the dialog callback has run.
            CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, closeBackFlag);
            return false;
        }
        return true;
    }

    /**
     * 职级评定参数变化提示关闭后的处理：同步参数并按新参数重建职等职级页签
     *
     * @param actionId 回调标识
     */
    private void callBackByBaseDonChange(String actionId) {
        // 当前职级评定参数
        String currBaseOn = this.getModel().getDataEntity().getString("basedon");
        // 系统设置中的职级评定参数
        String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga", "basedon"));
        // The record is overwritten with the system value before any branch. This happens even
        // when a later return leaves the entries untouched.
        this.getModel().setValue("basedon", basedon);
        // On the "change" path, ranges are checked before anything is cleared. If the job has
        // none, only a dialog is shown and "change" is re-invoked, so the entries keep their old
        // values.
        if (HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
            // 当前基本信息下选择的岗位信息对应的等级等级范围
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (null == job) {
                return;
            }
            // 岗位对应的等级等级范围(岗位维护的)
            List<Map<String, Object>> jobLevelGradeRanges = buildLatestJobLevelGradeRangesNew(buildCurrBaseOn());
            if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
                if (BasedOnEnum.LEVEL.getCode().equals(basedon)) {
                    CommonFormService.showDialogTip(
                            ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                                    "RankStandardInfoEdit_39", "tdc-tjga-formplugin"),
                            this, "");
                } else {
                    CommonFormService.showDialogTip(
                            ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                                    "RankStandardInfoEdit_25", "tdc-tjga-formplugin"),
                            this, "");
                }
                this.getView().invokeOperation("change");
                return;
            }
        }
        // 当前基本信息下选择的岗位信息对应的等级等级范围
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        // 岗位对应的等级等级范围(岗位维护的)
        List<Map<String, Object>> jobLevelGradeRanges = buildLatestJobLevelGradeRangesNew(buildCurrBaseOn());

        // 清空原有录入值
        this.getModel().deleteEntryData("rankstdablentry");
        this.getModel().deleteEntryData("rankstdrentry");
        // The values are set through ControlUtil.setValueNoChangedEvent rather than
        // model.setValue.
        ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", false);
        ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
        this.getView().updateView("rankstdablentry");
        this.getView().updateView("rankstdrentry");
        // The model is marked unmodified so that this clearing does not count as a user edit.
        this.getModel().setDataChanged(false);

        // This branch is reached only for the non-"change" flag, since the "change" path already
        // returned on empty ranges. It uses a notification rather than a dialog and clears the
        // evaluation dimension before reloading the tabs.
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            // 如果职等职级为空，把评定维度置空，清空按照等级等级分组的页签
            if (BasedOnEnum.LEVEL.getCode().equals(basedon)) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                                        "RankStandardInfoEdit_39", "tdc-tjga-formplugin"));
            } else {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                                        "RankStandardInfoEdit_25", "tdc-tjga-formplugin"));
            }

            // 清空评定维度
            ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", null);
            // 根据职级评定配置，重新加载职等职级页签
            reloadJobLevelGradeTabData(basedon);
            return;
        }

        // 设置职等职级范围
        setGradeRangeTxt(jobLevelGradeRanges);
        // 根据岗位的职等职级范围，初始化评定分录
        initReviewEntryWithGrade(jobLevelGradeRanges);

        // A loading mask surrounds the tab rebuild and is removed right after it.
        this.getView().showLoading(new LocaleString());
        // 根据新的职级评定配置，刷新职等职级页签
        rebuildJobLevelGradeTab(jobLevelGradeRanges, basedon);
        this.getView().hideLoading();

        // Re-invoking "change" lets the original operation run again against the record, which now
        // matches the system setting.
        if (HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
            this.getView().invokeOperation("change");
        }

    }

    /**
     * 评定维度修改事件处理
     *
     * @param oldRealEvalDimIdS 修改前的评定维度id
     */
    private void allDimChange(List<Long> oldRealEvalDimIdS) {
        // The caller must capture oldRealEvalDimIdS, usually through buildOldRealEvalDimIdS,
        // before "realevaldim" changes. This method reads only the new value from the model.
        String currBaseOn = buildCurrBaseOn();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection newRealEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // 评定维度全部删除的情况
        if (CollectionUtils.isEmpty(newRealEvalDimS) && !CollectionUtils.isEmpty(oldRealEvalDimIdS)) {
            // Ids come from the current "rankstdrentry" rows, because the child tab keys were
            // built from those ids.
            List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
            IPageCache pageCache = this.getView().getPageCache();
            for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
                DynamicObject currleveljobgrade = jobLevelGradeRanges.get(i);
                Long currleveljobgradeid = currleveljobgrade.getLong("id");

                for (int j = 0; j < oldRealEvalDimIdS.size(); j++) {
                    Long dimId = oldRealEvalDimIdS.get(j);
                    // Ids are concatenated with no separator. For example, grade id 12 and
                    // dimension id 345 give the key "rankstdbehandlevelentry_12345".
                    String behandlevelentrypageid = pageCache
                            .get("rankstdbehandlevelentry_" + currleveljobgradeid + dimId);
                    // If no view is returned for the cached page id, that tab is skipped.
                    IFormView behandlevelentryview = this.getView().getView(behandlevelentrypageid);
                    if (null != behandlevelentryview) {
                        // 清空单页签下的录入项
                        behandlevelentryview.getModel().deleteEntryData("entryentity");
                        behandlevelentryview.getModel().setValue("mulcapacityitem", null);
                        behandlevelentryview.updateView("entryentity");
                        behandlevelentryview.setVisible(false, "firstdimnamecontainer");
                        // 需要通知主页面刷新
                        this.getView().sendFormAction(behandlevelentryview);
                    }
                }
            }
        }

    }

    /**
     * Collects the "fbasedataid" id of each multi-select row in order and keeps duplicates. An
     * empty field yields an empty list. Every row must hold a base-data object, or getLong is
     * called on null.
     */
    private List<Long> buildOldRealEvalDimIdS() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection oldRealEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        List<Long> oldRealEvalDimIdS = new ArrayList<>(oldRealEvalDimS.size());
        for (int i = 0; i < oldRealEvalDimS.size(); i++) {
            DynamicObject dyn = oldRealEvalDimS.get(i);
            DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
            oldRealEvalDimIdS.add(dim.getLong("id"));
        }
        return oldRealEvalDimIdS;
    }

    /**
     * 检测单页签data的加载情况，未加载完成时轮询等待
     *
     * @param currBaseOn 职级评定参数
     * @return 加载完成标识
     */
    private boolean checkChildDataLoadFinished(String currBaseOn) {
        // Polls on the current thread every 500 ms. The loop ends only when isDataLoadFinished
        // returns true or the sleep is interrupted.
        boolean dataLoadFinished;
        dataLoadFinished = isDataLoadFinished(currBaseOn);
        // 如果这时的数据还没加载完，就下沉监控
        while (false == dataLoadFinished) {
            // The loading mask is shown again on each pass while children are still loading.
            this.getView().showLoading(new LocaleString());
            // 睡眠500
            try {
                Thread.sleep(500);
            } catch (InterruptedException interruptedException) {
                LOGGER.error("checkChildDataLoadFinished", interruptedException);
                // An interruption is logged and rethrown as KDBizException carrying the
                // interruption's message.
                throw new KDBizException(interruptedException.getMessage());
            }
            dataLoadFinished = isDataLoadFinished(currBaseOn);
        }
        // 数据加载完成，直接往下跑就行
        this.getView().hideLoading();
        // This is always true when reached, because the loop exits only on true.
        return dataLoadFinished;
    }

    /**
     * 判断子页面的加载情况
     *
     * @param currBaseOn 职级评定参数
     * @return 加载完成标识
     */
    private boolean isDataLoadFinished(String currBaseOn) {
        // Starts as true, so an empty "rankstdrentry", or children with no cached view, count as
        // loaded.
        boolean dataLoadFinished = true;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IPageCache pageCache = (IPageCache) this.getPageCache();
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = (DynamicObject) row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = (DynamicObject) row.getDynamicObject("jobgradev");
            }
            // Every row must hold the reference that matches the mode, otherwise getLong is called
            // on null.
            Long joblevelgradevId = (Long) joblevelgradev.getLong("id");
            DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
            for (int j = 0; j < realevaldim.size(); j++) {
                DynamicObject dynamicObject = (DynamicObject) realevaldim.get(j);
                DynamicObject rootgroup = (DynamicObject) dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = (Long) rootgroup.getLong("id");
                // Uses the same key scheme as allDimChange: prefix, then the level or grade id,
                // then the dimension id, with no separator.
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + joblevelgradevId + rootgroupid;
                String currbehandlevelentrypageId = (String) pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = this.getView().getView(currbehandlevelentrypageId);
                if (null != currbehandlevelentryview) {
                    IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                    boolean dataLoaded = currbehandlevelentrymodel.isDataLoaded();
                    if (false == dataLoaded) {
                        dataLoadFinished = false;
                        // The first unloaded dimension tab ends the dimension loop, and the check
                        // below returns false at once.
                        break;
                    }
                }
            }
            if (false == dataLoadFinished) {
                return dataLoadFinished;
            }
            // Each row also has one evaluation-scheme child, keyed only by the level or grade id,
            // for example "rankstdevalsch_12".
            String currevalschCacheKey = "rankstdevalsch_" + joblevelgradevId;
            String currevalschpageId = (String) pageCache.get(currevalschCacheKey);
            IFormView currevalschview = this.getView().getView(currevalschpageId);
            if (null != currevalschview) {
                IDataModel currevalschmodel = currevalschview.getModel();
                boolean dataLoaded = currevalschmodel.isDataLoaded();
                if (false == dataLoaded) {
                    dataLoadFinished = false;
                }
                if (false == dataLoadFinished) {
                    return dataLoadFinished;
                }
            }
        }
        return dataLoadFinished;
    }

    /**
     * 当该岗位的职等职级信息为空时的处理
     *
     * @param dialogTipMsg 前面已经提示过的传入的dialog提示信息
     * @param currBaseOn   确认本次要走的是职级还是职等
     * @return 职等职级信息为空时返回 true
     */
    private boolean whenLevelGradeRangeIsNull(List<String> dialogTipMsg, String currBaseOn) {
        // Both lookups use buildCurrBaseOn(), while the currBaseOn parameter only selects which
        // error message is shown.
        List<DynamicObject> currLevelGradeRange = buildCurrJobLevelGradeRanges(buildCurrBaseOn());
        List<DynamicObject> levelGradeRangeLastest = buildLatestJobLevelGradeRanges(buildCurrBaseOn());
        // No rows and no job ranges gives an error notification and true. Existing rows with no
        // job ranges shows the passed messages, if any, in a dialog with callback
        // "joblevelgraderange" and returns true. Ranges on the job give false.
        if (CollectionUtils.isEmpty(currLevelGradeRange) && CollectionUtils.isEmpty(levelGradeRangeLastest)) {
            // 基于职级
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                                        "RankStandardInfoEdit_39", "tdc-tjga-formplugin"));
            }
            // 基于职等
            else {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                                        "RankStandardInfoEdit_25", "tdc-tjga-formplugin"));
            }
            return true;
        }
        if (CollectionUtils.isEmpty(levelGradeRangeLastest)) {
            if (!CollectionUtils.isEmpty(dialogTipMsg)) {
                CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this,
                        "joblevelgraderange");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns one element per "rankstdrentry" row in row order. An element is null when that row
     * lacks the reference for the mode.
     */
    private List<DynamicObject> buildCurrJobLevelGradeRanges(String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        List<DynamicObject> jobLevelGradeRanges = new ArrayList<>(rankstdrentry.size());
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = (DynamicObject) row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = (DynamicObject) row.getDynamicObject("jobgradev");
            }
            jobLevelGradeRanges.add(joblevelgradev);
        }
        return jobLevelGradeRanges;
    }

    @SuppressWarnings("unchecked")
    private List<DynamicObject> buildLatestJobLevelGradeRanges(String currBaseOn) {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (null == job) {
            return new ArrayList<>(1);
        }
        List<DynamicObject> levelGradeRangeLastest;
        JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IJobService.getInstance()
                .getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJoblevelRanges();
        } else {
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJobgradeRanges();
        }
        if (null == levelGradeRangeLastest) {
            levelGradeRangeLastest = new ArrayList<>(1);
        }
        return levelGradeRangeLastest;
    }

    /**
     * 新的岗位对应等级范围取法
     *
     * @param currBaseOn 职级评定参数
     * @return 岗位的职级或职等范围
     */
    private List<Map<String, Object>> buildLatestJobLevelGradeRangesNew(String currBaseOn) {
        // Same lookup as buildLatestJobLevelGradeRanges, but it reads the map-based list getters.
        // callBackByBaseDonChange passes this result to the range text, entry initialisation and
        // tab rebuild.
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (null == job) {
            return new ArrayList<>(1);
        }
        List<Map<String, Object>> levelGradeRangeLastest;
        JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IJobService.getInstance()
                .getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJoblevelRangesList();
        } else {
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJobgradeRangesList();
        }
        if (null == levelGradeRangeLastest) {
            levelGradeRangeLastest = new ArrayList<>(1);
        }
        return levelGradeRangeLastest;
    }

    /**
     * Within this class, only checkChildDataLoadFinished writes to this logger.
     */
    private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);

}
