/*
 * Adjusts the generic HR import flow for rank standard records. afterQueryRefBd trims looked-up
 * reference candidates to one per name. beforeShowTemplateSelectList hides the preset template
 * that does not match the "basedon" system parameter. beforeInitValidator installs the custom
 * validator. beforeCallOperation has two passes: it first collects job ids and capability item ids
 * from the raw JSON rows so that range info, items and groups can each be loaded in one batch. It
 * then uses those maps on every built object to rebind level or grade references by name, fill
 * defaults, derive capability group paths and root groups, and stamp job attributes.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.dto.JobLevelGradeRangeInfo;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.service.IJobService;
import kd.tdc.tjga.common.enums.BasedOnEnum;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description 通用导入插件处理
 */
public class RankStandardInfoImportPlugin implements HRImportPlugin {


    /**
     * Acts only when the import itself runs the lookup. For the three listed base data types,
     * candidates that share a name collapse to the first one seen. For example, rows A(name X),
     * B(name X) and C(name Y) become {A, C}, so a later name lookup finds a single record. The
     * result follows map order, not the original array order.
     */
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        if(args.isImportInvoke()){
            String baseDataName = args.getBaseDataName();
            DynamicObject[] datas = args.getDatas();
            if(ArrayUtils.isEmpty(datas)){
                return;
            }
            if("hbjm_jobgradehr".equals(baseDataName) || "hbjm_joblevelhr".equals(baseDataName) ||
                    "hbss_capaitementry".equals(baseDataName)){
                String nameKey;
                // Capability entries are matched on their "rankname" field; job grades and levels
                // are matched on "name".
                if("hbss_capaitementry".equals(baseDataName)){
                    nameKey = "rankname";
                }else{
                    nameKey = "name";
                }
                Map<String,DynamicObject> distinctMap = Arrays.stream(datas)
                        .collect(Collectors.toMap(dyn -> dyn.getString(nameKey), Function.identity(), (v1,v2) -> v1));

                args.setDatas(distinctMap.values().toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * String.valueOf turns a missing parameter into "null", which never equals the LEVEL code. In
     * that case the else branch runs and the level preset template is hidden.
     */
    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        HRImportPlugin.super.beforeShowTemplateSelectList(args);
        String basedOn = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        // Reuses any filter list already on the event and creates one only when it is absent. The
        // list is always written back at the end.
        List<QFilter> qFilters = Optional.ofNullable(args.getqFilterList()).orElseGet(()-> Lists.newArrayListWithCapacity(1));
        if(BasedOnEnum.LEVEL.getCode().equals(basedOn)){
            qFilters.add(new QFilter("number", "!=", "tjga_rankstandardinfo_grade_import_preset"));
        }else{
            qFilters.add(new QFilter("number", "!=", "tjga_rankstandardinfo_level_import_preset"));
        }
        args.setqFilterList(qFilters);
    }

    /**
     * Replaces the custom validator slot with RankStandardInfoImportValidate for this import.
     */
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR,new RankStandardInfoImportValidate());
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        DynamicObject[] dynamicObjects = args.getDynamicObjects();
        List<ImportBillData> list = args.getImportBillDatas();
        // Both id lists are sized to the number of imported bills and are filled from the raw
        // JSON, before any database access, so each lookup below is a single batch call.
        List<Long> allCapItemIds = Lists.newArrayListWithCapacity(list.size());
        List<Long> jobIds = Lists.newArrayListWithCapacity(list.size());
        for (ImportBillData billData : list) {
            JSONObject data = billData.getData().getJSONObject("tjga_rankstandardinfo");
            // A bill without a job contributes 0 to the id list.
            Long jobId = Optional.ofNullable(data.getJSONObject("job")).map(obj -> obj.getLong("id")).orElse(0L);
            jobIds.add(jobId);
            JSONArray rankStdablEntry = data.getJSONArray("rankstdablentry");
            if(rankStdablEntry != null && !rankStdablEntry.isEmpty()){
                // Every ability row adds one id. A null row or a row without "capitemv" adds 0, so
                // the list can contain duplicates and zeros.
                rankStdablEntry.stream().map(row -> Optional.ofNullable((JSONObject)row)
                                                    .map(rowJson -> rowJson.getJSONObject("capitemv"))
                                                    .map(capItemJson -> capItemJson.getLong("id"))
                                                    .orElse(0L)).forEach(allCapItemIds::add);
            }
        }
        // The parameter is read again here. The same value both chooses level versus grade
        // handling and is stored into "basedon" on each record.
        final String latestBasedOn = (String)ExternalService.getSystemParam("tjga", "basedon");
        final boolean basedOnLevel = BasedOnEnum.LEVEL.getCode().equals(latestBasedOn);
        final Map<Long, JobLevelGradeRangeInfo> rangeInfoByJobIds = IJobService.getInstance().getJobLevelGradeRangeInfoByJobIds(jobIds);
        final Map<Object, DynamicObject> allCapacityitemMap = BusinessDataServiceHelper.loadFromCache("hbss_capacityitem",new QFilter[]{new QFilter("id","in",allCapItemIds)});
        // Loads every capability group with id greater than 0, reading only id and parent, so that
        // ancestor chains can be walked in memory.
        final Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup","id,parent",new QFilter[]{new QFilter("id",">",0L)});
        // Maps each group id to its parent id, with 0 for a group that has no parent. The walk
        // below stops on that 0.
        Map<Long,Long> idParentMap = allCapacityGroupMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> (Long) entry.getKey(), entry -> Optional.ofNullable(entry.getValue().getDynamicObject("parent")).map(parent -> parent.getLong("id")).orElse(0L), (k1, k2) -> k1));
        for (DynamicObject data : dynamicObjects) {
            DynamicObjectCollection rankStdablEntry = data.getDynamicObjectCollection("rankstdablentry");
            DynamicObjectCollection rankStdrEntry = data.getDynamicObjectCollection("rankstdrentry");
            Long jobId = Optional.ofNullable(data.getDynamicObject("job")).map(obj -> obj.getLong("id")).orElse(0L);
            JobLevelGradeRangeInfo jobLevelGradeRangeInfo = rangeInfoByJobIds.get(jobId);
            // basedOnLevel decides whether names are resolved against the job's level ranges or
            // its grade ranges. The entry field keys below switch in the same way.
            List<DynamicObject> jobLevelGradeRanges = basedOnLevel ? jobLevelGradeRangeInfo.getLevelRanges() : jobLevelGradeRangeInfo.getGradeRanges();
            // Lookup from range name to range record; when names repeat, the first record wins.
            Map<String,DynamicObject> name2DynMap = jobLevelGradeRanges.stream().collect(Collectors.toMap(dyn -> dyn.getString("name"), Function.identity(), (k1, k2) -> k1));
            String ableEntryKey = basedOnLevel ? "joblevel" : "jobgrade";
            String stdEntryKey = basedOnLevel ? "joblevelv" : "jobgradev";
            // The set keeps each root group once, even when several ability rows share the same
            // root.
            Set<Long> rootGroupIdSet  = Sets.newHashSetWithExpectedSize(rankStdablEntry.size());
            rankStdablEntry.forEach(row -> {
                DynamicObject gradeLevel = row.getDynamicObject(ableEntryKey);
                String name = gradeLevel.getString("name");
                // Rebinds the imported reference to the job's own range record of the same name.
                // Names with no match keep their imported value.
                DynamicObject gradeLevelDynObj = name2DynMap.get(name);
                if(gradeLevelDynObj != null){
                    row.set(ableEntryKey,gradeLevelDynObj);
                }
                Object weight = row.get("weight");
                // A missing weight becomes 0.
                if(weight == null){
                    row.set("weight",0);
                }
                DynamicObject capItemDyn = row.getDynamicObject("capitemv");
                Long capItemId = capItemDyn.getLong("id");
                DynamicObject capItemDynObj = allCapacityitemMap.get(capItemId);
                String type = capItemDynObj.getString("type");
                // Only items whose type is "1" have their rank rebound. The rank is looked up by
                // rankname among the item's "leftentryentity" rows and is replaced by the first
                // row whose "grouprankname" matches. With no match, the imported rank stays.
                if("1".equals(type)){
                    DynamicObject capRankDyn = row.getDynamicObject("caprankv");
                    if(capRankDyn != null){
                        String capRankName = Optional.of(capRankDyn).map(obj -> obj.getString("rankname")).orElse("");
                        DynamicObjectCollection entry = capItemDynObj.getDynamicObjectCollection("leftentryentity");
                        entry.stream().filter(dynObj -> capRankName.equals(dynObj.getString("grouprankname"))).findFirst().ifPresent(capRankEntryRow -> row.set("caprankv",capRankEntryRow));
                    }
                }
                // Builds the ancestor path by prepending each group while walking up through
                // idParentMap. For example, group 30 with parent 20, whose parent 10 has parent 0,
                // gives "10-20-30".
                StringBuilder idBuilder = new StringBuilder();
                for (Long groupId = capItemDynObj.getDynamicObject("group").getLong("id"); groupId != 0L;) {
                    if(idBuilder.length() > 0){
                        idBuilder.insert(0,'-');
                    }
                    idBuilder.insert(0,groupId);
                    groupId = idParentMap.get(groupId);
                }
                row.set("groupinheritpath",idBuilder.toString());
                // The root group is the text before the first dash, or the whole path when the
                // item's group has no parent. In the example above the root is 10.
                int end = idBuilder.indexOf("-");
                Long rootGroupId = end == -1 ? Long.valueOf(idBuilder.toString()) : Long.valueOf(idBuilder.substring(0, end));
                row.set("rootgroup",allCapacityGroupMap.get(rootGroupId));
                rootGroupIdSet.add(rootGroupId);
            });
            // Adds one new evaluation dimension row per distinct root group. Rows that already
            // exist are not removed first.
            DynamicObjectCollection realEvalDim = data.getDynamicObjectCollection("realevaldim");
            rootGroupIdSet.forEach(groupId -> {
                DynamicObject evalDimRow = realEvalDim.addNew();
                evalDimRow.set("fbasedataid",allCapacityGroupMap.get(groupId));
            });
            data.set("realevaldim",realEvalDim);
            // Rank standard rows get the same name-based rebinding, using the level or grade key
            // chosen above.
            rankStdrEntry.forEach(row -> {
                DynamicObject gradeLevel = row.getDynamicObject(stdEntryKey);
                String name = gradeLevel.getString("name");
                DynamicObject gradeLevelDynObj = name2DynMap.get(name);
                if(gradeLevelDynObj != null){
                    row.set(stdEntryKey,gradeLevelDynObj);
                }
            });
            // 可基于表单类型丰富数据赋值
            data.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
            // The job attributes below come from the same range info that supplied the ranges used
            // for rebinding.
            data.set("basedon", latestBasedOn);
            data.set("jobscm", jobLevelGradeRangeInfo.getJobscm());
            data.set("jobseq", jobLevelGradeRangeInfo.getJobseq());
            data.set("jobfamily", jobLevelGradeRangeInfo.getJobfamily());
            data.set("jobclass", jobLevelGradeRangeInfo.getJobclass());
            data.set("jobgradescmv", jobLevelGradeRangeInfo.getJobgradeScmid());
            data.set("joblevelscmv", jobLevelGradeRangeInfo.getJoblevelScmid());
        }

    }
}
