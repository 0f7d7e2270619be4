/*
 * Drives an HR edit form for a job's rank standard: it reacts to changes of the job, evaluation
 * dimensions, weight switch, eligibility version and review form, then rebuilds the level or grade
 * tabs and entry rows to match. Its methods share the page cache as state. cacheJobLevelGradeInfos
 * records the job and grade snapshot, and later handlers compare against it. Child page ids are
 * stored under "rankstdbehandlevelentry_" plus grade id plus dimension id, and the weight check
 * reads them back. Confirmation answers come back through handleWeightByAction and
 * handleJobByAction, which either apply the change or restore the previous value.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.hrti.service.IHrtiService;
import kd.tdc.tjga.business.application.service.CapacityService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * Edit plugin for the rank standard form; it also registers as an F7 selection listener so lookup
 * fields can be filtered before selection.
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);

    /**
     * Snapshots the current job and its grade ranges into the page cache; later handlers compare
     * against this to tell whether the job changed since.
     */
    private void cacheJobLevelGradeInfos() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        Long createOrdId = dataEntity.getLong("createorg.id");
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        IPageCache pageCache = this.getPageCache();
        // The snapshot is only taken when review rows exist and a job is chosen; otherwise the
        // grade info is dropped, and originjobid is dropped only when the job itself is empty.
        if (!rankstdrentry.isEmpty() && job != null) {
            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> joblevelgradeinfos = this.buildCurrJobLevelGradeRanges(currBaseOn);
            // Grade lists are stored Base64-serialized because the page cache holds strings only;
            // levelgradenum stores the count as text, e.g. "3" for three grades.
            pageCache.put("joblevelgradeinfo", SerializationUtils.serializeToBase64(joblevelgradeinfos));
            pageCache.put("levelgradenum", String.valueOf(joblevelgradeinfos.size()));
            String originjobid = job.getString("id");
            pageCache.put("originjobid", originjobid);
            List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(currBaseOn);
            pageCache.put("originjoblevelgraderanges", SerializationUtils.serializeToBase64(jobLevelGradeRanges));
            // The first-level dimension ids of the job's capacity items are cached so that
            // sub-page keys for the old job can be rebuilt and removed when the job changes.
            List<Long> allCapacityItemIds = IHrtiService.getInstance().queryCapacityItemIds(Long.parseLong(originjobid), createOrdId);
            List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
            pageCache.put("originallfirstdimids", SerializationUtils.serializeToBase64(allFirstDimIds));
        } else {
            pageCache.remove("joblevelgradeinfo");
            pageCache.remove("levelgradenum");
            if (job == null) {
                pageCache.remove("originjobid");
            }

        }
    }

    /**
     * Handles a change of the job field; currBaseOn is first re-synced with the "basedon" system
     * parameter of the tjga app, so a stale form value is overwritten before any tab is built.
     */
    private void changeByJob(PropertyChangedArgs args, String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String basedon = String.valueOf((Object) ExternalService.getSystemParam("tjga", "basedon"));
        if (!HRStringUtils.equals(basedon, currBaseOn)) {
            ControlUtil.setValueNoChangedEvent(this.getView(), "basedon", basedon);
            currBaseOn = basedon;
        }

        DynamicObject jobDyn = dataEntity.getDynamicObject("job");
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change set entry is read, so the old value is that of the first changed
        // row.
        Object oldValue = changeSet[0].getOldValue();
        this.propertyChangeWithJob((DynamicObject)oldValue);
        // With no job, the level and grade scheme fields are cleared without firing change events.
        if (null == jobDyn) {
            ControlUtil.setValueNoChangedEvent(this.getView(), "joblevelscmv", null);
            ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", null);
        }

        // Going from no job to a job builds dimensions, visibility, tabs and the cache snapshot in
        // that order; the cache step runs last so it captures the freshly built grades. A switch
        // from one job to another takes neither branch here.
        if (null == oldValue) {
            if (null != jobDyn) {
                this.buildEvalDimByJob();
                this.showAndHiddenByJob();
                this.buildJobLevelGradeTab(args, currBaseOn);
                this.cacheJobLevelGradeInfos();
            }
        } else if (null == jobDyn) {
            // Visibility of viewjobinfo follows whether a job is set at this point, after
            // propertyChangeWithJob has run.
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (null == job) {
                this.getView().setVisible(false, new String[]{"viewjobinfo"});
            } else {
                this.getView().setVisible(true, new String[]{"viewjobinfo"});
            }
        }

    }

    /**
     * Asks for confirmation only when weighting is switched off while some weight is non-zero;
     * switching it on, or off with no weights entered, rebuilds the grade tab at once.
     */
    private void changeByIsWeighton(PropertyChangedArgs args, String currBaseOn) {
        boolean isweighton = this.getModel().getDataEntity(true).getBoolean("isweighton");
        boolean isChangeWeight = this.checkIsChangeWeight();
        if (!isweighton && isChangeWeight) {
            // The message warns that closing will clear the entered weights; the "isweighton"
            // callback id identifies this confirmation when the answer returns.
            this.getView().showConfirm(ResManager.loadKDString("关闭后，将清空已填写的权重信息，是否确认关闭？", "RankStandardInfoEdit_17", "tdc-tjga-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isweighton"));
        } else {
            this.buildJobLevelGradeTab(args, currBaseOn);
        }

    }

    /**
     * Keeps the selected evaluation dimensions sorted by their base data number, e.g. "D02","D01"
     * becomes "D01","D02", so the tabs appear in a stable order.
     */
    private void changeByRealEvalDim(PropertyChangedArgs args, String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
        realevaldim.sort(Comparator.comparing((dynamicObject) -> {
            return dynamicObject.getDynamicObject("fbasedataid").getString("number");
        }));
        this.getView().updateView("realevaldim");
        IPageCache pageCache = this.getPageCache();
        String originjobid = pageCache.get("originjobid");
        String currjobid = dataEntity.getString("job.id");
        // Tabs are rebuilt only when dimensions remain and the job still equals the cached
        // originjobid; nullSafeEquals also treats two nulls as equal.
        if (!CollectionUtils.isEmpty(realevaldim) && ObjectUtils.nullSafeEquals(originjobid, currjobid)) {
            this.buildJobLevelGradeTab(args, currBaseOn);
        }

    }

    /**
     * Applies a chosen eligibility version only if every cached level or grade of the job lies
     * inside that eligibility's range.
     */
    private void changeByEligilibityv() {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        // Only a version flagged as current is checked; it is reloaded from tjga_eligibility to
        // get its entry rows.
        if (eligibilityPage != null && HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "true")) {
            HRBaseServiceHelper eligibeilityHelper = new HRBaseServiceHelper("tjga_eligibility");
            DynamicObject eligibilityLastest = eligibeilityHelper.queryOne(Long.valueOf(eligibilityPage.getLong("id")));
            DynamicObjectCollection eligibilityentry = eligibilityLastest.getDynamicObjectCollection("eligibilityentry");
            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> levelGradesLastest;
            // The eligibility rows are reduced to the level or the grade column, depending on
            // basedon; rows with no value there are dropped.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                levelGradesLastest = (List)eligibilityentry.stream().map((dy) -> {
                    return dy.getDynamicObject("joblevelvid");
                }).filter(Objects::nonNull).collect(Collectors.toList());
            } else {
                levelGradesLastest = (List)eligibilityentry.stream().map((dy) -> {
                    return dy.getDynamicObject("jobgradevid");
                }).filter(Objects::nonNull).collect(Collectors.toList());
            }

            Map<Integer, DynamicObject> jobLevelGradeIndexMap = this.getJobLevelGradeIndexMapFromCache();
            Set<Long> eligibilityIds = levelGradesLastest.stream().map((dy) -> {
                return dy.getLong("id");
            }).collect(Collectors.toSet());
            // Mismatch means any cached grade id is missing from the eligibility: cached {1,2,3}
            // against eligibility {1,2} fails on 3.
            boolean rangeNotMatch = jobLevelGradeIndexMap.values().stream().anyMatch((dy) -> {
                return !eligibilityIds.contains(dy.getLong("id"));
            });
            if (rangeNotMatch) {
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("当前“%s”的职级范围不在所选申请资格的职级范围内。", "RankStandardInfoEdit_43", "tdc-tjga-formplugin", new Object[0]), rankStandardInfo.getString("job.name")));
                } else {
                    this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("当前“%s”的职等范围不在所选申请资格的职等范围内。", "RankStandardInfoEdit_20", "tdc-tjga-formplugin", new Object[0]), rankStandardInfo.getString("job.name")));
                }

                // On mismatch the field is cleared without a change event after the error is
                // shown.
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
            } else {
                // On match, the field is switched to the version's sourcevid through the model's
                // own setValue.
                this.getModel().setValue("eligilibityv", Long.valueOf(eligibilityPage.getLong("sourcevid")));
            }
        }

    }

    /**
     * Handles a review form change on the current review row, replacing a current-version
     * selection with its sourcevid.
     */
    private void changeReviewFormv(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
        LOGGER.info("currentRowIndex:{}", currentRowIndex);
        DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
        DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
        if (reviewformv != null && HRStringUtils.equals(reviewformv.getString("iscurrentversion"), "true")) {
            // The replacement is written between beginInit and endInit, so it happens in the
            // model's init mode.
            this.getModel().beginInit();
            this.getModel().setValue(name, Long.valueOf(reviewformv.getLong("sourcevid")), currentRowIndex);
            this.getModel().endInit();
        }

        // Score-related enabling is recomputed and only this row is refreshed in the view.
        this.setEnableWithIssumscore(currentRowIndex);
        this.getView().updateView("rankstdrentry", currentRowIndex);
    }

    /**
     * Reports whether any weight is non-zero across all grade and dimension sub-pages; false when
     * there is no job, no grades or no selected dimension.
     */
    private boolean checkIsChangeWeight() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return false;
        } else {
            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> jobLevelGradeRanges = this.buildCurrJobLevelGradeRanges(currBaseOn);
            if (jobLevelGradeRanges != null && !jobLevelGradeRanges.isEmpty()) {
                DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
                if (CollectionUtils.isEmpty(realEvalDimS)) {
                    return false;
                } else {
                    IPageCache pageCache = this.getPageCache();
                    boolean isChangeWeight = false;

                    // The outer loops also test isChangeWeight, because the break below only
                    // leaves the innermost row loop.
                    for(int i = 0; i < jobLevelGradeRanges.size() && !isChangeWeight; ++i) {
                        DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
                        String joblevelgradeid = joblevelgrade.getString("id");

                        for(int j = 0; j < realEvalDimS.size() && !isChangeWeight; ++j) {
                            DynamicObject row = (DynamicObject)realEvalDimS.get(j);
                            DynamicObject realevaldim = row.getDynamicObject("fbasedataid");
                            String realevaldimid = realevaldim.getString("id");
                            // The child page id is looked up by grade id followed by dimension id,
                            // e.g. grade 101 and dimension 7 give "rankstdbehandlevelentry_1017".
                            String cachepageid = "rankstdbehandlevelentry_" + joblevelgradeid + realevaldimid;
                            String pageid = pageCache.get(cachepageid);
                            IFormView entryview = this.getView().getView(pageid);
                            DynamicObject entrydataentity = entryview.getModel().getDataEntity(true);
                            DynamicObjectCollection entryentity = entrydataentity.getDynamicObjectCollection("entryentity");
                            if (!CollectionUtils.isEmpty(entryentity)) {
                                for(int k = 0; k < entryentity.size(); ++k) {
                                    DynamicObject entryrow = (DynamicObject)entryentity.get(k);
                                    int weight = entryrow.getInt("weight");
                                    // A single non-zero weight in any row is enough to report a
                                    // change.
                                    if (0 != weight) {
                                        isChangeWeight = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    return isChangeWeight;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Applies the answer to the weight-off confirmation. On Yes the standard entry is rebuilt for
     * weight-off, then weight columns and percentages are re-evaluated. Any other answer turns
     * isweighton back to true.
     */
    private void handleWeightByAction(MessageBoxResult resultValue) {
        if (MessageBoxResult.Yes == resultValue) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (null == job) {
                return;
            }

            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(currBaseOn);
            // Without grades nothing is updated; without dimensions the entry is updated but the
            // column steps are skipped.
            if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
                return;
            }

            this.updateStdEntryWithWeightOn(jobLevelGradeRanges);
            DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
            if (CollectionUtils.isEmpty(realEvalDimS)) {
                return;
            }

            this.showAndHiddenWeightCol(jobLevelGradeRanges, realEvalDimS);
            this.showAndHiddenWeightPercent(jobLevelGradeRanges, realEvalDimS);
        } else {
            ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", Boolean.TRUE);
        }

    }

    /**
     * Applies the answer to the job-change confirmation; any answer other than Yes restores the
     * job from the "joboldvalue" cache entry.
     */
    private void handleJobByAction(MessageBoxResult resultValue) {
        if (MessageBoxResult.Yes == resultValue) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject job = dataEntity.getDynamicObject("job");
            Long createOrdId = dataEntity.getLong("createorg.id");
            String currjobid = dataEntity.getString("job.id");
            IPageCache pageCache = this.getPageCache();
            String originjobid = pageCache.get("originjobid");
            // When the job differs from the snapshot, cached sub-page keys are removed for each
            // grade. Dimension ids for these keys come from the old job's capacity items, matching
            // the keys written when that job was shown.
            if (!ObjectUtils.nullSafeEquals(currjobid, originjobid)) {
                List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(this.buildCurrBaseOn());
                List<Long> allCapacityItemIds = IHrtiService.getInstance().queryCapacityItemIds(Long.parseLong(originjobid), createOrdId);
                List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
                if (!CollectionUtils.isEmpty(jobLevelGradeRanges)) {
                    for(int i = 0; i < jobLevelGradeRanges.size(); ++i) {
                        DynamicObject joblevelgradev = jobLevelGradeRanges.get(i);
                        Long jobLevelGradeId = joblevelgradev.getLong("id");
                        pageCache.remove("rankstdcapentry_" + jobLevelGradeId);
                        pageCache.remove("eligibilityflexshow_" + jobLevelGradeId);
                        pageCache.remove("rankstdevalsch_" + jobLevelGradeId);

                        for(int j = 0; j < allFirstDimIds.size(); ++j) {
                            Long firstDimId = allFirstDimIds.get(j);
                            pageCache.remove("rankstdbehandlevelentry_" + jobLevelGradeId + firstDimId);
                        }
                    }
                }

                // The snapshot is retaken right after the stale keys are removed, and again at the
                // end once rows have been rebuilt.
                this.cacheJobLevelGradeInfos();
            }

            // With the job cleared, every dependent field, both entries and the evaluation
            // dimension options are emptied. The form is then marked unchanged, so this reset by
            // itself leaves no pending edits.
            if (null == job) {
                MulComboEdit mulEdit = (MulComboEdit)this.getView().getControl("evaldim");
                mulEdit.setComboItems(null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "allevaldim", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "realevaldim", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "mulcapacityitem", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobscm", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobseqfclasstxt", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "levelgraderangetxt", null);
                this.getModel().deleteEntryData("rankstdablentry");
                this.getModel().deleteEntryData("rankstdrentry");
                this.getView().updateView("rankstdablentry");
                this.getView().updateView("rankstdrentry");
                this.showAndHiddenByJob();
                this.getModel().setDataChanged(false);
            } else {
                // With a new job, weighting is set off and eligibility cleared; review rows are
                // re-seeded from the latest grade ranges before dimensions and tabs are rebuilt.
                ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", false);
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
                this.getModel().deleteEntryData("rankstdablentry");
                this.getView().updateView("rankstdablentry");
                String currBaseOn = this.buildCurrBaseOn();
                List<Map<String, Object>> jobLevelGradeRanges = this.buildLatestJobLevelGradeRangesNew(currBaseOn);
                this.initReviewEntryWithGrade(jobLevelGradeRanges);
                this.buildEvalDimByJob();
                this.showAndHiddenByJob();
                this.buildJobLevelGradeTab(null, currBaseOn);
            }

            this.cacheJobLevelGradeInfos();
        } else {
            Long jobOldValue = TjgaObjectUtils.getLongValOfObject(this.getView().getPageCache().get("joboldvalue"));
            ControlUtil.setValueNoChangedEvent(this.getView(), "job", jobOldValue);
        }

    }

    /**
     * Detects whether any selected evaluation dimension is no longer among the first-level
     * dimensions of the current capacity items, and adds one tip to dialogTipMsg if so.
     */
    private boolean checkIsChangeEvalDim(List<String> dialogTipMsg) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        // With no available dimensions at all, the check reports no change.
        if (CollectionUtils.isEmpty(allEvalDimS)) {
            return false;
        } else {
            List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
            List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
            DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
            boolean isChangeEvalDim = false;

            for(int i = 0; i < realEvalDimS.size(); ++i) {
                DynamicObject dyn = (DynamicObject)realEvalDimS.get(i);
                DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
                Long realEvalDimId = realEvalDim.getLong("id");
                // Example: current dimensions [5,8] and selected [5,9]: 9 is missing, so the tip
                // is added and the loop stops, giving one message however many are missing.
                if (!allFirstDimIds.contains(realEvalDimId)) {
                    isChangeEvalDim = true;
                    dialogTipMsg.add(ResManager.loadKDString("检测到勾选的“评估维度”发生变更，将会取消勾选发生变更的评估维度，请重新确认评估维度信息。", "RankStandardInfoEdit_32", "tdc-tjga-formplugin", new Object[0]));
                    break;
                }
            }

            return isChangeEvalDim;
        }
    }
}
