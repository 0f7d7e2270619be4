/*
 * Customizes the multi-entry import for the batch grade and level change bill. When import
 * resolves the jobgrade and joblevel reference fields, it narrows the lookup to rows whose enable,
 * iscurrentversion and datastatus fields equal "1". It then collapses looked-up grade and level
 * records that share a name, so each name resolves to one record. Before validation it registers
 * two custom validators, and after the data is filled back into the changeentry rows it clears
 * each grade or level that does not belong to that row's scheme. Two static helpers load jobs by
 * the job ids in the import JSON and wrap an id as a JSON object.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.IJobRepository;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;

/**
 * 批量调整职等职级导入
 */
public class BatchChangeGradeLevelImport implements HREntryImportPlugin, QuickChangeConstants {

    /**
     * 导入时过滤字段值
     *
     * @param args 导入时返回的参数
     */
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        String fieldId = args.getFieldId();
        // Only lookups made by the import are narrowed; for other callers the filters pass through
        // unchanged.
        if (args.isImportInvoke()) {
            // The existing filters are copied into a mutable list, so the grade and level
            // conditions are appended to them rather than replacing them.
            List<QFilter> list = args.arrayToList(args.getFilters());

            // 添加基础字段的过滤条件
            if ("jobgrade".equals(fieldId)) {
                // jobgrade and joblevel get the same filter set, built from the enable,
                // iscurrentversion and datastatus fields.
                list.addAll(this.getGradeLevelFilters("enable", null, "iscurrentversion", "datastatus", null));
                // Writing the array back onto args is what makes the added filters reach the
                // query.
                args.setFilters(list.toArray(new QFilter[0]));
            }
            if ("joblevel".equals(fieldId)) {
                list.addAll(this.getGradeLevelFilters("enable", null, "iscurrentversion", "datastatus", null));
                args.setFilters(list.toArray(new QFilter[0]));
            }

        }
    }

    /**
     * 处理获取引用字段的数据,按名称去重,防止同名数据重复出现
     *
     * @param args 返回参数
     */
    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        if (args.isImportInvoke()) {
            String baseDataName = args.getBaseDataName();
            // Only the job level and job grade base data are deduplicated; other referenced base
            // data keep every match.
            if (CommUtils.anyMatchStr(baseDataName, new String[]{"hbjm_joblevelhr", "hbjm_jobgradehr"})) {
                DynamicObject[] datas = args.getDatas();
                // With no records or a single record there is nothing to merge, so the result
                // stays as queried.
                if (HRArrayUtils.isEmpty(datas) || datas.length == 1) {
                    return;
                }
                // 获取名称/基础字段,并去重
                Map<String, DynamicObject> map = Arrays.stream(datas).collect(Collectors.toMap(k -> k.getString("name"), v -> v, (v1, v2) -> v1));
                if (HRMapUtils.isEmpty(map)) {
                    return;
                }
                if (HRCollUtil.isEmpty(map.values())) {
                    return;
                }
                // Replacing the data array lets the import match each name to a single record
                // instead of several.
                args.setDatas(map.values().stream().collect(Collectors.toList()).toArray(new DynamicObject[0]));
            }
        }

    }


    /**
     * 获取职等职级通用过滤条件
     *
     * @param enable           使用状态
     * @param status           状态
     * @param iscurrentVersion 当前版本
     * @param dataStatus       数据状态
     * @param initStatus       初始状态
     * @return 当前集合
     */
    private List<QFilter> getGradeLevelFilters(String enable, String status, String iscurrentVersion, String dataStatus, String initStatus) {
        // Each of the three filters requires its named field to equal the string "1", and they are
        // returned in a mutable list.
        QFilter enableFilter = new QFilter(enable, "=", "1");
        QFilter currentVersionFilter = new QFilter(iscurrentVersion, "=", "1");
        QFilter dataStatusFilter = new QFilter(dataStatus, "=", "1");
        return Lists.newArrayList(enableFilter, currentVersionFilter, dataStatusFilter);
    }


    /**
     * 在初始化校验器之前，用户可做一些设置
     *
     * @param args 初始化参数
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // The default validator setup runs first, then the custom validators are added.
        HREntryImportPlugin.super.beforeInitValidator(args);
        DynamicObject dataEntity = args.getDataModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        Map<String, Object> paramMap = new HashMap<>();
        // Org and bill number go into the parameters only when the bill has an org, while
        // isMainTalentFile is always set to TRUE.
        if (!HRObjectUtils.isEmpty(org)) {
            paramMap.put("org", org);
            paramMap.put("billnoentry", dataEntity.getString("billno"));
        }
        paramMap.put("isMainTalentFile", Boolean.TRUE);
        // Both validators are registered under CUSTOM_VALIDATOR, the grade and level validator
        // before the data-consistency check.
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new BatchChangeGradeLevelValidator(paramMap));
        // 检查批次数据状态与重新覆盖数据是否一致，并修改
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new CheckAndModifyDataValidator());
    }

    /**
     * 回填数据后，清除不属于对应职等/职级方案的职等职级
     *
     * @param args 回填数据事件参数
     */
    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        // Scheme ids from all rows are collected first, so grades and levels are fetched with one
        // repository call per kind instead of one per row.
        DynamicObjectCollection entryEntity = args.getDataModel().getEntryEntity("changeentry");
        // 职务分录职等职级
        List<Long> jobGradeScmIds = entryEntity.stream().map(dy -> dy.getLong("jobgradescm.id")).collect(Collectors.toList());
        List<Long> jobLevelScmIds = entryEntity.stream().map(dy -> dy.getLong("joblevelscm.id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> jobGradeScmMap = IJobRepository.queryJobGradeByScmIds(jobGradeScmIds);
        Map<Long, List<DynamicObject>> jobLevelScmMap = IJobRepository.queryJobLevelByScmIds(jobLevelScmIds);
        for (int i = 0; i < entryEntity.size(); i++) {
            // 设置职等
            DynamicObject dynamicObject = entryEntity.get(i);
            // A row without a grade scheme keeps its grade untouched.
            DynamicObject gradeScmObj = dynamicObject.getDynamicObject("jobgradescm");
            if (!HRObjectUtils.isEmpty(gradeScmObj)) {
                // The grade is kept only when its id appears among the grades of the row's scheme.
                // If that scheme has no entry or the grade is empty, clearErrorObj returns false
                // and the grade is set to null.
                boolean clearErrorObj = this.clearErrorObj(jobGradeScmMap.get(gradeScmObj.getLong("id")),
                        dynamicObject.getDynamicObject("jobgrade"));
                if (!clearErrorObj) {
                    dynamicObject.set("jobgrade", null);
                }
            }


            // 设置职级
            DynamicObject levelScmObj = dynamicObject.getDynamicObject("joblevelscm");
            if (!HRObjectUtils.isEmpty(levelScmObj)) {
                // The same rule applies to the level against the row's level scheme. For example,
                // a level whose id is absent from that scheme's level list is cleared.
                boolean clearErrorObj = this.clearErrorObj(jobLevelScmMap.get(levelScmObj.getLong("id")),
                        dynamicObject.getDynamicObject("joblevel"));
                if (!clearErrorObj) {
                    dynamicObject.set("joblevel", null);
                }
            }
        }
        // Refreshes the entry grid so the cleared cells show on the form.
        args.getFormView().updateView("changeentry");
    }

    /**
     * 判断数据是否在方案数据集合中
     *
     * @param scmObjColl 方案下的数据集合
     * @param obj        待校验的数据
     * @return true存在 false不存在或为空
     */
    public boolean clearErrorObj(List<DynamicObject> scmObjColl, DynamicObject obj) {
        // Returns true only when obj's id matches the id of some record in scmObjColl. An empty
        // scheme list or an empty obj yields false, which afterBackFillData treats as "clear the
        // field".
        if (HRCollUtil.isEmpty(scmObjColl)) {
            return false;
        }
        if (HRObjectUtils.isEmpty(obj)) {
            return false;
        }
        boolean existsId = false;
        // The id is compared as a primitive long, and the loop stops at the first match.
        long id = HRDyObjectPropUtil.getId(obj);
        for (DynamicObject entryRow : scmObjColl) {
            long entryId = entryRow.getLong("id");
            if (entryId == id) {
                existsId = true;
                break;
            }
        }
        return existsId;
    }


    /**
     * Collects every job id found in the import data, then loads those jobs with their grade,
     * level, scheme, sequence, family and class fields in one query.
     */
    public static Map<Long, DynamicObject> queryJobDyObj(List<EntryImptBillData> importBillDataList) {
        // 根据职务字段批量查询职务
        Set<Long> jobIdSet = new HashSet<>(16);
        for (EntryImptBillData importBillData : importBillDataList) {
            // Each value in a bill's data map is handled as a row JSONObject whose job object, when
            // the row has one, carries an id; the set keeps each job id once.
            importBillData.getData().forEach((k, v) -> {
                JSONObject rowEntry = (JSONObject) v;
                JSONObject job = rowEntry.getJSONObject("job");
                if (job == null) {
                    return;
                }
                Long jobId = job.getLong("id");
                jobIdSet.add(jobId);
            });

        }
        // A single in-filter fetches all jobs, so the number of queries does not grow with the
        // number of rows.
        QFilter[] qFilters = {new QFilter("id", "in", jobIdSet)};
        DynamicObject[] jobObjS = IJobRepository.queryJobByFilter(qFilters, "lowjobgrade,lowjoblevel,jobscm,jobseq,jobfamily,jobclass,jobgradescm,joblevelscm");
        // Results are keyed by job id, keeping the first record if an id repeats.
        return Arrays.stream(jobObjS).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
    }


    /**
     * Wraps a base data id as {"id": baseDataId}, the same shape queryJobDyObj reads from a row's
     * job field.
     */
    public static JSONObject buildJsonObject(Long baseDataId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", baseDataId);
        return jsonObject;
    }
}
