/*
 * Backs the rank standard edit form. It keeps the evaluation-dimension fields in line with the
 * selected capacity items, and it refreshes entries and fields after pop-up callbacks for job
 * level/grade, capacity and eligibility. It also routes property changes to handlers and builds
 * one dynamic tab per job level or grade. Each tab hosts an embedded tjga_rankstdcapentry form,
 * fed through serialized custom parameters. The methods share the model, the view and several
 * page-cache keys: capacityItemIdMap, jobrefdimrefitem, originjobid, rankstdcapentry_<id> and
 * initTabPageFinished. Most steps depend on currBaseOn, which picks whether joblevel or jobgrade
 * fields are used.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tjga.business.application.service.CapacityService;
import kd.tdc.tjga.business.domain.baseconfig.service.IEligibilityDomainService;
import kd.tdc.tjga.common.entity.RealEvalDimParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * Edit-form plugin built on HRDataBaseEdit. Its private helpers read and write the bill through
 * getModel() and refresh controls through getView().
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);

    /**
     * 注销不可用的评价维度
     * 1.编辑页面“实际评价维度”中录入的评价维度必须在能力项下的一级评价维度中，否则清空“实际评价维度”中录入的值；
     * 2.编辑页面“评价维度”重置为能力项下的一级评价维度；
     *
     * @param dataChange
     * 当前数据变更标识。true表示当前使用setValue设值，false:表示当前使用setValueNoChangedEvent设值
     */
    private void cancelEvalDim(Boolean dataChange) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // With no actual evaluation dimensions the method returns at once, so allevaldim and the
        // evaldim combo items are not refreshed either.
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }

        // 当前选中的所有能力项
        List<Long> allCapacityItemIds = getAllCapacityItemIds();
        // 能力项下的一级评价维度
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);

        // 分录1：评价维度
        getModel().setValue("allevaldim", allFirstDimIds.toArray());
        // allevaldim has just been set to the first-level dimension ids of the selected capacity
        // items. It is read back from the entity and sorted by dimension number, so both the grid
        // and the combo items built below follow number order.
        DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
        allevaldims.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
        getView().updateView("allevaldim");

        // 系统参数：可选评价维度
        MulComboEdit mulEdit = (MulComboEdit)this.getView().getControl("evaldim");
        // The evaldim combo choices are rebuilt from the sorted allevaldim rows, with the primary
        // key as a string for the value and the dimension name as the caption. Only first-level
        // dimensions of the current capacity items can be chosen.
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>(realEvalDimS.size());
        for (int i = 0; i < allevaldims.size(); i++) {
            DynamicObject dyn = allevaldims.get(i);
            DynamicObject dim = dyn.getDynamicObject("fbasedataid");
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(dim.getPkValue()));
            item.setCaption(new LocaleString(dim.getString("name")));
            comboItems.add(item);
        }
        mulEdit.setComboItems(comboItems);

        // 分录2：实际评价维度
        StringBuilder evaldimvalue = new StringBuilder();
        // 如果在实际评价维度中找到了不在评价维度范围中的维度
        boolean isChangeEvalDim = false;
        List<Long> latestEvalDimIds = new ArrayList<>(realEvalDimS.size());

        // Splits the actual dimensions into kept and dropped. Ids found in allFirstDimIds go into
        // latestEvalDimIds in their current order; any other id sets the flag. Example: allowed
        // {10, 20} and actual {10, 30} gives latestEvalDimIds [10] and isChangeEvalDim true.
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject dyn = (DynamicObject) realEvalDimS.get(i);
            DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
            Long realEvalDimId = realEvalDim.getLong("id");
            if (!allFirstDimIds.contains(realEvalDimId)) {
                isChangeEvalDim = true;
            } else {
                latestEvalDimIds.add(realEvalDimId);
            }
        }

        // 如果在实际评价维度中找到了不在评价维度范围中的维度
        if (isChangeEvalDim) {
            // 1、当前录入的所有实际评价维度都不在评价维度的范围中，那么实际评价维度应当被置空
            if (CollectionUtils.isEmpty(latestEvalDimIds)) {
                // 系统参数处理
                if (dataChange) {
                    // All actual dimensions were outside the allowed set, so both fields are
                    // cleared. setValue fires property-changed handling, while
                    // ControlUtil.setValueNoChangedEvent is used when dataChange is false.
                    // evaldimvalue stays empty here, so the re-entry block below is skipped.
                    getModel().setValue("evaldim", null);
                    getModel().setValue("realevaldim", null);
                } else {
                    ControlUtil.setValueNoChangedEvent(getView(), "evaldim",null);
                    ControlUtil.setValueNoChangedEvent(getView(), "realevaldim", null);
                }
            } else {
                // 2、有合法的实际评价维度，经处理后，重新录入合法的实际评价维度id字符串和实际评价维度id集合
                for (int i = 0; i < latestEvalDimIds.size(); i++) {
                    // Builds a comma-wrapped id string: the first id gets a leading and a trailing
                    // comma, and later ids only a trailing one. Example: kept ids [10, 20] give
                    // ",10,20,".
                    Long realEvalDimId = latestEvalDimIds.get(i);
                    if (StringUtils.isEmpty(evaldimvalue.toString())) {
                        evaldimvalue.append(",").append(realEvalDimId).append(",");
                    } else {
                        evaldimvalue.append(realEvalDimId).append(",");
                    }
                }
            }
        }

        // 重新录入合法的系统参数和实际评价维度
        if (!StringUtils.isEmpty(evaldimvalue)) {
            // Reached only when some, but not all, actual dimensions were dropped. If none were
            // dropped, evaldimvalue is empty and evaldim and realevaldim keep their current
            // values.
            if (dataChange) {
                getModel().setValue("evaldim", evaldimvalue.toString());
            } else {
                ControlUtil.setValueNoChangedEvent(getView(), "evaldim", evaldimvalue.toString());
            }

            MulComboEdit mulComboEdit = (MulComboEdit)this.getControl("evaldim");
            // Once evaldim holds a value again, the combo is marked as required before the view is
            // refreshed.
            mulComboEdit.setMustInput(true);
            getView().updateView("evaldim");
            if (dataChange) {
                // realevaldim is rewritten with only the kept ids, again choosing the event-firing
                // or silent setter by dataChange.
                getModel().setValue("realevaldim", latestEvalDimIds.toArray());
            } else {
                ControlUtil.setValueNoChangedEvent(getView(), "realevaldim", latestEvalDimIds.toArray());
            }

            // The rewritten collection is re-sorted by dimension number so the displayed order
            // matches allevaldim.
            realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
            getView().updateView("realevaldim");
        }
    }

    /**
     * 设置字段变更不触发数据变更提示
     */
    private void setPropertyNotShowChangeNotify() {
        // A new service instance is created on each call. It marks the listed properties so that
        // changing them does not count as a data change for the form.
        FormCommonService FORM_COMMON_SERVICE = new FormCommonService();
        // Field keys whose edits should not count as unsaved changes, covering the dimension,
        // capacity and job level/grade fields and the detail-entry fields.
        List<String> propertyNameList = Lists.newArrayList("realevaldim","allevaldim", "mulcapacityitem", "jobscm", "jobseqfclasstxt",
                "jobgradescmv", "levelgraderangetxt", "jobseq", "jobfamily", "jobclass", "basedon", "joblevelscmv", "jobgrade",
                "joblevel", "capitemv", "type", "caprankv", "weight", "rootgroup", "groupinheritpath", "jobgradev",
                "joblevelv", "reviewformv", "issumscore", "employeeevalway", "judgeevalway");

        // Also adds the numbered keys entryjobgrade0 through entryjobgrade19.
        for (int i = 0; i < 20; i++) {
            propertyNameList.add("entryjobgrade" + i);
        }

        FORM_COMMON_SERVICE.setPropertyNotDataChanged(getModel(), propertyNameList.toArray(new String[0]));
    }

    /**
     * 弹窗回调
     */
    private void callBackByJobLevelGrade(String actionId, String currBaseOn) {
        // Only these five action ids clear eligilibityv. Any other action id still runs every step
        // below: tab reload, entry deletion, field clearing and job-based re-fill.
        if ("levelGradeDimCapacityCallBack".equals(actionId)
                || "joblevelgradescm".equals(actionId)
                || "joblevelgraderange".equals(actionId)
                || "levelGradeDimCallBack".equals(actionId)
                || "levelGradeCapacityCallBack".equals(actionId)) {
            // 清空任职资格
            getModel().setValue("eligilibityv", null);
        }
        // 重新加载职级/职等页签的数据
        reloadJobLevelGradeTabData(currBaseOn);

        // 删除可用性设置分录、详情设置分录
        getModel().deleteEntryData("rankstdablentry");
        // Both the availability entry and the detail entry are emptied, and each grid is refreshed
        // right after its delete so the client drops the old rows.
        getView().updateView("rankstdablentry");
        getModel().deleteEntryData("rankstdrentry");
        getView().updateView("rankstdrentry");

        //清空引用的用于职级、职等标准评价设置的职族职类职级职等
        getModel().setValue("jobgradescmv", null);
        // The level/grade scheme references and the range text are cleared before setValueWithJob
        // runs, so values derived from the job are written onto a cleared state.
        getModel().setValue("joblevelscmv", null);
        // 清空引用的用于职级、职等上级单位说明引用的职级/职等范围
        getModel().setValue("levelgraderangetxt", null);

        // 根据职位重新设值
        setValueWithJob(currBaseOn);
    }

    /**
     * 处理评价内容能力项变更后的展示的数据
     *
     * @param currBaseOn
     *            当前基于职级/职等
     */
    private void callBackByCapacity(String currBaseOn) {
        // 获取当前职级标准编辑页面数据实体
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Two Base64 strings from the page cache are deserialized here. capacityItemIdMap maps a
        // capacity item boid to its latest snapshot id. jobrefdimrefitem maps a level/grade id to
        // a rootgroup id and then to a list of capacity item vids.
        IPageCache pageCache = getPageCache();

        // 获取能力项boid与最新能力项快照id的映射关系
        Map<Long, Long> capacityItemIdMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64((String) pageCache.get("capacityItemIdMap"));
        Map<Long, Map<Long,List<Long>>> jobrefdimrefitem = (Map<Long, Map<Long,List<Long>>>) SerializationUtils.deSerializeFromBase64((String) pageCache.get("jobrefdimrefitem"));

        // With no jobrefdimrefitem data, neither the availability entry nor the tabs are touched.
        if (CollectionUtils.isEmpty(jobrefdimrefitem)) {
            return;
        }

        // 获取可用性设置分录
        DynamicObjectCollection rankstdablentry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        // For each availability row, the joblevel field is read when currBaseOn equals the LEVEL
        // code and jobgrade otherwise. A row is updated only when its level/grade id is a key, its
        // rootgroup id is a key under it, and its capacity item vid is in the listed ids.
        for (int i = 0; i < rankstdablentry.size(); i++) {
            DynamicObject row = (DynamicObject) rankstdablentry.get(i);
            DynamicObject joblevelgrade;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = row.getDynamicObject("joblevel");
            } else {
                joblevelgrade = row.getDynamicObject("jobgrade");
            }
            if (null != joblevelgrade) {
              Long joblevelgradeid = joblevelgrade.getLong("id");
                if (jobrefdimrefitem.containsKey(joblevelgradeid)) {
                    Map<Long,List<Long>> dimrefitem = jobrefdimrefitem.get(joblevelgradeid);
                    if (null != dimrefitem) {
                        DynamicObject rootgroup = row.getDynamicObject("rootgroup");
                        Long rootgroupid = rootgroup.getLong("id");
                        if (dimrefitem.containsKey(rootgroupid)) {
                            // 能力项
                            DynamicObject capitemv = row.getDynamicObject("capitemv");
                            // 获取当前页面能力项快照的vid
                            long capItemVidPage = capitemv.getBoolean("iscurrentversion") ? capitemv.getLong("sourcevid") : capitemv.getLong("id");
                            List<Long> itemids = dimrefitem.get(rootgroupid);
                            // The page vid is sourcevid when the snapshot is the current version,
                            // otherwise its own id, so both kinds of snapshot compare against the
                            // listed vids.
                            if (itemids.contains(capItemVidPage)) {
                                Long capitemboid = capitemv.getLong("boid");
                                // The latest snapshot id is looked up by boid and written into row
                                // i, which moves the row onto the newest capacity item snapshot.
                                Long latestitemid = capacityItemIdMap.get(capitemboid);
                                // 更新能力项字段
                                getModel().setValue("capitemv", latestitemid, i);

                                // 判断能力项类型，类型为1时考核要求设置为空
                                String type = capitemv.getString("type");
                                // type is read from the capitemv object obtained before the
                                // update. For type "1" the row's caprankv requirement is cleared.
                                if ("1".equals(type)) {
                                    getModel().setValue("caprankv", null, i);
                                }
                            }
                        }
                    }
                }

            }
        }
        // The grid is refreshed once after all rows are updated, and then the job family/class and
        // level/grade tabs are rebuilt for currBaseOn.
        getView().updateView("rankstdablentry");

        // 加载职族职类、职级/职等页签数据
        buildJobLevelGradeTab(null, currBaseOn);
    }

    /**
     * 处理任职资格变更后的页面数据
     */
    private void callBackByEligilibity() {
        // 当前职级标准编辑界面数据实体
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        // 当前页面任职资格快照对象
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        // Nothing is done when the page has no eligibility snapshot.
        if (TjgaObjectUtils.isEmpty(eligibilityPage)) {
            return;
        }

        // Same vid rule as for capacity items, but iscurrentversion is compared here as the string
        // "1".
        long sourcevidPage = HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "1") ? eligibilityPage.getLong("sourcevid") : eligibilityPage.getLong("id");
        // 查询最新的的任职资格快照
        String properties = "sourcevid,jobgradescmhr,eligibilityentry,eligibilityentry.jobgradevid";
        // Loads the newest eligibility snapshot for the same boid, fetching only the listed
        // properties.
        DynamicObject eligibilityLast = IEligibilityDomainService.getInstance().queryEligibilityByBoId(properties, eligibilityPage.getLong("boid"));

        Long eligibilityLastId = eligibilityLast.getLong("sourcevid");

        // eligilibityv is replaced only when the latest sourcevid differs from the page vid. When
        // they are equal, the field and view stay untouched.
        if (sourcevidPage != eligibilityLastId.longValue()) {
            getModel().setValue("eligilibityv", eligibilityLastId);
            getView().updateView("eligilibityv");
        }
    }

    /**
     * 根据单据的属性变更信息，进行处理前端页面的值
     *
     * @param args
     *            属性变更信息
     * @param jobLevelGradeRanges
     *            用于职级、职等标准评价设置职族职类的权重占比列表
     * @param realEvalDimS
     *            实际评价维度
     * @param currjobid
     * 当前职位标准中选中的职位id
     */

    private void updateJobLevelGradeInfoByChangeProp(PropertyChangedArgs args, List<DynamicObject> jobLevelGradeRanges,
                                                     DynamicObjectCollection realEvalDimS, String currjobid) {
        // Dispatches on the changed property name. isweighton, eligilibityv and realevaldim each
        // end processing, and any other name does nothing.
        String proName = args.getProperty().getName();
        // 是否权重 职级/职等重新加载
        if ("isweighton".equals(proName)) {
            // 显示和隐藏权重列
            showAndHiddenWeightCol(jobLevelGradeRanges, realEvalDimS);
            // 显示和隐藏百分占比输入框
            showAndHiddenWeightPercent(jobLevelGradeRanges, realEvalDimS);
            return;
        }
        // 任职资格 重新加载职级/职等
        if ("eligilibityv".equals(proName)) {
            // An eligibility change reloads the level/grade data through changeEligilibityvInfo.
            changeEligilibityvInfo(jobLevelGradeRanges);
            return;
        }

        // 实际评价维度 重新加载职级/职等
        if ("realevaldim".equals(proName)) {
            // originjobid is the job id cached before the job standard changed. When the current
            // job differs from it, the realevaldim change is ignored. nullSafeEquals treats two
            // nulls as equal, so the change is still handled then.
            IPageCache pageCache = getPageCache();
            // 获取职位标准发生变化前选中的职位id
            String originjobid = pageCache.get("originjobid");
            // 当前页面选中的职位发生变更时不处理
            if (!ObjectUtils.nullSafeEquals(currjobid, originjobid)) {
                return;
            } else {
                changeRealEvalDim(args, jobLevelGradeRanges);
            }
        }
    }

    /**
     * 重新构建职级职等动态页签的数据
     *
     * @param jobLevelGradeRanges
     *            用于职级、职等标准评价设置职族职类的权重占比列表
     * @param currBaseOn
     *            当前选中职级/职等
     * @param changeFlag
     *            标记职级职等发生变化
     */
    private void rebuildJobLevelGradeDyTab(List<DynamicObject> jobLevelGradeRanges, String currBaseOn, boolean changeFlag) {

        // 获取职级标准编辑界面数据实体
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 获取实际评价维度
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");

        // 实际评价维度为空，直接返回
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            // With no actual dimensions, no tab pages or embedded forms are built and
            // initTabPageFinished is not written.
            return;
        }

        // 能力标准编辑界面评价维度分录
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        // 获取当前职位
        DynamicObject job = dataEntity.getDynamicObject("job");
        // 创建组织
        Long createOrgId = dataEntity.getLong("createorg.id");
        // 是否权重
        boolean isweighton = dataEntity.getBoolean("isweighton");
        // 按照评价维度编码排序
        realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));

        // 1.获取详情设置分录，遍历生成map
        // 如果当前动作为新增，那么页面中的详情设置分录为空，
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        // Indexes the detail rows by their joblevelv or jobgradev id, chosen by currBaseOn. A
        // later row with the same id replaces an earlier one. On a new bill the entry is empty and
        // so is the map.
        Map<Long, DynamicObject> rankstdrentrymap = new HashMap<>(rankstdrentry.size());
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject rankstdrentryrow = rankstdrentry.get(i);
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                DynamicObject joblevelv = rankstdrentryrow.getDynamicObject("joblevelv");
                long levelid = joblevelv.getLong("id");
                if ( null != rankstdrentryrow) {
                    rankstdrentrymap.put(levelid, rankstdrentryrow);
                }
            } else {
                DynamicObject jobgradev = rankstdrentryrow.getDynamicObject("jobgradev");
                long gradeid = jobgradev.getLong("id");
                if ( null != rankstdrentryrow) {
                    rankstdrentrymap.put(gradeid, rankstdrentryrow);
                }
            }
        }




        // Collects the actual dimension ids in the number order set above, plus an
        // id-to-RealEvalDimParamInfo map carrying each dimension's id, name and type.
        List<Long> realEvalDimIds = new ArrayList<>(realEvalDimS.size());
        // 实际评价维度id与RealEvalDimParamInfo的映射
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


        // 评价维度id集合
        List<Long> allEvalDimIds = new ArrayList<>(allEvalDimS.size());
        // Builds the same id list and map for allevaldim, in the entity's current row order.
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



        //职族职级-可用性能力项分录
        Map<Long, List<DynamicObject>> levelGradeRefItemMap = buildLevelGradeRefItemMap(currBaseOn);
        // The tab container metadata is built in memory with key ranktab and tab style 4, and it
        // is filled with one tab page per range below.
        IFormView view = getView();
        // 职级/职等页签
        Tab rankTab = view.getControl("ranktab");
        // 构建tab元数据
        TabAp rankTabAp = new TabAp();
        rankTabAp.setId("ranktab");
        rankTabAp.setKey("ranktab");
        rankTabAp.setName(new LocaleString("ranktab"));
        rankTabAp.setTabStyle(4);
        // 默认显示的tabpage的key
        String firstTabPageKey = "";

        // 动态页签处理
        int length = jobLevelGradeRanges.size();
        // One tab page per jobLevelGradeRanges element. The page id and key are the element's
        // primary key as a string, and the first key seen is kept for activation.
        for (int i = 0; i < length; i++) {
            DynamicObject jobLevelGrade = jobLevelGradeRanges.get(i);
            Object pkValue = jobLevelGrade.getPkValue();
            String jobLevelGradeId = String.valueOf(pkValue);

            String jobGradeName = jobLevelGrade.getString("name");

            // 构造tabpageap元数据
            TabPageAp rankTabPageAp = new TabPageAp();
            rankTabPageAp.setId(jobLevelGradeId);
            rankTabPageAp.setKey(jobLevelGradeId);
            rankTabPageAp.setName(new LocaleString(jobGradeName));

            // 绑定表单
            rankTabAp.getItems().add(rankTabPageAp);

            if (StringUtils.isEmpty(firstTabPageKey)) {
                firstTabPageKey = jobLevelGradeId;
            }

            // Each page hosts a tjga_rankstdcapentry form. Its page id is cached under
            // rankstdcapentry_ plus the level/grade id, so the embedded page can be found again by
            // that key.
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("formId", "tjga_rankstdcapentry");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);

            getPageCache().put("rankstdcapentry_"+jobLevelGradeId, showParameter.getPageId());

            // 是否权重
            showParameter.setCustomParam("isweighton", isweighton);
            // 当前职位标准中选中的职位id
            showParameter.setCustomParam("jobid", job.getString("id"));
            // 创建组织
            showParameter.setCustomParam("createOrgId", createOrgId);

            // 当前职级标准单据id
            Long rankStdId = dataEntity.getLong("id");
            // rankStdId is passed only for a bill that already has a nonzero id.
            if (null != rankStdId && 0 != rankStdId) {
                showParameter.setCustomParam("rankStdId", dataEntity.getString("id"));
            }

            // 实际评价维度id集合
            showParameter.setCustomParam("realEvalDimIds", SerializationUtils.serializeToBase64(realEvalDimIds));
            // 评价维度id集合
            showParameter.setCustomParam("allEvalDimIds", SerializationUtils.serializeToBase64(allEvalDimIds));
            // 实际评价维度
            showParameter.setCustomParam("realEvalDimS", SerializationUtils.serializeToBase64(realEvalDimS));
            // 评价维度
            showParameter.setCustomParam("allEvalDimS", SerializationUtils.serializeToBase64(allEvalDimS));
            // 实际评价维度id与RealEvalDimParamInfo的映射
            showParameter.setCustomParam("realEvalDimParamInfoMap", SerializationUtils.serializeToBase64(realEvalDimParamInfoMap));
            // 评价维度id与RealEvalDimParamInfo的映射
            showParameter.setCustomParam("allEvalDimParamInfoMap", SerializationUtils.serializeToBase64(allEvalDimParamInfoMap));

            // The availability rows for this level/grade are passed only when the map has a
            // non-empty list for its primary key.
            List<DynamicObject> currRankStdAblList = levelGradeRefItemMap.get(pkValue);
            if (!CollectionUtils.isEmpty(currRankStdAblList)) {
                showParameter.setCustomParam("currRankStdAblList", SerializationUtils.serializeToBase64(currRankStdAblList));
            }

            // 当前正在选中的职级id
            // 基于/看重，为职级，存放职级id，为职等，存放职等id
            showParameter.setCustomParam("jobLevelGradeId", jobLevelGradeId);
            // 当前基于/看重
            showParameter.setCustomParam("currbasedon", currBaseOn);

            // 根据当前页签维度的值查询考核页面的值
            // 如果当前为新增操作，详情设置分录为空，那么查询出来的数据也为空
            DynamicObject rankstdrentryrow = rankstdrentrymap.get(pkValue);
            // When a detail row exists for this level/grade, its review form id, issumscore and
            // judgeevalway are handed to the embedded form. On a new bill none is passed.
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

            // 基础页面设置
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The form opens InContainer with the target key equal to the tab page key, so each
            // embedded form renders inside its own tab page.
            showParameter.getOpenStyle().setTargetKey(jobLevelGradeId);

            // 设置当前页面中选中的任职资格id
            DynamicObject eligilibityv = dataEntity.getDynamicObject("eligilibityv");
            if (null != eligilibityv) {
                showParameter.setCustomParam("eligilibityvid", eligilibityv.getString("id"));
            }
            // 根据编号字段的编辑状态设置详情设置页面的状态
            TextEdit number = (TextEdit)this.getControl("number");
            boolean fieldEditStatus = number.checkEditFieldStatus();
            LOGGER.info("tjga_rankstdcapentry showParameter.setStatus : {}", fieldEditStatus);
            if (fieldEditStatus) {
                // 编号字段可编辑时，详情设置可编辑，否则为只读状态
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            // 如果是新增操作，有change事件时，将状态设置为编辑状态
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // The status set last is EDIT when the parent form was opened as ADDNEW or changeFlag
            // is true, and VIEW otherwise.
            if (status == OperationStatus.ADDNEW || changeFlag) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }

            // Each embedded form is shown inside the loop, before the tab metadata is sent to the
            // client.
            view.showForm(showParameter);
        }
        // 将动态创建的页签控件添加到页签容器当中
        rankTab.getItems().addAll(((Container)rankTabAp.buildRuntimeControl()).getItems());
        // After the loop, the runtime tab pages are appended to the existing ranktab items and the
        // new metadata is pushed to the client. The first page is then activated and
        // initTabPageFinished is set to "yes" in the page cache.
        getView().updateControlMetadata("ranktab", rankTabAp.createControl());

        // 默认选中第一个页签
        rankTab.activeTab(firstTabPageKey);
        // 标志页签加载完成
        getPageCache().put("initTabPageFinished", "yes");
    }
}
