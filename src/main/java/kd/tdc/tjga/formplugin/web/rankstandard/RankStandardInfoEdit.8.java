/*
 * Builds and manages a rank-standard edit form that shows one tab page per job level or job grade,
 * each holding its own child form. rebuildJobLevelGradeTab collects the record's evaluation
 * dimensions, its explanation entry rows and the referenced items for each level or grade. It
 * serializes this data into custom parameters and opens child form tjga_rankstdcapentry inside
 * each tab page. It stores each child page id in the page cache under "rankstdcapentry_" plus the
 * level or grade id. Later handlers read child page ids from the cache under the
 * "rankstdcapentry_", "rankstdbehandlevelentry_" and "rankstdevalsch_" keys, switch those child
 * views between view and edit, and push the change to the client. doValidate, checkUseOrg and
 * saveAfterOpHandle handle operation checks, creating-org ownership and reopening the record after
 * save.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;
import kd.tdc.tjga.common.entity.RealEvalDimParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;

/**
 * Form plugin for tjga rank standard records; all state shared between its methods lives in the
 * data model and the page cache, not in instance fields.
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);

    /**
     * Takes one map per level or grade range, read through the keys jobLevelId/jobGradeId and
     * jobLevelName/jobGradeName. For each range it adds a tab page and opens one child form, then
     * pushes the new tab metadata and activates the first page. currBaseOn decides whether entry
     * rows are matched by level or by grade.
     */
    private void rebuildJobLevelGradeTab(List<Map<String, Object>> jobLevelGradeRanges, String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // With no real evaluation dimensions, no tab is built and the "initTabPageFinished" cache
        // flag is never set.
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        DynamicObject job = dataEntity.getDynamicObject("job");
        Long createOrgId = dataEntity.getLong("createorg.id");
        final boolean isweighton = dataEntity.getBoolean("isweighton");
        // The real dimensions are sorted in place on the data entity by the number of the
        // referenced dimension, so the id list, map and collection sent to every child follow the
        // same order.
        realEvalDimS.sort(Comparator
                .comparing(dynamicObject -> ((DynamicObject) dynamicObject).getDynamicObject("fbasedataid").getString("number")));

        // 获取评价标准分录-正式解释分录的数据
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        // Maps a level or grade id to its explanation entry row; if two rows share an id, the
        // later row overwrites the earlier one.
        Map<Long /* 职级/职等id */, DynamicObject> rankstdrentrymap = new HashMap<>(rankstdrentry.size());
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject rankstdrentryrow = rankstdrentry.get(i);
            // The LEVEL code reads the joblevelv reference; any other base reads jobgradev, so
            // currBaseOn must match how the rows were filled.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                DynamicObject joblevelv = rankstdrentryrow.getDynamicObject("joblevelv");
                long levelid = joblevelv.getLong("id");
                if (null != rankstdrentryrow) {
                    rankstdrentrymap.put(levelid, rankstdrentryrow);
                }
            } else {
                DynamicObject jobgradev = rankstdrentryrow.getDynamicObject("jobgradev");
                long gradeid = jobgradev.getLong("id");
                if (null != rankstdrentryrow) {
                    rankstdrentrymap.put(gradeid, rankstdrentryrow);
                }
            }
        }

        // 返回的子页面中需要使用的评估维度相关数据
        List<Long> realEvalDimIds = new ArrayList<>(realEvalDimS.size());
        // Holds the id, name and type of each real dimension, keyed by dimension id; the id list
        // beside it keeps the sorted order.
        Map<Long, RealEvalDimParamInfo> realEvalDimParamInfoMap = new HashMap<>(realEvalDimS.size());
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject selectRow = (DynamicObject) realEvalDimS.get(i);
            DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
            realEvalDimIds.add(realEvalDim.getLong("id"));
            RealEvalDimParamInfo realEvalDimParamInfo = new RealEvalDimParamInfo();
            realEvalDimParamInfo.setId(realEvalDim.getLong("id"));
            realEvalDimParamInfo.setName(realEvalDim.getString("name"));
            realEvalDimParamInfo.setType(realEvalDim.getString("type"));
            realEvalDimParamInfoMap.put(realEvalDim.getLong("id"), realEvalDimParamInfo);
        }

        // Same extraction for all dimensions; this collection is not sorted, so its order is
        // whatever the model holds.
        List<Long> allEvalDimIds = new ArrayList<>(allEvalDimS.size());
        Map<Long, RealEvalDimParamInfo> allEvalDimParamInfoMap = new HashMap<>(allEvalDimS.size());
        for (int i = 0; i < allEvalDimS.size(); i++) {
            DynamicObject selectRow = (DynamicObject) allEvalDimS.get(i);
            DynamicObject evalDim = (DynamicObject) selectRow.get("fbasedataid");
            allEvalDimIds.add(evalDim.getLong("id"));
            RealEvalDimParamInfo realEvalDimParamInfo = new RealEvalDimParamInfo();
            realEvalDimParamInfo.setId(evalDim.getLong("id"));
            realEvalDimParamInfo.setName(evalDim.getString("name"));
            realEvalDimParamInfo.setType(evalDim.getString("type"));
            allEvalDimParamInfoMap.put(evalDim.getLong("id"), realEvalDimParamInfo);
        }

        // 当前职级或职等被引用的标准能力项
        // key为职级/职等id，value为该职级/职等对应的所有标准能力DynamicObject集合
        Map<Long, List<DynamicObject>> levelGradeRefItemMap = this.buildLevelGradeRefItemMap(currBaseOn);

        IFormView view = this.getView();
        Tab rankTab = view.getControl("ranktab");
        // A fresh tab metadata object with key "ranktab" collects the pages built below, so the
        // runtime tab and the client metadata can both be updated from it after the loop.
        TabAp rankTabAp = new TabAp();
        rankTabAp.setId("ranktab");
        rankTabAp.setKey("ranktab");
        rankTabAp.setName(new LocaleString("ranktab"));
        rankTabAp.setTabStyle(4);
        String firstTabPageKey = "";
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            Map<String, Object> jobLevelGrade = jobLevelGradeRanges.get(i);
            // 职级标准使用
            Object pkValue = null == jobLevelGrade.get("jobLevelId") ? jobLevelGrade.get("jobGradeId") : jobLevelGrade.get("jobLevelId");
            // This string is the tab page key, the child's target container and the cache-key
            // suffix; if both ids are null it becomes "null".
            String jobLevelGradeId = String.valueOf(pkValue);
            String jobGradeName = (String) (null == jobLevelGrade.get("jobLevelName") ? jobLevelGrade.get("jobGradeName") : jobLevelGrade.get("jobLevelName"));
            TabPageAp rankTabPageAp = new TabPageAp();
            rankTabPageAp.setId(jobLevelGradeId);
            rankTabPageAp.setKey(jobLevelGradeId);
            rankTabPageAp.setName(new LocaleString(jobGradeName));
            rankTabAp.getItems().add(rankTabPageAp);
            // Remembers the first range's id so that page can be activated once all pages exist.
            if (StringUtils.isEmpty(firstTabPageKey)) {
                firstTabPageKey = jobLevelGradeId;
            }

            // 每个职级打开自已的能力分录页面
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("formId", "tjga_rankstdcapentry");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
            IPageCache pageCache = this.getPageCache();
            // The child page id is cached before the form is shown; openMulCapacityItemF7 and the
            // status handlers use this key to find the child view again.
            pageCache.put("rankstdcapentry_" + jobLevelGradeId, showParameter.getPageId());

            showParameter.setCustomParam("isweighton", isweighton);
            showParameter.setCustomParam("jobid", job.getString("id"));
            showParameter.setCustomParam("createOrgId", createOrgId);

            Long rankStdId = dataEntity.getLong("id");
            // The rank standard id is passed only when the record already has a non-zero id, so a
            // new unsaved record sends no rankStdId.
            if (null != rankStdId && 0L != rankStdId) {
                showParameter.setCustomParam("rankStdId", dataEntity.getString("id"));
            }

            // Lists, maps and collections are sent as Base64 strings, because custom parameters
            // carry them to the separately opened child page.
            showParameter.setCustomParam("realEvalDimIds", SerializationUtils.serializeToBase64(realEvalDimIds));
            showParameter.setCustomParam("allEvalDimIds", SerializationUtils.serializeToBase64(allEvalDimIds));
            showParameter.setCustomParam("realEvalDimS", SerializationUtils.serializeToBase64(realEvalDimS));
            showParameter.setCustomParam("allEvalDimS", SerializationUtils.serializeToBase64(allEvalDimS));
            showParameter.setCustomParam("realEvalDimParamInfoMap",
                    SerializationUtils.serializeToBase64(realEvalDimParamInfoMap));
            showParameter.setCustomParam("allEvalDimParamInfoMap",
                    SerializationUtils.serializeToBase64(allEvalDimParamInfoMap));

            // The lookup uses the raw pkValue taken from the range map; when no referenced items
            // are found, currRankStdAblList is simply not set.
            List<DynamicObject> currRankStdAblList = levelGradeRefItemMap.get(pkValue);
            if (!CollectionUtils.isEmpty(currRankStdAblList)) {
                showParameter.setCustomParam("currRankStdAblList",
                        SerializationUtils.serializeToBase64(currRankStdAblList));
            }
            showParameter.setCustomParam("jobLevelGradeId", jobLevelGradeId);
            showParameter.setCustomParam("currbasedon", currBaseOn);

            // 以下自定义参数为：评价标准分录-正式解释分录部分信息
            DynamicObject rankstdrentryrow = rankstdrentrymap.get(pkValue);
            if (null != rankstdrentryrow) {
                String issumscore = rankstdrentryrow.getString("issumscore");
                String judgeevalway = rankstdrentryrow.getString("judgeevalway");

                DynamicObject reviewformv = rankstdrentryrow.getDynamicObject("reviewformv");
                if (null != reviewformv) {
                    showParameter.setCustomParam("reviewformvid", reviewformv.getString("id"));
                }

                showParameter.setCustomParam("issumscore", issumscore);
                showParameter.setCustomParam("judgeevalway", judgeevalway);
            }

            // Showing in-container with the tab page key as target renders each child inside its
            // own tab page rather than in a new window.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(jobLevelGradeId);
            DynamicObject eligilibityv = dataEntity.getDynamicObject("eligilibityv");
            if (null != eligilibityv) {
                showParameter.setCustomParam("eligilibityvid", eligilibityv.getString("id"));
            }

            // Whether the number field is editable decides the child's status: editable opens the
            // child in EDIT, otherwise in VIEW, so children follow the parent's editability.
            TextEdit number = this.getControl("number");
            boolean fieldEditStatus = number.checkEditFieldStatus();
            LOGGER.info("tjga_rankstdcapentry showParameter.setStatus : {}", fieldEditStatus);
            if (fieldEditStatus) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            view.showForm(showParameter);
        }
        // Adds the built pages to the runtime tab and sends the new metadata to the client;
        // activeTab needs the page from firstTabPageKey to exist, so it runs after these calls.
        rankTab.getItems().addAll(((Container) rankTabAp.buildRuntimeControl()).getItems());
        this.getView().updateControlMetadata("ranktab", rankTabAp.createControl());
        rankTab.activeTab(firstTabPageKey);
        // Marks in the page cache that the level or grade tabs have been built.
        this.getPageCache().put("initTabPageFinished", "yes");
    }

    /**
     * Forwards the "openmulcapacityitemf7" operation to the child form of the active tab. The
     * child is found through the "rankstdcapentry_" cache key written when the tabs were built, so
     * the tabs must exist first. sendFormAction pushes the child's changes to the client.
     */
    private void openMulCapacityItemF7() {
        Tab ranktab = this.getControl("ranktab");
        // 当前职级
        String currGradeId = ranktab.getCurrentTab();
        IPageCache pageCache = this.getPageCache();
        String pageId = pageCache.get("rankstdcapentry_" + currGradeId);
        IFormView currGradeView = this.getView().getView(pageId);
        currGradeView.invokeOperation("openmulcapacityitemf7");
        // 重新渲染
        this.getView().sendFormAction(currGradeView);
    }

    /**
     * 按照操作结果刷新职级/职等分录
     *
     * @param operateKey  操作标识
     * @param currBaseOn  基于维度
     */
    private void refreshJobLevelGradeTabPageStatus(String operateKey, String currBaseOn) {
        // Returns early when no job is chosen or no ranges are found, leaving the child views
        // unchanged.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        // Each range's id must match the key used when the tab pages were built, or the cache
        // lookups below find no page id.
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        // 从页面缓存取出职级或职等下，所有子页标识
        IPageCache pageCache = this.getPageCache();

        DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");

        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String jobLevelGradeId = joblevelgrade.getString("id");
            if (null == jobLevelGradeId) {
                continue;
            }
            //职级或职等评估标准能力项适配分录
            String capentryCacheKey = "rankstdcapentry_" + jobLevelGradeId;
            String capentrypageId = pageCache.get(capentryCacheKey);
            IFormView capEntryView = this.getView().getView(capentrypageId);

            // submit switches the child to VIEW, unsubmit or unaudit switches it back to EDIT, and
            // any other operation key only re-renders it.
            if ("submit".equals(operateKey)) {
                capEntryView.setStatus(OperationStatus.VIEW);
            } else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                capEntryView.setStatus(OperationStatus.EDIT);
            }
            // 重新渲染
            this.getView().sendFormAction(capEntryView);

            // 职级或职等评估标准功分列规则分录
            for (int j = 0; j < realevaldim.size(); j++) {
                DynamicObject dynamicObject = realevaldim.get(j);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                // The level or grade id and the dimension id are joined with no separator, e.g.
                // level 12 and dimension 345 give "rankstdbehandlevelentry_12345".
                String behandlevelentryCacheKey = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
                String behandlevelentrypageId = pageCache.get(behandlevelentryCacheKey);
                IFormView behandlevelentryview = this.getView().getView(behandlevelentrypageId);

                if ("submit".equals(operateKey)) {
                    behandlevelentryview.setStatus(OperationStatus.VIEW);
                    // Besides the form status, the entryentity grid is disabled on submit and
                    // enabled again on unsubmit or unaudit.
                    behandlevelentryview.setEnable(Boolean.FALSE, "entryentity");
                } else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                    behandlevelentryview.setStatus(OperationStatus.EDIT);
                    behandlevelentryview.setEnable(Boolean.TRUE, "entryentity");
                }
                // 重新渲染
                this.getView().sendFormAction(behandlevelentryview);
            }

            // 职级或职等评估标准信息分录
            String evalschCacheKey = "rankstdevalsch_" + jobLevelGradeId;
            String evalschpageId = pageCache.get(evalschCacheKey);
            IFormView evalschview = this.getView().getView(evalschpageId);

            if ("submit".equals(operateKey)) {
                evalschview.setStatus(OperationStatus.VIEW);
            } else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                evalschview.setStatus(OperationStatus.EDIT);
            }
            // 重新渲染
            this.getView().sendFormAction(evalschview);
        }
    }

    /**
     * 职级或职等操作结果处理
     */
    private void confirmChangeAfterOpHandle(String currBaseOn) {
        // After a confirmed change, every per-dimension child and every evaluation-scheme child is
        // forced to VIEW regardless of operation key.
        setVisibleOnlyRead();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.getDynamicObject("job");
        // Uses the latest ranges rather than the current ones, so only pages for the latest ranges
        // are locked.
        List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // With no real dimensions nothing is locked, including the evaluation-scheme pages.
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            //评估标准的评估维度
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = (DynamicObject) realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgrouid = realEvalDim.getLong("id");

                // Uses the same key format as refreshJobLevelGradeTabPageStatus: prefix, then
                // level or grade id, then dimension id.
                String pageid = this.getPageCache()
                        .get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
                IFormView capacityEntryView = this.getView().getView(pageid);
                capacityEntryView.setStatus(OperationStatus.VIEW);
                capacityEntryView.setEnable(Boolean.FALSE, "entryentity");
                // 重新渲染
                this.getView().sendFormAction(capacityEntryView);
            }
            //评估标准的评估信息
            String currevalschCacheKey = "rankstdevalsch_" + joblevelgradeid;
            String currevalschpageId = this.getPageCache().get(currevalschCacheKey);
            IFormView currevalschview = this.getView().getView(currevalschpageId);
            currevalschview.setStatus(OperationStatus.VIEW);
            // 重新渲染
            this.getView().sendFormAction(currevalschview);
        }
    }

    /**
     * 保存操作结果处理
     *
     * @param currBaseOn 基于维度
     */
    private void saveAfterOpHandle(String currBaseOn) {
        // 从父页面中找到列表视图
        IFormView parentView = this.getView().getParentView();
        // When audit is configured for this form id, the record is not reopened here.
        String formId = getView().getFormShowParameter().getFormId();
        if (HRBaseDataConfigUtil.getAudit(formId)) {
            return;
        }
        if (null != parentView) {
            Object pkId = this.getModel().getDataEntity(true).getPkValue();
            // The page id joins the parent page id, form id and primary key, e.g. parent "p1" and
            // pk 100 give "p1_tjga_rankstandardinfo_100", so each saved record reopens under its
            // own page id.
            String pageId = parentView.getPageId() + "_" + "tjga_rankstandardinfo"
                    + "_" + pkId;
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("tjga_rankstandardinfo");
            showParameter.setPkId(pkId);
            showParameter.setPageId(pageId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Flags the reopened form as shown right after a save.
            showParameter.setCustomParam("afterSave", "1");
            parentView.showForm(showParameter);
            this.getView().sendFormAction(parentView);
            // The edit page closes after the view page has been opened and pushed to the parent.
            this.getView().close();
        }
    }

    /**
     * Returns true when there is no creating org or no use org to compare with. Otherwise it
     * returns true only when the creating org's key string equals the use org id, and shows a tip
     * on mismatch. For example, createorg 100 and useorgId "200" give false.
     */
    private boolean checkUseOrg() {
        String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam("useorgId");
        DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
        // The use org passed in the form's custom parameters takes precedence; the model's useorg
        // field is used only when that parameter is absent.
        if (null == useOrgID && null != this.getModel().getValue("useorg")) {
            useOrgID = this.getModel().getDataEntity().getDynamicObject("useorg").getPkValue().toString();
        }
        if (null == createorg || HRStringUtils.isEmpty(useOrgID)) {
            // 如果为null,说明创建组织被清空了
            return true;
        } else {
            String createorgId = String.valueOf(createorg.getPkValue());
            if (!createorgId.equals(useOrgID)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("不能变更非本组织创建的数据。",
                                "RankStandardInfoEdit_22", "tdc-tjga-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean doValidate(String opKey, String currBaseOn) {
        // Only save, confirmchange, confirmchangenoaudit, change and submit are checked; every
        // other operation passes.
        if (!HRStringUtils.equals("save", opKey) && !HRStringUtils.equals("confirmchange", opKey)
                && !HRStringUtils.equals("confirmchangenoaudit", opKey) && !HRStringUtils.equals("change", opKey)
                && !HRStringUtils.equals("submit", opKey)) {
            return true;
        }
        if (HRStringUtils.equals("save", opKey)) {
            DynamicObjectCollection entityData = this.getModel().getEntryEntity("rankstdablentry");
            DynamicObjectCollection rankstdrentry = this.getModel().getEntryEntity("rankstdrentry");
            // On save, if either the ability entry or the explanation entry is empty, the entries
            // are rebuilt from the tabs before the checks run.
            if (CollectionUtils.isEmpty(entityData) || CollectionUtils.isEmpty(rankstdrentry)) {
                //刷新职级评估标准分录
                buildRankStdEntryByGradeTab(currBaseOn);
            }
        }
        boolean validResult = true;
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);

        // 校验必填项是否都有值
        String checkMandatoryMsg = validateFieldMandatory(opKey);
        if (checkMandatoryMsg != null) {
            this.getView().showTipNotification(checkMandatoryMsg);
            validResult = false;
        } else if (IRankStandardApplicationService.getInstance().checkIfDuplicateByNumber(rankStandardInfo)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString(
                            "“编码”、“创建组织” 的组合值与其他职级标准重复，请至少修改一项。", "RankStandardInfoEdit_8",
                            "tdc-tjga-formplugin", new Object[0]));
            validResult = false;
        } else if (IRankStandardApplicationService.getInstance().checkIfDuplicateByJob(rankStandardInfo)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("所选职位已经存在对应的职级标准。", "RankStandardInfoEdit_5",
                            "tdc-tjga-formplugin", new Object[0]));
            validResult = false;
        } else if (!validateJobLevelGradeScmAndEligibility(currBaseOn)) {
            validResult = false;
        } else if (this.getJobLevelGradeIndexMapFromCache().size() == 0) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39",
                                "tdc-tjga-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25",
                                "tdc-tjga-formplugin", new Object[0]));
            }
            validResult = false;
        }
        return validResult;
    }
}
