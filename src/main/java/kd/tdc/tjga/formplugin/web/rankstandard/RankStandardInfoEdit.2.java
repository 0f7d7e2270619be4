/*
 * Handles the edit form of a rank standard record: it reacts to button clicks, narrows F7 lookup
 * lists, and runs a fixed series of refresh steps after child dialogs close, chosen by each
 * dialog's action id. Much of the logic depends on the code returned by buildCurrBaseOn. When that
 * code equals BasedOnEnum.LEVEL's code, it uses the level fields (joblevel..., joblevelscm...);
 * otherwise it uses the grade fields. The level/grade list is kept in the page cache as a
 * Base64-serialized list and is checked against the current ranges before use. Child entry pages
 * are found through page-cache keys built from a level/grade id and a dimension id. The scheme
 * preview sends its parameters both to a slide form and to an application-service cache.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.infrastructure.client.hrti.service.IHrtiService;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.EmployeeEvalWayEnum;
import kd.tdc.tjga.common.enums.JudgeEvalWayEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * Registers itself as the F7 listener, so beforeF7Select below decides the list contents for
 * eligilibityv, reviewformv, job and mulcapacityitem.
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Acts on the clicked control's key after the superclass has handled the click; any key other
     * than the three listed does nothing more here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            switch (control.getKey()) {
                case "evaldim":
                    // The evaluation-dimension button needs an applicable job first; with no job
                    // the user sees a tip and the handler returns at once.
                    Object job = this.getModel().getValue("job");
                    if (null == job) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。", "RankStandardInfoEdit_29", "tdc-tjga-formplugin", new Object[0]));
                        return;
                    }
                    break;
                case "quickadd":
                    openMulCapacityItemF7();
                    break;
                case "useotherconfig":
                    useotherconfig();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adjusts the lookup list for each field by its property name; any other field opens with
        // its default filters.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("eligilibityv", propertyName)) {
            DynamicObject rankStandardInfo = getModel().getDataEntity(true);
            String currBaseOn = this.buildCurrBaseOn();
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                // Copies the job's level or grade scheme id into joblevelscmv or jobgradescmv
                // without firing a change event; the filter built further down reads that same
                // field, so this write must come first.
                ControlUtil.setValueNoChangedEvent(this.getView(), "joblevelscmv", rankStandardInfo.getLong("job.joblevelscm.id"));
            } else {
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", rankStandardInfo.getLong("job.jobgradescm.id"));
            }
            DynamicObject job = rankStandardInfo.getDynamicObject("job");
            // Without a job, the lookup is cancelled after the tip, so the list never opens.
            if (null == job) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。", "RankStandardInfoEdit_29", "tdc-tjga-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject eligilibityv = this.getModel().getDataEntity(true).getDynamicObject("eligilibityv");
            // When a value is already chosen, its boid is preselected in the list so the current
            // choice is marked.
            if (null != eligilibityv) {
                Long eligilibityvboid = eligilibityv.getLong("boid");
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setSelectedRow(eligilibityvboid);
            }
            QFilter filter;
            // Only entries in the same scheme as the job are offered; for example, on the level
            // basis with joblevelscmv id 5 the filter is joblevelscmhr.id = 5.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                filter = new QFilter("joblevelscmhr.id", "=", rankStandardInfo.getLong("joblevelscmv.id"));
            } else {
                filter = new QFilter("jobgradescmhr.id", "=", rankStandardInfo.getLong("jobgradescmv.id"));
            }
            beforeF7SelectEvent.getCustomQFilters().add(filter);

        } else if (HRStringUtils.equals("reviewformv", propertyName)) {
            // Works on the current row of rankstdrentry. The list includes used items but leaves
            // out the form the row already holds, compared by boid.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
            DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
            long reviewformId = rowData.getLong("reviewformv.boid");
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", "!=", reviewformId));
        } else if (HRStringUtils.equals("job", propertyName)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
        } else if ("mulcapacityitem".equals(propertyName)) {
            // Limits the capacity item list to the ids returned for this record's job and creating
            // org.
            List<Long> allCapacityItemIds = getAllCapacityItemIds();
            QFilter capItemIdQFilter = new QFilter("id", "in", allCapacityItemIds);
            beforeF7SelectEvent.addCustomQFilter(capItemIdQFilter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off property-change notification first. Then, when checkEditFieldStatus is true
        // for the number field, the model is marked as unchanged before the form closes.
        this.setPropertyNotShowChangeNotify();
        TextEdit number = (TextEdit) this.getControl("number");
        if (number.checkEditFieldStatus()) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // showAndHiddenByJob runs after every close, whatever the action id. Each recognized id
        // then calls checkChildDataLoadFinished with the current basis, followed by its own fixed
        // sequence of refresh steps.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        String currBaseOn = this.buildCurrBaseOn();
        this.showAndHiddenByJob();
        if (HRStringUtils.equals("levelGradeDimCapacityCallBack", actionId)) {

            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByCapacity(currBaseOn);
            this.cancelEvalDim(false);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
        } else if (HRStringUtils.equals("joblevelgradescm", actionId) || HRStringUtils.equals("joblevelgraderange", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);

            this.callBackByJobLevelGrade(actionId, currBaseOn);
        } else if (HRStringUtils.equals("dimCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            // The branches that touch evaluation dimensions read buildOldRealEvalDimIdS before
            // calling cancelEvalDim and pass that list to allDimChange last. The comparison
            // therefore sees the dimensions as they were before the dialog's result was applied.
            // cancelEvalDim gets true in the dimCallBack and dimEligibilityCallBack branches and
            // false in the combined ones.
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.cancelEvalDim(true);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("capacityItem", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByCapacity(currBaseOn);
        } else if (HRStringUtils.equals("levelGradeDimCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.cancelEvalDim(false);
            callBackByEligilibity();
            callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("levelGradeCapacityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByCapacity(currBaseOn);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
        } else if (HRStringUtils.equals("dimCapacityCallBack", actionId)) {

            this.checkChildDataLoadFinished(currBaseOn);
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.callBackByCapacity(currBaseOn);
            this.callBackByEligilibity();
            this.cancelEvalDim(false);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("eligibilityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByEligilibity();
        } else if (HRStringUtils.equals("dimCapacityEligibilityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.callBackByEligilibity();
            this.callBackByCapacity(currBaseOn);
            this.cancelEvalDim(false);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("capacityEligibilityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByEligilibity();
            this.callBackByCapacity(currBaseOn);
        } else if (HRStringUtils.equals("dimEligibilityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.cancelEvalDim(true);
            this.callBackByEligilibity();
            this.callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("checkBaseDonChangeCallBack", actionId)
                || HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByBaseDonChange(actionId);
        }
        // These two ids are checked outside the chain above, so they are handled on their own. For
        // useotherconfig the dialog returns the chosen level/grade id as a String, and a null
        // return changes nothing.
        if ("useotherconfig".equals(event.getActionId())) {
            this.checkChildDataLoadFinished(currBaseOn);
            String selectJobLevelGradeId = (String) event.getReturnData();
            if (null != selectJobLevelGradeId) {
                this.buildCurrGradeInfoBySelectGrade(selectJobLevelGradeId);
            }
        }
        if ("isChangeEvalDim".equals(event.getActionId())) {
            this.checkChildDataLoadFinished(currBaseOn);
            // After cancelEvalDim(true), the insertdata_his operation is invoked on this view.
            cancelEvalDim(true);
            getView().invokeOperation("insertdata_his");
        }
    }

    private Map<Integer, DynamicObject> getJobLevelGradeIndexMapFromCache() {
        // Returns the cached level/grade list keyed by position (0, 1, 2 and so on). If the key is
        // absent, cacheJobLevelGradeInfos is asked once to fill it; if the key is still absent, an
        // empty map is returned.
        String joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
        if (null == joblevelgradeinfoobj) {
            this.cacheJobLevelGradeInfos();
            joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
            if (null == joblevelgradeinfoobj) {
                return new HashMap<>(1);
            }
        } else {
            //缓存中的职级/职等与当前不一致时，重新缓存
            @SuppressWarnings("unchecked")
            List<DynamicObject> cachejoblevelgradeinfos = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(joblevelgradeinfoobj);
            List<DynamicObject> currjoblevelgradeinfos = this.buildCurrJobLevelGradeRanges(this.buildCurrBaseOn());
            // The cache is kept only if it matches the current ranges position by position. For
            // example, cached ids [A, B] against current [A, C] fail at index 1 and cause a
            // re-cache; the same ids in another order, or a different count, also cause one.
            if (cachejoblevelgradeinfos.size() == currjoblevelgradeinfos.size()) {
                for (int i = 0; i < cachejoblevelgradeinfos.size(); i++) {
                    DynamicObject cachejoblevelgradeinfo = cachejoblevelgradeinfos.get(i);
                    DynamicObject currjoblevelgradeinfo = currjoblevelgradeinfos.get(i);
                    if (cachejoblevelgradeinfo.getLong("id") != currjoblevelgradeinfo.getLong("id")) {
                        this.cacheJobLevelGradeInfos();
                        joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
                        break;
                    }
                }
            } else {
                this.cacheJobLevelGradeInfos();
                joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
            }
        }
        Map<Integer, DynamicObject> jobLevelGradeIndexMap;
        // A re-cache may still leave the key empty, so the null case is checked again here and
        // gives an empty map.
        if (null == joblevelgradeinfoobj) {
            jobLevelGradeIndexMap = new HashMap<>(1);
        } else {
            @SuppressWarnings("unchecked")
            List<DynamicObject> joblevelgradeinfos = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(joblevelgradeinfoobj);
            jobLevelGradeIndexMap = Maps.newHashMapWithExpectedSize(joblevelgradeinfos.size());
            for (int i = 0; i < joblevelgradeinfos.size(); i++) {
                jobLevelGradeIndexMap.put(i, joblevelgradeinfos.get(i));
            }
        }
        return jobLevelGradeIndexMap;
    }

    /**
     * 清空各职级/职等、各维度子页面分录中的权重
     */
    private void updateStdEntryWithWeightOn(List<DynamicObject> jobLevelGradeRanges) {
        // Sets to null every child-page weight that is not zero and leaves zero weights as they
        // are. The outer loop runs over the given ranges and the inner loop over the allevaldim
        // rows, visiting one child page per pair.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        // With no evaluation dimensions there are no child pages to visit, so nothing is cleared.
        if (CollectionUtils.isEmpty(allEvalDimS)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            for (int j = 0; j < allEvalDimS.size(); j++) {
                DynamicObject row = (DynamicObject) allEvalDimS.get(j);
                DynamicObject dim = row.getDynamicObject("fbasedataid");
                String dimid = dim.getString("id");
                // The key joins the level/grade id and the dimension id with no separator; for
                // example, ids 100 and 200 give rankstdbehandlevelentry_100200.
                String cachepageid = "rankstdbehandlevelentry_" + joblevelgradeid + dimid;
                String pageid = pageCache.get(cachepageid);
                IFormView entryview = this.getView().getView(pageid);
                // Skips a pair when no view exists for the cached page id.
                if (null != entryview) {
                    DynamicObject entrydataentity = entryview.getModel().getDataEntity(true);
                    DynamicObjectCollection entryentity = entrydataentity.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (int k = 0; k < entryentity.size(); k++) {
                            DynamicObject entryrow = (DynamicObject) entryentity.get(k);
                            int weight = entryrow.getInt("weight");
                            if (0 != weight) {
                                entryrow.set("weight", null);
                            }
                        }
                        // The child view is refreshed only when its entry had rows.
                        entryview.updateView("entryentity");
                    }
                }
            }
        }
    }

    private void initReviewEntryWithGrade(List<Map<String, Object>> jobLevelGradeRanges) {
        // Rebuilds rankstdrentry with one row per level/grade in the given list. A null or empty
        // list, or a model that is not an AbstractFormDataModel, leaves the entry as it is.
        if (jobLevelGradeRanges != null && !jobLevelGradeRanges.isEmpty()) {
            IDataModel dataModel = this.getModel();
            if (dataModel instanceof AbstractFormDataModel) {
                TableValueSetter vs = new TableValueSetter();
                vs.addField("seq");
                String currBaseDon = buildCurrBaseOn();
                // With basis code "10" the id goes into joblevelv, otherwise into jobgradev. The
                // fields added here set the column order for the addRow values below.
                if ("10".equals(currBaseDon)) {
                    vs.addField("joblevelv");
                } else {
                    vs.addField("jobgradev");
                }
                vs.addField("reviewformv");
                vs.addField("issumscore");
                vs.addField("employeeevalway");
                vs.addField("judgeevalway");

                for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
                    Map<String, Object> joblevelgrade = jobLevelGradeRanges.get(i);
                    // Each row gets seq = index and jobLevelId, or jobGradeId when jobLevelId is
                    // absent. The review form and sum-score flag stay empty, and the employee and
                    // judge evaluation ways get the two enum defaults. For example, a third map
                    // holding only jobGradeId 7 gives row (2, 7, null, null, ...).
                    Object rowId = null == joblevelgrade.get("jobLevelId") ? joblevelgrade.get("jobGradeId") : joblevelgrade.get("jobLevelId");
                    vs.addRow(i, rowId, null, null, EmployeeEvalWayEnum.EVALUATION_ONLY_ITEM.getValue(), JudgeEvalWayEnum.EVALUATION_ITEM_GENERAL.getValue());
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // Deletes the old rows first so the entry holds only the new ones. The batch
                // insert runs between beginInit and endInit, and the view is refreshed afterwards.
                model.deleteEntryData("rankstdrentry");
                model.beginInit();
                model.batchCreateNewEntryRow("rankstdrentry", vs);
                model.endInit();
                this.getView().updateView("rankstdrentry");
            }
        }
    }

    private List<Long> getAllCapacityItemIds() {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        // Asks IHrtiService for the capacity item ids of the record's job and creating org; the
        // mulcapacityitem lookup filter uses this list.
        return IHrtiService.getInstance()
                .queryCapacityItemIds(rankStandardInfo.getLong("job.id"), rankStandardInfo.getLong("createorg.id"));
    }

    private void previewEvalScm(String currBaseOn) {
        // Opens a preview of the evaluation scheme for the level/grade on the active ranktab tab,
        // after checking that the row is complete.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Tab ranktab = (Tab) this.getControl("ranktab");
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        String currLevelGradeId = ranktab.getCurrentTab();
        // The current entry row index is the fallback. The loop replaces it with the first row
        // whose level/grade id equals the active tab key, and a row without a level/grade compares
        // as a null id.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = (DynamicObject) rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            // 职级/职等已被删除的行没有对应数据
            String joblevelgradeid = joblevelgradev == null ? null : joblevelgradev.getString("id");
            if (ObjectUtils.nullSafeEquals(currLevelGradeId, joblevelgradeid)) {
                currentRowIndex = i;
                break;
            }
        }
        DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
        DynamicObject jobLevelGrade;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            jobLevelGrade = rowData.getDynamicObject("joblevelv");
        } else {
            jobLevelGrade = rowData.getDynamicObject("jobgradev");
        }

        // When the chosen row's level/grade is gone, the user sees a tip, the row is deleted from
        // rankstdrentry, and no preview opens.
        if (jobLevelGrade == null) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                this.getView().showTipNotification(ResManager.loadKDString("职级数据已被删除。", "RankStandardInfoEdit_44", "tdc-tjga-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("职等数据已被删除。", "RankStandardInfoEdit_24", "tdc-tjga-formplugin", new Object[0]));
            }
            this.getModel().deleteEntryRow("rankstdrentry", currentRowIndex);
            return;
        }
        DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
        // Requires a review form on the row; without one the preview stops after a tip.
        if (reviewformv == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“评议形式”。", "RankStandardInfoEdit_15", "tdc-tjga-formplugin", new Object[0]));
            return;
        }
        String issumscore = rowData.getString("issumscore");
        // A sum-score answer is required only when the review form scores, that is, when isscore
        // equals ReviewFormIsScoreEnum.SCORE's value.
        if (HRStringUtils.equals(reviewformv.getString("isscore"), ReviewFormIsScoreEnum.SCORE.getValue()) && HRStringUtils.isEmpty(issumscore)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“是否计算总分”。", "RankStandardInfoEdit_16", "tdc-tjga-formplugin", new Object[0]));
            return;
        }

        boolean isweighton = this.getModel().getDataEntity(true).getBoolean("isweighton");
        Long currJobLevelGradeId = jobLevelGrade.getLong("id");
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>();
        DynamicObjectCollection rankstdablentry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        // Collects every rankstdablentry row with the same level/grade id as the previewed row.
        // With the weight switch off, each item carries -1 as its weight. A missing capacity rank
        // is sent as id 0 with an empty name and an empty definition.
        for (DynamicObject rankstdabl : rankstdablentry) {
            DynamicObject joblevelgrade;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = rankstdabl.getDynamicObject("joblevel");
            } else {
                joblevelgrade = rankstdabl.getDynamicObject("jobgrade");
            }
            Long jobgrageid = joblevelgrade.getLong("id");
            if (ObjectUtils.nullSafeEquals(currJobLevelGradeId, jobgrageid)) {
                DynamicObject capacityItem = rankstdabl.getDynamicObject("capitemv");
                Integer weight = isweighton ? rankstdabl.getInt("weight") : -1;
                DynamicObject caprankv = rankstdabl.getDynamicObject("caprankv");
                capItemEvalParamInfos.add(new CapItemEvalParamInfo(capacityItem.getLong("id"),
                        capacityItem.getString("name"),
                        rankstdabl.getLong("rootgroup.id"),
                        rankstdabl.getString("rootgroup.name"),
                        caprankv == null ? 0L : caprankv.getLong("id"),
                        caprankv == null ? "" : caprankv.getString("rankname"),
                        caprankv == null ? "" : caprankv.getString("groupsubdefinition"),
                        weight));
            }
        }
        Map<String, Object> customParams = new HashMap<>(16);
        // The caption joins the level/grade name and the review form name with a hyphen; for
        // example, "P5" and "Panel" give "P5-Panel".
        customParams.put("caption", jobLevelGrade.getString("name") + "-" + reviewformv.getString("name"));
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("isweighton", isweighton);
        customParams.put("issumscore", issumscore);
        customParams.put("reviewformv", reviewformv.getString("id"));
        customParams.put("judgeevalway", rowData.getString("judgeevalway"));
        customParams.put("fromPage", this.getView().getEntityId());
        // Serializes the same parameters to JSON and passes them to putCacheForPreviewEvalScm
        // before the tjga_evaluation slide form opens with them.
        IRankStandardApplicationService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));
        ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", customParams, true);
    }
}
