/*
 * Form plugin for the rank standard master record that opens related dialogs and keeps the
 * per-level child pages inside the "ranktab" tabs in step with the master data. Each tab's key is
 * the numeric id of a job level or job grade, and the id of each embedded child page is kept in
 * the page cache under keys built from that id, such as "rankstdcapentry_" + id, "rankstdevalsch_"
 * + id and "rankstdbehandlevelentry_" + id + root group id. Methods look those ids up to reach the
 * child views, change their models, visibility or metadata, and then push the result with
 * sendFormAction. The "basedon" value, compared with BasedOnEnum.LEVEL's code, decides throughout
 * whether level fields or grade fields are used.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;

/**
 * @description: 职级标准主档表单插件
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Opens "tjga_rankstdjobinfo" as a read-only modal and passes ids and display text as custom
     * params; returns without opening anything when no job is set.
     */
    private void showRankStdJobInfo() {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (null == job) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_rankstdjobinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("jobid", job.getString("id"));
        // Read from getDataEntity() without the flag used elsewhere, and passed only when present,
        // so the dialog can get no "jobscmid" at all.
        DynamicObject jobscm = this.getModel().getDataEntity().getDynamicObject("jobscm");
        if (null != jobscm) {
            formShowParameter.setCustomParam("jobscmid", jobscm.getString("id"));
        }
        DynamicObject jobseq = rankStandardInfo.getDynamicObject("jobseq");
        DynamicObject jobfamily = rankStandardInfo.getDynamicObject("jobfamily");
        DynamicObject jobclass = rankStandardInfo.getDynamicObject("jobclass");
        // Missing parts become "-", e.g. sequence "Sales", no family, class "Senior" gives
        // "Sales/-/Senior".
        String jobseqfclasstxt =
            (jobseq == null ? "-" : jobseq.getString("name")) + "/" + (jobfamily == null ? "-"
                : jobfamily.getString("name")) + "/" + (jobclass == null ? "-" : jobclass.getString("name"));
        // The same text is shown in this form's own field without firing change events, and is
        // also handed to the dialog below.
        ControlUtil.setValueNoChangedEvent(this.getView(), "jobseqfclasstxt", jobseqfclasstxt);

        formShowParameter.setCustomParam("jobseqfclasstxt", jobseqfclasstxt);
        String currBaseOn = this.buildCurrBaseOn();
        // Only one scheme version id is sent: "joblevelscmvid" for the level basis and
        // "jobgradescmvid" for any other basis, and each is skipped when its field is empty.
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            DynamicObject joblevelscmv = rankStandardInfo.getDynamicObject("joblevelscmv");
            if (null != joblevelscmv) {
                Long joblevelScmid = joblevelscmv.getLong("id");
                formShowParameter.setCustomParam("joblevelscmvid", String.valueOf(joblevelScmid));
            }
        } else {
            DynamicObject jobgradescmv = rankStandardInfo.getDynamicObject("jobgradescmv");
            if (null != jobgradescmv) {
                Long jobgradeScmid = jobgradescmv.getLong("id");
                formShowParameter.setCustomParam("jobgradescmvid", String.valueOf(jobgradeScmid));
            }
        }
        List<DynamicObject> jobLevelGradeRanges = this.buildCurrJobLevelGradeRanges(currBaseOn);
        formShowParameter.setCustomParam("currbasedon", currBaseOn);
        // The range text joins the first and last names in list order, e.g. "P1", "P2", "P3" gives
        // "P1-P3"; a single entry gives "P3-P3", and an empty list sends no range param.
        if (!CollectionUtils.isEmpty(jobLevelGradeRanges)) {
            String levelgraderangetxt =
                jobLevelGradeRanges.get(0).getString("name") + "-" + jobLevelGradeRanges.get(jobLevelGradeRanges.size()
                    - 1).getString("name");
            formShowParameter.setCustomParam("levelgraderangetxt", levelgraderangetxt);
        }

        // The "viewjobinfo" key lets the close callback tell this dialog apart from the
        // reference-config dialog.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewjobinfo"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens "tjga_rankstdrefconfig" so the user can pick another level or grade whose
     * configuration the current tab should reuse.
     */
    private void useotherconfig() {

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        //判断是否有可配置的职级（大于1）
        if (1 >= rankstdrentry.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有其他可引用的等级。",
                "RankStandardInfoEdit_34", "tdc-tjga-formplugin"));
            return;
        }

        String currBaseOn = dataEntity.getString("basedon");
        // Rows are collected in entry order, taking "joblevelv" on the level basis and "jobgradev"
        // otherwise.
        List<DynamicObject> jobLevelGradeRanges = new ArrayList(rankstdrentry.size());

        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            jobLevelGradeRanges.add(joblevelgradev);
        }
        //获取当前页签的职级
        Tab ranktab = (Tab) this.getView().getControl("ranktab");
        String currentTabId = ranktab.getCurrentTab();
        // The current tab key must be a numeric id string; Long.parseLong throws
        // NumberFormatException for anything else.
        Long currJobLevelGradeId = Long.parseLong(currentTabId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_rankstdrefconfig");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, String>> levelMap = new ArrayList(jobLevelGradeRanges.size());
        //将层级列表放入到弹窗表单中，供选择
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject jobGrade = jobLevelGradeRanges.get(i);
            long jobGradeId = (long) jobGrade.getLong("id");
            // The primitive id is boxed and compared with the tab id, so only the current tab's
            // entry is dropped, e.g. rows 101, 102, 103 with tab "102" offer 101 and 103.
            if (!ObjectUtils.nullSafeEquals(jobGradeId, currJobLevelGradeId)) {
                //只有不是当前职级才可以被选择
                Map<String, String> map = new HashMap(2);
                map.put("id", jobGrade.getString("id"));
                map.put("name", jobGrade.getString("name"));
                levelMap.add(map);
            }
        }
        // The choices travel as one JSON string of {"id", "name"} maps, which the dialog must
        // parse back.
        formShowParameter.setCustomParam("rankstdrefconfig", SerializationUtils.toJsonString(levelMap));
        // The "useotherconfig" key routes the dialog's result back to this plugin's close
        // callback.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "useotherconfig"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * For each level or grade, rebuilds or hides the eligibility area on that level's capability
     * entry child page, depending on whether the master has an eligibility version.
     */
    private void changeEligilibityvInfo(List<DynamicObject> jobLevelGradeRanges) {
        //改变资格的页面也跟着变化呀
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String currbasedon = dataEntity.getString("basedon");
        DynamicObject eligilibityv = dataEntity.getDynamicObject("eligilibityv");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String jobLevelGradeId = joblevelgrade.getString("id");
            IPageCache pageCache = this.getView().getPageCache();
            // The child page id comes from the cache; levels whose page cannot be resolved to a
            // view are skipped without error.
            String rankstdcapentrypageid = pageCache.get("rankstdcapentry_" + jobLevelGradeId);
            IFormView rankstdcapentrypageview = this.getView().getView(rankstdcapentrypageid);
            if (null != rankstdcapentrypageview) {
                // With no eligibility version the whole "eligibilityflex" panel is hidden and no
                // child form is embedded.
                if (null == eligilibityv) {
                    rankstdcapentrypageview.setVisible(Boolean.FALSE, new String[]{"eligibilityflex"});
                } else {
                    Container eligibilityContainer =
                        (Container) rankstdcapentrypageview.getControl("eligibilityflex");
                    FlexPanelAp eligibilityPanelAp = new FlexPanelAp();
                    // The outer panel reuses the existing key "eligibilityflex" so that its
                    // generated metadata replaces the existing container's on the client.
                    eligibilityPanelAp.setKey("eligibilityflex");
                    eligibilityPanelAp.setDirection("column");
                    eligibilityPanelAp.setJustifyContent("flex-start");
                    eligibilityPanelAp.setAlignItems("stretch");
                    eligibilityPanelAp.setWrap(false);

                    //要显示子分录的列信息
                    FlexPanelAp eligibilityflexshow = new FlexPanelAp();
                    // The inner panel key ends with the level id, so each level's embedded page
                    // gets its own distinct target container, e.g. "eligibilityflexshow101".
                    eligibilityflexshow.setKey("eligibilityflexshow" + jobLevelGradeId);
                    eligibilityflexshow.setDirection("column");
                    eligibilityflexshow.setJustifyContent("flex-start");
                    eligibilityflexshow.setAlignItems("stretch");
                    eligibilityflexshow.setWrap(false);
                    eligibilityPanelAp.getItems().add(eligibilityflexshow);

                    BaseShowParameter eligibilityShowParameter = new BaseShowParameter();
                    eligibilityShowParameter.setFormId("tjga_eligibilityflexshow");
                    // The new page id is cached under "eligibilityflexshow_" + id before the form
                    // is shown, so later code can find the embedded page by level.
                    this.getView().getPageCache().put("eligibilityflexshow_" + jobLevelGradeId,
                        eligibilityShowParameter.getPageId());
                    eligibilityShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    eligibilityShowParameter.setStatus(OperationStatus.VIEW);
                    eligibilityShowParameter.getOpenStyle().setTargetKey("eligibilityflexshow" + jobLevelGradeId);
                    // The basis and the level or grade id are passed so the embedded read-only
                    // form can show the data for this level.
                    eligibilityShowParameter.setCustomParam("currbasedon", currbasedon);
                    eligibilityShowParameter.setCustomParam("currjoblevelgradeid", jobLevelGradeId);
                    if (null != eligilibityv) {
                        eligibilityShowParameter.setPkId(eligilibityv.getPkValue());
                    }
                    rankstdcapentrypageview.showForm(eligibilityShowParameter);
                    // The built panel's runtime items are added to the live container and its
                    // metadata is sent to the client before the panel is made visible; the child
                    // form is shown into the inner target key.
                    eligibilityContainer.getItems().addAll(
                        ((Container) eligibilityPanelAp.buildRuntimeControl()).getItems());
                    rankstdcapentrypageview.updateControlMetadata("eligibilityflex",
                        eligibilityPanelAp.createControl());
                    rankstdcapentrypageview.setVisible(Boolean.TRUE,
                        new String[]{"eligibilityflex"});
                }
                //刷新资格分页面,pageview
                this.getView().sendFormAction(rankstdcapentrypageview);
            }
        }
    }

    /**
     * Shows or hides the "weight" column on every behavior or level entry child page, one page per
     * level or grade and evaluation dimension pair, following the master's "isweighton".
     */
    private void showAndHiddenWeightCol(List<DynamicObject> jobLevelGradeRanges,
        DynamicObjectCollection realEvalDimS) {
        //主档表
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isweighton = dataEntity.getBoolean("isweighton");
        //1.控制维度行分录
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            //这个维度是在职级标准主档上。
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = (DynamicObject) realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgrouid = realEvalDim.getLong("id");
                // The key joins the level id and root group id with no separator, e.g.
                // "rankstdbehandlevelentry_" + "101" + 7 gives "rankstdbehandlevelentry_1017".
                String pageid = getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
                //该职级层次上能力维度root的分页面
                IFormView capacityEntryView = getView().getView(pageid);

                capacityEntryView.setVisible(isweighton, new String[]{"weight"});
                Map<String, Object> behCustomParams = capacityEntryView.getFormShowParameter().getCustomParams();
                // The flag is also written into the child's custom params so the child form can
                // read the current weight setting later, not only the column state.
                behCustomParams.put("isweighton", isweighton);
                getView().sendFormAction(capacityEntryView);
            }
        }
    }

    /**
     * Updates the dimension caption on every behavior or level entry child page, adding the
     * dimension's weight percent when weighting is on and resetting it otherwise.
     */
    private void showAndHiddenWeightPercent(List<DynamicObject> jobLevelGradeRanges,
        DynamicObjectCollection realEvalDimS) {
        //主档表
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isweighton = dataEntity.getBoolean("isweighton");
        //1.控制维度行分录
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            //这个维度是在职级标准主档上。
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = (DynamicObject) realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgrouid = realEvalDim.getLong("id");
                String pageid = getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
                //该职级层次上能力维度root的分页面
                IFormView capacityEntryView = getView().getView(pageid);
                // Unlike the column toggle above, pairs without a live child view are skipped
                // here.
                if (null != capacityEntryView) {
                    IDataModel capacityEntryModel = capacityEntryView.getModel();
                    String firstdimname = realEvalDim.getString("name");
                    Map<String, Object> props = new HashMap(2);
                    // With weighting on, the caption is the dimension name followed by the child's
                    // stored "weightpercent" text, e.g. "Leadership" and "（30%）" give
                    // "Leadership（30%）"; with weighting off the caption is just the name.
                    if (isweighton) {
                        //维度权重需要显示，获取维度主根权重
                        String weightpercent = capacityEntryModel.getDataEntity().getString("weightpercent");
                        firstdimname = firstdimname + weightpercent;
                    } else {
                        //界面显示，先不更新到数据库
                        capacityEntryModel.setValue("weightpercent", "（0%）");
                    }
                    // The caption goes into the "text" metadata of "firstdimnamecontainer" as a
                    // LocaleString, and updateView redraws that control.
                    props.put("text", new LocaleString(String.valueOf(firstdimname)));
                    capacityEntryView.updateControlMetadata("firstdimnamecontainer", props);
                    capacityEntryView.updateView("firstdimnamecontainer");
                    Map<String, Object> behCustomParams = capacityEntryView.getFormShowParameter().getCustomParams();
                    behCustomParams.put("isweighton", isweighton);
                    getView().sendFormAction(capacityEntryView);
                }
            }
        }
    }

    /**
     * Groups the "rankstdablentry" rows by the id of their job level ("joblevel" field) or job
     * grade ("jobgrade" field), chosen by the given basis, keeping entry order within each group.
     */
    private Map<Long, List<DynamicObject>> buildLevelGradeRefItemMap(String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rankStdAblEntry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        Map<Long, List<DynamicObject>> rankStdAblMap = new HashMap(rankStdAblEntry.size());
        String joblevelgradeflag;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            joblevelgradeflag = "joblevel";
        } else {
            joblevelgradeflag = "jobgrade";
        }
        for (int i = 0; i < rankStdAblEntry.size(); i++) {
            DynamicObject rankStdAbl = rankStdAblEntry.get(i);
            DynamicObject joblevelgrade = rankStdAbl.getDynamicObject(joblevelgradeflag);
            // Each row is expected to carry the reference; e.g. rows pointing to 101, 101, 102
            // give {101: [r1, r2], 102: [r3]}.
            Long joblevelgradeid = (Long) joblevelgrade.getLong("id");
            if (rankStdAblMap.containsKey(joblevelgradeid)) {
                List<DynamicObject> currRankStdAblList = (List) rankStdAblMap.get(joblevelgradeid);
                currRankStdAblList.add(rankStdAbl);
                rankStdAblMap.put(joblevelgradeid, currRankStdAblList);
            } else {
                List<DynamicObject> currRankStdAblList = new ArrayList();
                currRankStdAblList.add(rankStdAbl);
                rankStdAblMap.put(joblevelgradeid, currRankStdAblList);
            }
        }
        return rankStdAblMap;
    }

    /**
     * Copies the selected level's configuration onto the current tab's child pages: the capability
     * items, each dimension's behavior or level rows, and the evaluation scheme settings.
     */
    private void buildCurrGradeInfoBySelectGrade(String selectJobLevelGradeId) {
        Tab ranktab = (Tab) this.getView().getControl("ranktab");
        String currentTabId = ranktab.getCurrentTab();
        Long currJobLevelGradeId = Long.parseLong(currentTabId);
        String currcapentrycacheKey = "rankstdcapentry_" + currJobLevelGradeId;
        IPageCache pageCache = this.getView().getPageCache();
        String currcapentrypageId = pageCache.get(currcapentrycacheKey);
        IFormView currcapentryView = this.getView().getView(currcapentrypageId);
        // The current tab's capability entry page is resolved before the null check, so it must
        // exist even when the selected id is null, in which case nothing is copied.
        IDataModel currcapentryModel = currcapentryView.getModel();
        //1.职级分录-能力维度（多选）
        if (null != selectJobLevelGradeId) {
            // 获取选择能力维度分录
            String selectcapentryCacheKey = "rankstdcapentry_" + selectJobLevelGradeId;
            String selectcapentrypageId = pageCache.get(selectcapentryCacheKey);
            IFormView selectcapEntryView = this.getView().getView(selectcapentrypageId);
            IDataModel selectcapEntrymodel = selectcapEntryView.getModel();
            // The multi-select capability items are copied as one value from the selected page to
            // the current one.
            currcapentryModel.setValue("mulcapacityitem", selectcapEntrymodel.getValue("mulcapacityitem"));
            //刷新页面
            getView().sendFormAction(currcapentryView);
            //2.能力维度分录
            DynamicObjectCollection realevaldim = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                "realevaldim");
            String currBaseOn = this.getModel().getDataEntity(true).getString("basedon");
            // One behavior or level entry page exists per root group of each level, so source and
            // target are both found by level id plus root group id.
            for (int i = 0; i < realevaldim.size(); i++) {
                DynamicObject dynamicObject = realevaldim.get(i);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                String selectbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + selectJobLevelGradeId + rootgroupid;
                String selectbehandlevelentrypageId = pageCache.get(selectbehandlevelentryCacheKey);
                IFormView selectbehandlevelentryview = this.getView().getView(selectbehandlevelentrypageId);
                IDataModel selectbehandlevelentrymodel = selectbehandlevelentryview.getModel();
                //当前的分录
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + currJobLevelGradeId + rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = this.getView().getView(currbehandlevelentrypageId);
                IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                currbehandlevelentrymodel.setValue("mulcapacityitem",
                    selectbehandlevelentrymodel.getValue("mulcapacityitem"));
                currbehandlevelentrymodel.setValue("rootgroup",
                    selectbehandlevelentrymodel.getValue("rootgroup"));
                currbehandlevelentrymodel.setValue("weightpercent",
                    selectbehandlevelentrymodel.getValue("weightpercent"));
                //把选择的数据吧当前标准新建，清空先
                DynamicObjectCollection selectbehandlevelentryentryentity =
                        selectbehandlevelentrymodel.getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");
                int newEntryRowCount = selectbehandlevelentryentryentity.size();
                // Target rows are cleared and the same number of blank rows is created, so row j
                // of the target mirrors row j of the source.
                currbehandlevelentrymodel.deleteEntryData("entryentity");
                if (newEntryRowCount > 0) {
                    currbehandlevelentrymodel.batchCreateNewEntryRow("entryentity", newEntryRowCount);
                    // Values set between beginInit and endInit do not fire change events, so the
                    // copied values do not trigger the target form's field-change handling.
                    currbehandlevelentrymodel.beginInit();
                    for (int j = 0; j < selectbehandlevelentryentryentity.size(); j++) {
                        DynamicObject row = selectbehandlevelentryentryentity.get(j);
                        // The capability item is written by id instead of as an object.
                        long itemId = (long) row.getLong("capacityitem.id");
                        String entityId = currbehandlevelentryview.getEntityId();
                        // The target's entity id decides which columns exist: the level entry form
                        // takes "caprankv" and "groupsubdefinition", and any other form takes
                        // "definition" and "nagbehavior".
                        if ("tjga_rankstdlevelentry".equals(entityId)) {
                            DynamicObject caprankv = row.getDynamicObject("caprankv");
                            currbehandlevelentrymodel.setValue("caprankv", caprankv, j);
                            currbehandlevelentrymodel.setValue("groupsubdefinition", row.get("groupsubdefinition"), j);

                        } else {
                            currbehandlevelentrymodel.setValue("definition", row.get("definition"), j);
                            currbehandlevelentrymodel.setValue("nagbehavior", row.get("nagbehavior"), j);
                        }
                        currbehandlevelentrymodel.setValue("keyword", row.get("keyword"), j);
                        currbehandlevelentrymodel.setValue("capacityitem", itemId, j);
                        currbehandlevelentrymodel.setValue("weight", row.get("weight"), j);
                        // The level or grade column is set to the current tab id, not copied, so
                        // the copied rows belong to the current level.
                        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                            currbehandlevelentrymodel.setValue("joblevel", currJobLevelGradeId, j);
                        } else {
                            currbehandlevelentrymodel.setValue("jobgrade", currJobLevelGradeId, j);
                        }
                        currbehandlevelentrymodel.setValue("currrootgroup", row.get("currrootgroup"), j);
                        currbehandlevelentrymodel.setValue("groupinheritpath", row.get("groupinheritpath"), j);
                        currbehandlevelentrymodel.setValue("showcapacitydimname", row.get("showcapacitydimname"), j);
                    }
                    currbehandlevelentrymodel.endInit();
                }
                // The rows were filled during init, so the model is marked changed here so that
                // the copied content counts as an edit.
                currbehandlevelentrymodel.setDataChanged(Boolean.TRUE);
                //还需要更新权重列明
                DynamicObject dataEntity = this.getModel().getDataEntity();
                boolean isweighton = dataEntity.getBoolean("isweighton");
                // Column visibility follows the master's "isweighton", not the source page's
                // setting.
                currbehandlevelentryview.setVisible(isweighton, new String[]{"weight"});
                //刷新分录,能力维度分录（显示）
                currbehandlevelentryview.updateView("entryentity");
                //刷新页面
                getView().sendFormAction(currbehandlevelentryview);
            }

            //3.评估方案
            String selectevalschCacheKey = "rankstdevalsch_" + selectJobLevelGradeId;
            String selectevalschpageId = pageCache.get(selectevalschCacheKey);
            IFormView selectevalschview = this.getView().getView(selectevalschpageId);
            IDataModel selectevalschmodel = selectevalschview.getModel();
            String currevalschCacheKey = "rankstdevalsch_" + currJobLevelGradeId;
            String currevalschpageId = pageCache.get(currevalschCacheKey);
            IFormView currevalschview = this.getView().getView(currevalschpageId);
            IDataModel currevalschmodel = currevalschview.getModel();
            currevalschmodel.setValue("reviewformv", selectevalschmodel.getValue("reviewformv"));
            currevalschmodel.setValue("issumscore", selectevalschmodel.getValue("issumscore"));
            // "judgeevalway" is copied only when the source has a value, so an empty source keeps
            // the current page's existing choice; the other three fields are always copied.
            if (null != selectevalschmodel.getValue("judgeevalway")) {
                currevalschmodel.setValue("judgeevalway", selectevalschmodel.getValue("judgeevalway"));
            }
            currevalschmodel.setValue("isweighton", selectevalschmodel.getValue("isweighton"));
            //刷新页面
            getView().sendFormAction(currevalschview);
            // A single success message is shown after all three parts have been copied.
            this.getView().showSuccessNotification(ResManager.loadKDString("引用成功。",
                "RankStandardInfoEdit_30", "tdc-tjga-formplugin"));
        }

    }

}
