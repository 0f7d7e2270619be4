/*
 * Drives the rank-standard edit form's tab area from the selected job and its chosen evaluation
 * dimensions ("realevaldim"). The currBaseOn code switches every read and write between level mode
 * (BasedOnEnum.LEVEL) and grade mode. When the job, its range list or the dimension set is empty,
 * "ranktab" is reset to a freshly built empty tab and "emptytipsflex" shows a matching message.
 * reloadJobLevelGradeTabData snapshots values from child views whose page ids sit in the page
 * cache, rebuilds the tab, then writes the snapshot back into the child views found under the same
 * cache keys. The two build methods apply the same guards before rebuilding the dynamic tab, and
 * showAndHiddenByJob only switches panel visibility and tip text.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;

/**
 * 职级标准信息编辑态
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Only delegates to the parent, so the data-permission check is the inherited one.
     */
    @Override
    public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
        super.beforeCheckDataPermission(args);
    }

    /**
     * 根据职位重载职级标准Tab数据
     * @param currBaseOn 基于
     */
    private void reloadJobLevelGradeTabData(String currBaseOn) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        // Without a job the method returns before touching the tab or the tips, so the previous
        // display stays as it was.
        if (null == job) {
            return;
        }
        // This list decides the whole outcome: when it is null or empty, the tab is reset to an
        // empty state with a tip instead of being rebuilt.
        List<Map<String, Object>> jobLevelGradeRanges = buildLatestJobLevelGradeRangesNew(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            // A blank TabAp with the same id and key as "ranktab" is built, its runtime items are
            // added to the live tab, and its control metadata replaces the tab's metadata on the
            // view, so the client shows one empty tab in place of the per-range tabs.
            Tab rankTab = getView().getControl("ranktab");
            TabAp rankTabAp = new TabAp();
            rankTabAp.setId("ranktab");
            rankTabAp.setKey("ranktab");
            rankTabAp.setName(new LocaleString("ranktab"));
            rankTabAp.setTabStyle(4);
            rankTab.getItems().addAll(((Container)rankTabAp.buildRuntimeControl()).getItems());
            getView().updateControlMetadata("ranktab",rankTabAp.createControl());
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            Label emptytipslabel = getControl("emptytipslabel");
            // Level mode gets the level-range message; any other code, meaning grade mode, gets
            // the grade-range message.
            if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)){
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
            }else{
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
            }
            return;
        }
        // Second guard: ranges exist but no evaluation dimension is chosen, so the same reset is
        // done with a "select a dimension" tip.
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            Tab rankTab = getView().getControl("ranktab");
            TabAp rankTabAp = new TabAp();
            rankTabAp.setId("ranktab");
            rankTabAp.setKey("ranktab");
            rankTabAp.setName(new LocaleString("ranktab"));
            rankTabAp.setTabStyle(4);
            rankTab.getItems().addAll(((Container)rankTabAp.buildRuntimeControl()).getItems());
            getView().updateControlMetadata("ranktab",rankTabAp.createControl());
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            Label emptytipslabel = getControl("emptytipslabel");
            emptytipslabel.setText(ResManager.loadKDString("请选择评估维度。", "RankStandardInfoEdit_47", "tdc-tjga-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = getPageCache();
        // Snapshot keyed by range-value id. Each value is a map holding "dimrefitemmap" (dimension
        // id to the child-form values) and "rankstdevalschmap" (the evaluation-scheme values).
        Map<Long,Map<String,Object>> beforerecoveryrankstdablentrymap = new HashMap<>(8);
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        for(int i =0;i<rankstdrentry.size();i++){
            Map<String,Object> joblevelgradetabinfo = new HashMap<>(rankstdrentry.size());
            DynamicObject row =  rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            // Each row must hold a value for the current mode ("joblevelv" or "jobgradev"),
            // because the id is read with no null check.
            Long joblevelgradevid = joblevelgradev.getLong("id");
            Map<Long,Map<String,Object>> dimrefitemmap = new HashMap<>(8);
            DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
            for(int j =0;j<realevaldim.size();j++){
                DynamicObject dynamicObject =  realevaldim.get(j);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                // The key joins the range-value id and the dimension id as text with no separator;
                // range id 12 and dimension id 345 give "rankstdbehandlevelentry_12345".
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_"+joblevelgradevid+rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = getView().getView(currbehandlevelentrypageId);
                // A dimension whose child view can't be found through the cache is skipped and is
                // not restored later.
                if(null!=currbehandlevelentryview) {
                    IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                    Map<String, Object> itemmap = new HashMap<>(8);
                    itemmap.put("mulcapacityitem", currbehandlevelentrymodel.getValue("mulcapacityitem"));
                    itemmap.put("rootgroup", currbehandlevelentrymodel.getValue("rootgroup"));
                    itemmap.put("weightpercent", currbehandlevelentrymodel.getValue("weightpercent"));
                    DynamicObjectCollection entryentity = currbehandlevelentrymodel.getDataEntity(true).
                        getDynamicObjectCollection("entryentity");
                    // A dimension is recorded only when its child entry has rows, so a child with
                    // an empty grid keeps whatever the rebuild gives it.
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        itemmap.put("entryentity",entryentity);
                        dimrefitemmap.put(rootgroupid,itemmap);
                    }
                }
            }
            joblevelgradetabinfo.put("dimrefitemmap",dimrefitemmap);
            String currevalschCacheKey = "rankstdevalsch_"+joblevelgradevid;
            String currevalschpageId = pageCache.get(currevalschCacheKey);
            IFormView currevalschview = getView().getView(currevalschpageId);
            // The row's snapshot is stored only when its evaluation-scheme view exists. Without
            // that view the dimension data gathered above for this range is dropped too.
            if(null!=currevalschview) {
                IDataModel currevalschmodel = currevalschview.getModel();
                Map<String, Object> rankstdevalschmap = new HashMap<>(8);
                rankstdevalschmap.put("reviewformv", currevalschmodel.getValue("reviewformv"));
                rankstdevalschmap.put("issumscore", currevalschmodel.getValue("issumscore"));
                rankstdevalschmap.put("judgeevalway", currevalschmodel.getValue("judgeevalway"));
                rankstdevalschmap.put("isweighton", currevalschmodel.getValue("isweighton"));
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    rankstdevalschmap.put("currlevel", currevalschmodel.getValue("currlevel"));
                } else {
                    rankstdevalschmap.put("currgrade", currevalschmodel.getValue("currgrade"));
                }
                joblevelgradetabinfo.put("rankstdevalschmap",rankstdevalschmap);
                beforerecoveryrankstdablentrymap.put(joblevelgradevid,joblevelgradetabinfo);
            }
        }
        // The snapshot is cached as Base64 before the rebuild, so every value placed in it must be
        // serializable by SerializationUtils.
        pageCache.put("recoveryrankstdablentrymap", SerializationUtils.serializeToBase64(beforerecoveryrankstdablentrymap));
        // A loading mask with empty text covers the rebuild and is removed right after it.
        getView().showLoading(new LocaleString());
        rebuildJobLevelGradeTab(jobLevelGradeRanges, currBaseOn);
        getView().hideLoading();
        String recoveryrankstdablentrymapobj = pageCache.get("recoveryrankstdablentrymap");
        if(null==recoveryrankstdablentrymapobj){
            return;
        }
        // The restore works from this deserialized copy, not from the map filled above.
        Map<Long,Map<String,Object>> recoveryrankstdablentrymap = (Map<Long,Map<String,Object>>)SerializationUtils.deSerializeFromBase64(recoveryrankstdablentrymapobj);
        // The same rows are walked, and ids are derived the same way as in the snapshot loop, so
        // only ranges whose id is in the snapshot are restored.
        for(int i =0;i<rankstdrentry.size();i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            Long joblevelgradevid = joblevelgradev.getLong("id");
            if(recoveryrankstdablentrymap.containsKey(joblevelgradevid)){
                Map<String, Object> joblevelgradetabinfo = recoveryrankstdablentrymap.get(joblevelgradevid);
                Map<Long, Map<String, Object>> dimrefitemmap = (Map<Long, Map<String, Object>>) joblevelgradetabinfo.get("dimrefitemmap");
                DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
                for (int k = 0; k < realevaldim.size(); k++) {
                    DynamicObject dynamicObject = realevaldim.get(k);
                    DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                    Long rootgroupid = rootgroup.getLong("id");
                    // Dimensions chosen after the snapshot, or skipped when it was taken, have no
                    // entry here and are left as the rebuild made them.
                    Map<String, Object> curriteminfomap = dimrefitemmap.get(rootgroupid);
                    if(null!=curriteminfomap) {
                        // The same key must now resolve to a view built by the rebuild; the view
                        // is used without a null check.
                        String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + joblevelgradevid + rootgroupid;
                        String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                        IFormView currbehandlevelentryview = getView().getView(currbehandlevelentrypageId);
                        IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                        currbehandlevelentrymodel.setValue("mulcapacityitem", curriteminfomap.get("mulcapacityitem"));
                        currbehandlevelentrymodel.setValue("rootgroup", curriteminfomap.get("rootgroup"));
                        currbehandlevelentrymodel.setValue("weightpercent", curriteminfomap.get("weightpercent"));
                        DynamicObjectCollection entryentity = (DynamicObjectCollection)curriteminfomap.get("entryentity");
                        if (!CollectionUtils.isEmpty(entryentity)) {

                            // The grid is replaced as a whole: existing rows are deleted, as many
                            // rows as the snapshot holds are created, and each is filled by
                            // position idx.
                            currbehandlevelentrymodel.deleteEntryData("entryentity");
                            int newEntryRowCount = entryentity.size();
                            if (newEntryRowCount > 0) {
                                currbehandlevelentrymodel.batchCreateNewEntryRow("entryentity", newEntryRowCount);
                                // Rows are filled between beginInit and endInit, and the grid is
                                // refreshed once afterwards through updateView("entryentity").
                                currbehandlevelentrymodel.beginInit();
                                int idx = 0;
                                for (int j = 0; j < entryentity.size(); j++) {
                                    DynamicObject entryrow = entryentity.get(j);
                                    if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                                        currbehandlevelentrymodel.setValue("joblevel", entryrow.get("joblevel"), idx);
                                    } else {
                                        currbehandlevelentrymodel.setValue("jobgrade", entryrow.get("jobgrade"), idx);
                                    }
                                    currbehandlevelentrymodel.setValue("showcapacitydimname", entryrow.get("showcapacitydimname"), idx);
                                    currbehandlevelentrymodel.setValue("capacityitem", entryrow.get("capacityitem"), idx);
                                    currbehandlevelentrymodel.setValue("weight", entryrow.get("weight"), idx);
                                    // The snapshot's "currrootgroup" column is written into the
                                    // child's "rootgroup" column; the source and target names
                                    // differ.
                                    currbehandlevelentrymodel.setValue("rootgroup", entryrow.get("currrootgroup"), idx);
                                    currbehandlevelentrymodel.setValue("groupinheritpath", entryrow.get("groupinheritpath"), idx);
                                    DynamicObject capacityitem = entryrow.getDynamicObject("capacityitem");
                                    // A capacity item of type "1" copies caprankv, keyword and
                                    // groupsubdefinition; every other type copies keyword,
                                    // definition and nagbehavior.
                                    String type = capacityitem.getString("type");
                                    if ("1".equals(type)) {
                                        currbehandlevelentrymodel.setValue("caprankv", entryrow.get("caprankv"), idx);
                                        currbehandlevelentrymodel.setValue("keyword", entryrow.get("keyword"), idx);
                                        currbehandlevelentrymodel.setValue("groupsubdefinition", entryrow.get("groupsubdefinition"), idx);
                                    } else {
                                        currbehandlevelentrymodel.setValue("keyword", entryrow.get("keyword"), idx);
                                        currbehandlevelentrymodel.setValue("definition", entryrow.get("definition"), idx);
                                        currbehandlevelentrymodel.setValue("nagbehavior", entryrow.get("nagbehavior"), idx);
                                    }
                                    idx++;
                                }
                                currbehandlevelentrymodel.endInit();
                                currbehandlevelentryview.updateView("entryentity");
                                // After each restored grid the main model is marked unchanged, so
                                // the restored values are not reported as unsaved edits of the
                                // main form.
                                getModel().setDataChanged(Boolean.FALSE);
                            }
                        }
                        // The child view's pending updates are pushed to the client for every
                        // restored dimension, even when its grid was not replaced.
                        getView().sendFormAction(currbehandlevelentryview);
                    }
                }
                String currevalschCacheKey = "rankstdevalsch_"+joblevelgradevid;
                String currevalschpageId = pageCache.get(currevalschCacheKey);
                IFormView currevalschview = getView().getView(currevalschpageId);
                // Every range in the snapshot had a scheme view before the rebuild, and one is
                // expected again here; no null check is made.
                IDataModel currevalschmodel = currevalschview.getModel();
                Map<String, Object> rankstdevalschmap = (Map<String, Object>)joblevelgradetabinfo.get("rankstdevalschmap");
                currevalschmodel.setValue("reviewformv",rankstdevalschmap.get("reviewformv"));
                currevalschmodel.setValue("issumscore",rankstdevalschmap.get("issumscore"));
                // judgeevalway is written only when the snapshot holds a value, while the other
                // scheme fields are overwritten even with null.
                if(null!=rankstdevalschmap.get("judgeevalway")) {
                    currevalschmodel.setValue("judgeevalway", rankstdevalschmap.get("judgeevalway"));
                }
                currevalschmodel.setValue("isweighton",rankstdevalschmap.get("isweighton"));

                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    currevalschmodel.setValue("currlevel", rankstdevalschmap.get("currlevel"));
                } else {
                    currevalschmodel.setValue("currgrade", rankstdevalschmap.get("currgrade"));
                }
                getView().sendFormAction(currevalschview);
            }
        }
    }

    /**
     * 根据职位构建职级标准Tab
     * @param args 变更属性参数
     * @param currBaseOn 基于
     */
    private void buildJobLevelGradeTab(PropertyChangedArgs args, String currBaseOn) {
        // Same three guards as the reload (job, ranges, dimensions), but failures return silently
        // without showing any tip.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        // A change to any property other than "job" is applied in place using the job id as a
        // string. A job change, or a call with null args, falls through to a full rebuild with the
        // flag FALSE.
        if (null != args) {
            String proName = args.getProperty().getName();
            if (null != args && !"job".equals(proName)) {
                updateJobLevelGradeInfoByChangeProp(args, jobLevelGradeRanges, realEvalDimS, job.getString("id"));
                return;
            }
        }
        getView().showLoading(new LocaleString());
        rebuildJobLevelGradeDyTab(jobLevelGradeRanges, currBaseOn, Boolean.FALSE);
        getView().hideLoading();
    }

    /**
     * 变更时构建职级标准Tab
     * @param currBaseOn 基于
     */
    private void buildJobLevelGradeTabByChange(String currBaseOn) {
        // The guards match buildJobLevelGradeTab, but there is no in-place path: this always
        // rebuilds, passing TRUE.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        getView().showLoading(new LocaleString());
        // The page cache value "eligilibityChangeType" selects the case; only "delete" clears
        // "eligilibityv" before the rebuild.
        String changeType = getPageCache().get("eligilibityChangeType");
        if(HRStringUtils.equals(changeType, "delete")){
            //删除时清空资格体系
            ControlUtil.setValueNoChangedEvent(getView(),"eligilibityv",null);
        }
        rebuildJobLevelGradeDyTab(jobLevelGradeRanges, currBaseOn, Boolean.TRUE);
        getView().hideLoading();
    }

    /**
     * 根据职位显示隐藏职等/职级信息
     */
    private void showAndHiddenByJob() {
        // The default "select a job" tip is set first. The range and dimension branches below
        // overwrite it, and it stays when there is no job.
        Label emptytipslabel = getControl("emptytipslabel");
        emptytipslabel.setText(ResManager.loadKDString("暂无数据，请选择适用职位。", "RankStandardInfoEdit_48", "tdc-tjga-formplugin", new Object[0]));
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            getView().setVisible(false,"viewjobinfo");
            return;
        }
        // Both the latest and the current range lists are fetched, and the empty state is used
        // only when both are empty, so either one being non-empty shows the tab.
        String currBaseOn = buildCurrBaseOn();
        List<DynamicObject> latestJobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
        List<DynamicObject> currJobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (CollectionUtils.isEmpty(latestJobLevelGradeRanges) && CollectionUtils.isEmpty(currJobLevelGradeRanges)) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
            } else {
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
            }
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            getView().setVisible(false,"viewjobinfo");
            return;
        }
        getView().setVisible(false,"emptytipsflex");
        getView().setVisible(true,"leveldimtab");
        getView().setVisible(true,"viewjobinfo");
        // With ranges but no dimensions, the tab is reset and the tips are shown again, yet
        // "viewjobinfo" stays visible from the step above.
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            Tab rankTab = getView().getControl("ranktab");
            TabAp rankTabAp = new TabAp();
            rankTabAp.setId("ranktab");
            rankTabAp.setKey("ranktab");
            rankTabAp.setName(new LocaleString("ranktab"));
            rankTabAp.setTabStyle(4);
            rankTab.getItems().addAll(((Container)rankTabAp.buildRuntimeControl()).getItems());
            getView().updateControlMetadata("ranktab",rankTabAp.createControl());
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            emptytipslabel.setText(ResManager.loadKDString("请选择评估维度。", "RankStandardInfoEdit_47", "tdc-tjga-formplugin", new Object[0]));
        }
    }
}
