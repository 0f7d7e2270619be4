/*
 * Validates the rows of a rank-standard import and reports each rule failure as a row-level
 * message in the ImportLog instead of throwing. The system parameter "basedon" is read once and
 * decides whether rows are checked against job levels or job grades, which in turn picks the entry
 * fields read throughout. The single validate method makes two passes over the bills. The first
 * pass gathers job, eligibility, capability-item and review-form ids, plus the selectable
 * capability items for each row; the second runs the checks in a fixed order against data
 * batch-loaded between the passes. Rows that already carry errors are skipped in both passes, and
 * rows that pass are changed in place: an isweighton flag is added and issumscore may be
 * overwritten.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.dto.JobLevelGradeRangeInfo;
import kd.tdc.tdcs.bussiness.infrastructure.client.hrti.service.IHrtiService;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.service.IJobService;
import kd.tdc.tjga.business.domain.baseconfig.service.IEligibilityDomainService;
import kd.tdc.tjga.business.domain.baseconfig.service.IRankStandardDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields besides the logger; every collection used during a run is local to validate.
 */
public class RankStandardInfoImportValidate extends AbstractValidateHandler {

    private static final Log LOG = LogFactory.getLog(RankStandardInfoImportValidate.class);

    /**
     * Returns the AFTER value of ValidatorOrderEnum as this handler's role; validate relies on row
     * errors already present in the ImportLog when it starts, and skips those rows.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    /**
     * 校验导入的职级标准：
     * 1.职位是否已存在职级标准、表格中职位是否重复；
     * 2.职位的职级/职等范围是否存在，且在申请资格的范围内；
     * 3.能力素质明细与评议标准是否覆盖职位的全部职级/职等；
     * 4.能力素质项、能力等级、权重及是否计算总分是否合法。
     */
    @Override
    public void validate(List<ImportBillData> billList, ImportLog importLog) {
        // These collections are filled in the first pass and read in the second. The ids gathered
        // here feed batch queries, so the second pass makes no per-row lookups. Capacities are
        // sized by bill count only as a hint.
        List<Long> jobIds = Lists.newArrayListWithCapacity(billList.size());
        // Counts how often each job id occurs among rows without earlier errors. Any count above 1
        // later rejects every row sharing that job: for example, job 101 on two rows gives 2, and
        // both rows fail. Rows with no job all count under 0, so two such rows also collide.
        Map<Long, Integer> jobCountMap = Maps.newHashMapWithExpectedSize(billList.size());
        List<Long> eligibilityIds = Lists.newArrayListWithCapacity(billList.size());
        List<Long> allCapItemIds = Lists.newArrayListWithCapacity(billList.size());
        List<Long> allReviewFormIds = Lists.newArrayListWithCapacity(billList.size());
        // Keyed by the string jobId + "-" + createOrgId, for example "101-5". The second pass
        // rebuilds the same key to find the capability items selectable for that job and creating
        // organisation. Rows with the same job and organisation pair overwrite the same entry.
        Map<String, Set<Long>> canSelCapItemsMap = Maps.newHashMapWithExpectedSize(billList.size());

        // Loads the rank standard entity's metadata only to reach the issumscore combo field and
        // its items.
        MainEntityType rankStdInfo = MetadataServiceHelper.getDataEntityType("tjga_rankstandardinfo");
        // The cast assumes issumscore is a combo field. The map built next turns each item's
        // display name in the current locale into its stored value, because the import cell holds
        // display text. If two items share a name, the later one wins.
        ComboProp isSumScoreComboProp = (ComboProp) rankStdInfo.getAllFields().get("issumscore");
        // 获取当前语言下的枚举名称
        Map<String, String> isSumScoreNameValMap = isSumScoreComboProp.getComboItems().stream().collect(Collectors.toMap(
                vmi -> vmi.getName().getLocaleValue(), ValueMapItem::getValue, (v1, v2) -> v2));

        // Read once per call. When it equals BasedOnEnum.LEVEL's code every check works on job
        // levels; otherwise, including when the parameter is missing, every check works on job
        // grades. ableEntryKey names the level or grade field on ability-entry rows and is used
        // when grouping and summing those rows.
        String latestBasedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
        boolean basedOnLevel = BasedOnEnum.LEVEL.getCode().equals(latestBasedOn);
        String ableEntryKey = basedOnLevel ? "joblevel" : "jobgrade";
        String stdEntryKey = basedOnLevel ? "joblevelv" : "jobgradev";

        // Flattens the log's row-error maps into the set of start indexes that already have an
        // error. It is computed once, so errors written later in this method do not change which
        // rows are skipped.
        Set<Integer> errorIndexSet = importLog.getRowErrors().values().stream().flatMap(t -> t.keySet().stream()).collect(Collectors.toSet());
        for (ImportBillData billData : billList) {
            int startIndex = billData.getStartIndex();
            if (errorIndexSet.contains(startIndex)) {
                continue;
            }
            // Both passes read the row's fields from the JSON object stored under
            // tjga_rankstandardinfo.
            JSONObject data = billData.getData().getJSONObject("tjga_rankstandardinfo");

            // A missing job reference becomes 0L rather than null, so the id can serve as a map
            // key and go into the job filter without null checks. The same default is used for
            // eligibility and creating organisation.
            Long jobId = Optional.ofNullable(data.getJSONObject("job")).map(obj -> obj.getLong("id")).orElse(0L);
            jobIds.add(jobId);
            jobCountMap.put(jobId, jobCountMap.getOrDefault(jobId, 0) + 1);

            Long eligibilityId = Optional.ofNullable(data.getJSONObject("eligilibityv")).map(obj -> obj.getLong("id")).orElse(0L);
            eligibilityIds.add(eligibilityId);

            Long createOrgId = Optional.ofNullable(data.getJSONObject("createorg")).map(obj -> obj.getLong("id")).orElse(0L);
            // Unlike the other lookups, this query runs once per row and returns the capability
            // items selectable for this job and creating organisation. They are stored as a set
            // for fast membership tests in the second pass.
            List<Long> capacityItemIds = IHrtiService.getInstance().queryCapacityItemIds(jobId, createOrgId);
            canSelCapItemsMap.put(jobId + "-" + createOrgId, new HashSet<>(capacityItemIds));

            // 收集能力素质和评议形式
            JSONArray rankStdablEntry = data.getJSONArray("rankstdablentry");
            if (rankStdablEntry != null && !rankStdablEntry.isEmpty()) {
                // Each ability-entry row adds its capitemv id, or 0 when the row or reference is
                // missing, to one combined list used for a single cached load of capability items.
                rankStdablEntry.stream()
                        .map(row1 -> Optional.ofNullable((JSONObject) row1)
                                .map(rowJson -> rowJson.getJSONObject("capitemv"))
                                .map(capItemJson1 -> capItemJson1.getLong("id")).orElse(0L))
                        .forEach(allCapItemIds::add);
            }
            JSONArray rankStdrEntry = data.getJSONArray("rankstdrentry");
            if (rankStdrEntry != null && !rankStdrEntry.isEmpty()) {
                // Review-form ids from every review-entry row are collected the same way, so the
                // isscore flag of each form can be loaded in one query.
                rankStdrEntry
                        .stream().map(row1 -> Optional.ofNullable((JSONObject) row1)
                        .map(rowJson -> rowJson.getJSONObject("reviewformv"))
                        .map(reviewFormJson -> reviewFormJson.getLong("id")).orElse(0L)).forEach(allReviewFormIds::add);
            }
        }

        // 提前查询数据
        QFilter notCurrentVersionFilter = new QFilter("iscurrentversion", "!=", "1");
        QFilter jobFilter = new QFilter("job", "in", jobIds);
        // Finds existing rank standards for any collected job, restricted by the second filter to
        // records whose iscurrentversion is not "1". Only the job ids of the results are kept, as
        // a set for the existing-standard check.
        DynamicObject[] jobExistRankStandards = IRankStandardDomainService.getInstance()
                .queryRankStandards("job", new QFilter[] {jobFilter, notCurrentVersionFilter});
        Set<Long> existRankStdJobIdSet = Arrays.stream(jobExistRankStandards).map(dyn -> dyn.getLong("job.id")).collect(Collectors.toSet());

        // One call returns level and grade range information for all collected jobs, keyed by job
        // id. A job absent from this map is later treated as having no range.
        Map<Long, JobLevelGradeRangeInfo> rangeInfoByJobIds = IJobService.getInstance().getJobLevelGradeRangeInfoByJobIds(jobIds);

        Map<Long, DynamicObject> eligibilityMap = IEligibilityDomainService.getInstance().queryEligibilitysById("", eligibilityIds);
        // Maps each eligibility id to the set of level names or grade names in its
        // eligibilityentry, chosen by the same basedon setting. Scope checks therefore compare by
        // name, not by id. If an id repeats, the merge function keeps the first set.
        Map<Long, Set<String>> eliGradeLevelScopeMap = eligibilityMap.values().stream()
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> {
                    DynamicObjectCollection entry1 = dyn.getDynamicObjectCollection("eligibilityentry");
                    return entry1.stream().map(row1 -> basedOnLevel ? row1.getString("joblevelvid.name") : row1.getString("jobgradevid.name")).collect(Collectors.toSet());
                }, (k1, k2) -> k1));

        // Both loads go through the cache and return maps keyed by id. Capability items are loaded
        // with all fields because their type and leftentryentity are read later; review forms are
        // loaded with only id and isscore.
        Map<Object, DynamicObject> allCapacityitemMap = BusinessDataServiceHelper
                .loadFromCache("hbss_capacityitem", new QFilter[] {new QFilter("id", "in", allCapItemIds)});
        Map<Object, DynamicObject> allReviewFormMap = BusinessDataServiceHelper
                .loadFromCache("tjga_reviewform", "id,isscore", new QFilter[] {new QFilter("id", "in", allReviewFormIds)});

        for (ImportBillData billData : billList) {
            // Each bill is checked inside its own try block. Most checks write a message with
            // writeRowLog for the bill's start-to-end index range and then continue, so usually
            // only the first failing check is reported for a row.
            try {
                int startIndex = billData.getStartIndex();
                if (errorIndexSet.contains(startIndex)) {
                    continue;
                }
                JSONObject data = billData.getData().getJSONObject("tjga_rankstandardinfo");

                Long jobId = Optional.ofNullable(data.getJSONObject("job")).map(obj -> obj.getLong("id")).orElse(0L);
                // A job that already has a rank standard rejects the row before any other check
                // runs.
                if (existRankStdJobIdSet.contains(jobId)) {
                    String msg = ResManager.loadKDString("当前职位已经存在对应的职级标准。",
                            "RankStandardInfoImportValidate_1",
                            "tdc-tjga-formplugin");
                    importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                    continue;
                }

                // 校验适用职位不能重复
                Integer count = jobCountMap.get(jobId);
                // The count is never null here, since every row reaching this point was counted in
                // the first pass.
                if (count > 1) {
                    String msg = ResManager.loadKDString("表格中有重复的适用职位，请重新确认。",
                            "RankStandardInfoImportValidate_26",
                            "tdc-tjga-formplugin");
                    importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                    continue;
                }

                // 校验：当前职位是否存在职级范围或者职等范围
                JobLevelGradeRangeInfo jobLevelGradeRangeInfo = rangeInfoByJobIds.get(jobId);
                // Which range list must be non-empty depends on basedOnLevel. A null info object,
                // a null list or an empty list all reject the row with the matching level or grade
                // message.
                if (basedOnLevel) {
                    if (jobLevelGradeRangeInfo == null
                            || jobLevelGradeRangeInfo.getJoblevelRanges() == null
                            || jobLevelGradeRangeInfo.getJoblevelRanges().isEmpty()) {
                        String msg = ResManager.loadKDString("当前职位没有对应的职级范围，无法进行职级标准配置，请先在系统维护职位的职级范围。",
                                "RankStandardInfoImportValidate_2",
                                "tdc-tjga-formplugin");
                        importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        continue;
                    }
                } else {
                    if (jobLevelGradeRangeInfo == null
                            || jobLevelGradeRangeInfo.getJobgradeRanges() == null
                            || jobLevelGradeRangeInfo.getJobgradeRanges().isEmpty()) {
                        String msg = ResManager.loadKDString("当前职位没有对应的职等范围，无法进行职级标准配置，请先在系统维护职位的职等范围。",
                                "RankStandardInfoImportValidate_3",
                                "tdc-tjga-formplugin");
                        importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        continue;
                    }
                }

                // jobLevelGradeRangeInfo is non-null here because both branches above continue
                // when it is null. The job's name in the current locale is used in later messages.
                String jobName = jobLevelGradeRangeInfo.getJobName().getLocaleValue();
                Long eligibilityId = Optional.ofNullable(data.getJSONObject("eligilibityv")).map(obj -> obj.getLong("id")).orElse(0L);
                // 校验：是否在申请资格范围内
                if (eligibilityId != 0L) {
                    Set<String> eliGradeLevelScope = eliGradeLevelScopeMap.get(eligibilityId);

                    if (basedOnLevel) {
                        List<DynamicObject> jobLevelRanges = jobLevelGradeRangeInfo.getJoblevelRanges();
                        String msg = ResManager.loadKDString("职位“{0}”的职级范围不在填写的申请资格的职级范围内，请重新确认。",
                                "RankStandardInfoImportValidate_6",
                                "tdc-tjga-formplugin",
                                jobName);
                        // Each of the job's level names must appear in the eligibility's name set.
                        // For example, job levels P1 and P2 checked against an eligibility listing
                        // only P1 give a conflict on P2, and the row is rejected.
                        boolean scopeConflict = jobLevelRanges.stream().anyMatch(dyn -> !eliGradeLevelScope.contains(dyn.getString("name")));
                        if (scopeConflict) {
                            importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                            continue;
                        }
                    } else {
                        List<DynamicObject> jobGradeRanges = jobLevelGradeRangeInfo.getJobgradeRanges();
                        String msg = ResManager.loadKDString("职位“{0}”的职等范围不在填写的申请资格的职等范围内，请重新确认。",
                                "RankStandardInfoImportValidate_7",
                                "tdc-tjga-formplugin",
                                jobName);
                        // Grade mode applies the same name-based containment test to the job's
                        // grade ranges.
                        boolean scopeConflict = jobGradeRanges.stream().anyMatch(dyn -> !eliGradeLevelScope.contains(dyn.getString("name")));
                        if (scopeConflict) {
                            importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                            continue;
                        }
                    }
                }

                // 校验：填写的职级/职等是否在职位范围内，且职位的每个职级/职等都已填写
                JSONArray rankStdablEntry = Optional.ofNullable(data.getJSONArray("rankstdablentry")).orElseGet(JSONArray::new);
                JSONArray rankStdrEntry = Optional.ofNullable(data.getJSONArray("rankstdrentry")).orElseGet(JSONArray::new);
                if (basedOnLevel) {
                    // The name-to-id map drives both checks that follow: an entered name absent
                    // from it is out of scope, and its values are the ids the entries must cover.
                    // With duplicate names the first id is kept.
                    List<DynamicObject> jobLevelRanges = jobLevelGradeRangeInfo.getLevelRanges();
                    Map<String, Long> jobLevelName2IdMap = jobLevelRanges.stream()
                            .collect(Collectors.toMap(dyn -> dyn.getString("name"), dyn -> dyn.getLong("id"), (k1, k2) -> k1));

                    Set<String> notInScopeLevelSet = Sets.newHashSetWithExpectedSize(billList.size());
                    Set<Long> rankStdablLevelIdSet = Sets.newHashSetWithExpectedSize(billList.size());
                    Set<Long> rankStdrLevelIdSet = Sets.newHashSetWithExpectedSize(billList.size());

                    // Ability rows are sorted by level name: unknown names are gathered for the
                    // out-of-scope message, and known ones add their level id to the covered set.
                    rankStdablEntry.forEach(row1 -> {
                        JSONObject jobLevelJson = ((JSONObject) row1).getJSONObject("joblevel");
                        String levelName = jobLevelJson.getString("name");
                        Long levelId = jobLevelName2IdMap.get(levelName);
                        if (levelId == null || levelId == 0L) {
                            notInScopeLevelSet.add(levelName);
                        } else {
                            rankStdablLevelIdSet.add(levelId);
                        }
                    });

                    // Review rows are checked against the same map but fill their own covered set,
                    // so ability coverage and review coverage are judged separately.
                    rankStdrEntry.forEach(row1 -> {
                        JSONObject jobLevelvJson = ((JSONObject) row1).getJSONObject("joblevelv");
                        String levelName = jobLevelvJson.getString("name");
                        Long levelId = jobLevelName2IdMap.get(levelName);
                        if (levelId == null || levelId == 0L) {
                            notInScopeLevelSet.add(levelName);
                        } else {
                            rankStdrLevelIdSet.add(levelId);
                        }
                    });

                    // The three checks below do not stop at the first failure, so a row can
                    // receive the out-of-scope message and both coverage messages before it is
                    // skipped.
                    boolean validateSuccess = true;
                    if (!notInScopeLevelSet.isEmpty()) {
                        String notInScopeGradeLevelName = StringUtils.join(notInScopeLevelSet, ",");

                        String msg = ResManager.loadKDString("职级“{0}”不在职位“{1}”的职级范围内，请确认是否填写正确。",
                                "RankStandardInfoImportValidate_9",
                                "tdc-tjga-formplugin",
                                notInScopeGradeLevelName, jobName);
                        importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        validateSuccess = false;
                    }
                    // 职位的所有职级都必须出现（与行数无关），一个职级可能有多行能力素质明细
                    if (rankStdablLevelIdSet.size() != jobLevelName2IdMap.size()) {
                        List<String> notConfigLevelNames = jobLevelName2IdMap.entrySet().stream()
                                .filter(entry1 -> !rankStdablLevelIdSet.contains(entry1.getValue()))
                                .map(Map.Entry::getKey).collect(Collectors.toList());
                        String msg = ResManager.loadKDString("请按要求填写职级“{0}”的“能力素质项”。",
                                "RankStandardInfoImportValidate_14",
                                "tdc-tjga-formplugin",
                                StringUtils.join(notConfigLevelNames, ","));
                        importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        validateSuccess = false;
                    }
                    // Review coverage is checked on its own: a level covered by ability rows but
                    // not by review rows is still reported here.
                    if (rankStdrLevelIdSet.size() != jobLevelName2IdMap.size()) {
                        List<String> notConfigLevelNames = jobLevelName2IdMap.entrySet().stream()
                                .filter(entry1 -> !rankStdrLevelIdSet.contains(entry1.getValue()))
                                .map(Map.Entry::getKey).collect(Collectors.toList());
                        String msg = ResManager.loadKDString("请按要求填写职级“{0}”的“评议形式”。",
                                "RankStandardInfoImportValidate_15",
                                "tdc-tjga-formplugin",
                                StringUtils.join(notConfigLevelNames, ","));
                        importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        validateSuccess = false;
                    }
                    // 已写入行错误，跳过后续校验
                    if (!validateSuccess) {
                        continue;
                    }
                } else {
                    // Grade mode mirrors the level branch with one difference: ability or review
                    // rows that have no grade reference are ignored rather than counted as out of
                    // scope.
                    List<DynamicObject> jobGradeRanges = jobLevelGradeRangeInfo.getJobgradeRanges();

                    Map<String, Long> jobGradeName2IdMap = jobGradeRanges.stream()
                            .collect(Collectors.toMap(dyn -> dyn.getString("name"), dyn -> dyn.getLong("id"), (k1, k2) -> k1));

                    Set<String> notInScopeGradeSet = Sets.newHashSetWithExpectedSize(billList.size());
                    Set<Long> rankStdablGradeIdSet = Sets.newHashSetWithExpectedSize(billList.size());
                    Set<Long> rankStdrGradeIdSet = Sets.newHashSetWithExpectedSize(billList.size());

                    rankStdablEntry.forEach(row1 -> {
                        JSONObject jobGradeJson = ((JSONObject) row1).getJSONObject("jobgrade");
                        // Returning from the lambda skips only this row, acting like continue
                        // inside forEach.
                        if (jobGradeJson == null) {
                            return;
                        }
                        String gradeName = jobGradeJson.getString("name");
                        Long gradeId = jobGradeName2IdMap.get(gradeName);
                        if (gradeId == null || gradeId == 0L) {
                            notInScopeGradeSet.add(gradeName);
                        } else {
                            rankStdablGradeIdSet.add(gradeId);
                        }
                    });

                    rankStdrEntry.forEach(row1 -> {
                        JSONObject jobGradevJson = ((JSONObject) row1).getJSONObject("jobgradev");
                        if (jobGradevJson == null) {
                            return;
                        }
                        String gradeName = jobGradevJson.getString("name");
                        Long gradeId = jobGradeName2IdMap.get(gradeName);
                        if (gradeId == null || gradeId == 0L) {
                            notInScopeGradeSet.add(gradeName);
                        } else {
                            rankStdrGradeIdSet.add(gradeId);
                        }
                    });

                    boolean validateSuccess = true;
                    if (!notInScopeGradeSet.isEmpty()) {
                        String notInScopeGradeLevelName = StringUtils.join(notInScopeGradeSet, ",");
                        String msg = ResManager.loadKDString("职等“{0}”不在职位“{1}”的职等范围内，请确认是否填写正确。",
                                "RankStandardInfoImportValidate_8",
                                "tdc-tjga-formplugin",
                                notInScopeGradeLevelName, jobName);
                        importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        validateSuccess = false;
                    }
                    // 职位的所有职等都必须出现（与行数无关），一个职等可能有多行能力素质明细
                    if (rankStdablGradeIdSet.size() != jobGradeName2IdMap.size()) {
                        List<String> notConfigGradeNames = jobGradeName2IdMap.entrySet().stream()
                                .filter(entry1 -> !rankStdablGradeIdSet.contains(entry1.getValue()))
                                .map(Map.Entry::getKey).collect(Collectors.toList());
                        String msg = ResManager.loadKDString("请按要求填写职等“{0}”的“能力素质项”。",
                                "RankStandardInfoImportValidate_16",
                                "tdc-tjga-formplugin",
                                StringUtils.join(notConfigGradeNames, ","));
                        importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        validateSuccess = false;
                    }
                    if (rankStdrGradeIdSet.size() != jobGradeName2IdMap.size()) {
                        List<String> notConfigGradeNames = jobGradeName2IdMap.entrySet().stream()
                                .filter(entry1 -> !rankStdrGradeIdSet.contains(entry1.getValue()))
                                .map(Map.Entry::getKey).collect(Collectors.toList());
                        String msg = ResManager.loadKDString("请按要求填写职等“{0}”的“评议形式”。",
                                "RankStandardInfoImportValidate_17",
                                "tdc-tjga-formplugin",
                                StringUtils.join(notConfigGradeNames, ","));
                        importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        validateSuccess = false;
                    }
                    // 已写入行错误，跳过后续校验
                    if (!validateSuccess) {
                        continue;
                    }
                }

                // 校验：能力素质项是否在当前职位及创建组织的可选范围内
                Long createOrgId = Optional.ofNullable(data.getJSONObject("createorg")).map(obj -> obj.getLong("id")).orElse(0L);
                // The key matches the one built in the first pass, and every row reaching here was
                // collected there, so an entry exists for it.
                Set<Long> canSelCapItems = canSelCapItemsMap.get(jobId + "-" + createOrgId);
                List<String> notInScopeCapItemNames = Lists.newArrayListWithCapacity(rankStdablEntry.size());
                for (Object row : rankStdablEntry) {
                    JSONObject capItemJson = ((JSONObject) row).getJSONObject("capitemv");
                    Long capItemId = capItemJson.getLong("id");
                    // The names of all out-of-scope items are gathered so that a single message
                    // lists them, joined by commas.
                    if (!canSelCapItems.contains(capItemId)) {
                        notInScopeCapItemNames.add(capItemJson.getString("name"));
                    }
                }
                if (!notInScopeCapItemNames.isEmpty()) {
                    String notInScopeCapItemNameStr = StringUtils.join(notInScopeCapItemNames, ",");
                    String msg = ResManager.loadKDString("能力素质项“{0}”不在当前职位的可选范围内，请重新填写。",
                            "RankStandardInfoImportValidate_10",
                            "tdc-tjga-formplugin", notInScopeCapItemNameStr);
                    importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                    continue;
                }

                // 校验：同一职级/职等下能力素质项不能重复
                Map<String, List<Object>> levelGradeGrouped = rankStdablEntry.stream()
                        .collect(Collectors.groupingBy(row1 -> ((JSONObject) row1).getJSONObject(ableEntryKey).getString("name")));
                Set<String> repeatNameSet = Sets.newHashSetWithExpectedSize(levelGradeGrouped.size());
                for (List<Object> rows : levelGradeGrouped.values()) {
                    Map<String, Long> nameCountMap = rows.stream()
                            .collect(Collectors.groupingBy(row1 -> ((JSONObject) row1).getJSONObject("capitemv").getString("name"),
                                    Collectors.counting()));
                    nameCountMap.entrySet().stream().filter(entry1 -> entry1.getValue() > 1)
                            .forEach(entry1 -> repeatNameSet.add(entry1.getKey()));
                }
                if (repeatNameSet.size() > 0) {
                    String repeatNames = StringUtils.join(repeatNameSet, ",");
                    String msg = basedOnLevel ? ResManager.loadKDString("职级“{0}”的能力素质项重复填写，请重新填写。",
                            "RankStandardInfoImportValidate_21",
                            "tdc-tjga-formplugin",
                            repeatNames) : ResManager.loadKDString("职等“{0}”的能力素质项重复填写，请重新填写。",
                            "RankStandardInfoImportValidate_22",
                            "tdc-tjga-formplugin",
                            repeatNames);
                    importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                    continue;
                }

                // 校验：每一条【指定职级所需的能力等级】中，是否选择了能力等级
                // 校验：能力等级是否在能力素质项的等级范围内
                boolean notInputCapRank = false;
                Set<String> rankNameNotInCapItem = Sets.newHashSetWithExpectedSize(rankStdablEntry.size());
                // Scans ability rows for capability-rank problems. The first type-1 row with no
                // caprankv stops the scan, while every rank name not found in its item's
                // leftentryentity is collected.
                for (Object row : rankStdablEntry) {
                    JSONObject capItemJson = ((JSONObject) row).getJSONObject("capitemv");
                    Long capItemId = capItemJson.getLong("id");
                    DynamicObject capItemDynObj = allCapacityitemMap.get(capItemId);
                    // 仅类型为 1 的能力素质项需要校验能力等级
                    String type = capItemDynObj.getString("type");
                    if (!"1".equals(type)) {
                        continue;
                    }
                    JSONObject capRankJson = ((JSONObject) row).getJSONObject("caprankv");
                    if (capRankJson == null) {
                        notInputCapRank = true;
                        break;
                    }
                    // A rank with no rankname is compared as the empty string.
                    String capRankName = Optional.of(capRankJson).map(jsonObj -> jsonObj.getString("rankname")).orElse("");
                    // 能力素质项的可选等级范围
                    DynamicObjectCollection entry = capItemDynObj.getDynamicObjectCollection("leftentryentity");
                    // The entered rank name must equal some grouprankname in the capability item's
                    // leftentryentity; the first match is enough.
                    DynamicObject capRankEntryRow = entry.stream()
                            .filter(dynObj -> capRankName.equals(dynObj.getString("grouprankname")))
                            .findFirst().orElse(null);
                    // 能力等级名称不在当前能力素质项的等级范围内
                    if (capRankEntryRow == null) {
                        rankNameNotInCapItem.add(capRankName);
                    }
                }
                // The missing-rank message takes precedence over the out-of-scope rank message.
                // The weight and review-form checks run only when neither applies.
                if (notInputCapRank) {
                    String msg = ResManager.loadKDString("请按要求填写“能力等级”。",
                            "RankStandardInfoImportValidate_11",
                            "tdc-tjga-formplugin");
                    importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                } else if (!rankNameNotInCapItem.isEmpty()) {
                    String msg = ResManager.loadKDString("能力等级“{0}”不在当前能力素质项的等级范围内，请重新填写。",
                            "RankStandardInfoImportValidate_18",
                            "tdc-tjga-formplugin",
                            StringUtils.join(rankNameNotInCapItem, ","));
                    importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                } else {
                    // 按职级/职等汇总能力素质项权重
                    Map<String, Integer> gradeLevel2WeightSumMap = rankStdablEntry.stream().collect(Collectors.toMap(
                            row1 -> Optional.ofNullable(((JSONObject) row1).getJSONObject(ableEntryKey)).map(jsonObject -> jsonObject.getString("name")).orElse(""),
                            row1 -> Optional.ofNullable(((JSONObject) row1).getInteger("weight")).orElse(0), Integer::sum));

                    // 任一职级/职等的权重之和不为 0 即视为开启权重
                    boolean turnOnWeight = gradeLevel2WeightSumMap.values().stream().anyMatch(sumOfWeight -> sumOfWeight != 0);
                    // Example: level P1 rows weighing 60 and 40 sum to 100, and level P2 rows
                    // weighing 0 and 0 sum to 0. Since P1's sum is non-zero, weighting is on, and
                    // P2 gets an error. If every sum is 0, weighting is off and no sum is checked.
                    // Missing weights count as 0, and rows without a level or grade sum under the
                    // empty name.
                    for (Map.Entry<String, Integer> entry : gradeLevel2WeightSumMap.entrySet()) {
                        String name = entry.getKey();
                        Integer weightSum = entry.getValue();
                        // 开启权重时，每个职级/职等下的能力素质项权重之和需为 100
                        if (turnOnWeight && weightSum != 100) {
                            // One message is written for each level or grade whose sum is not 100,
                            // so several can accumulate on the same row.
                            String msg = basedOnLevel ? ResManager.loadKDString("“{0}”职级下的能力素质项权重之和需为100%。",
                                    "RankStandardInfoImportValidate_13",
                                    "tdc-tjga-formplugin",
                                    name) : ResManager.loadKDString("“{0}”职等下的能力素质项权重之和需为100%。",
                                    "RankStandardInfoImportValidate_12",
                                    "tdc-tjga-formplugin",
                                    name);
                            importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        }
                    }
                    // The derived flag is written back into this row's JSON data, so the imported
                    // record carries whether weighting was on.
                    data.put("isweighton", turnOnWeight);

                    // 校验评议形式与“是否计算总分”是否匹配
                    rankStdrEntry.forEach(row1 -> {
                        // The level or grade name is used only to label the messages below and
                        // falls back to the empty string.
                        String gradeOrLevelName = basedOnLevel ? Optional.ofNullable((JSONObject) row1)
                                .map(jsonObj -> jsonObj.getJSONObject("joblevelv"))
                                .map(jsonObj -> jsonObj.getString("name")).orElse("")
                                : Optional.ofNullable((JSONObject) row1)
                                .map(jsonObj -> jsonObj.getJSONObject("jobgradev"))
                                .map(jsonObj -> jsonObj.getString("name")).orElse("");

                        JSONObject reviewFormJson = ((JSONObject) row1).getJSONObject("reviewformv");
                        String isSumScore = ((JSONObject) row1).getString("issumscore");
                        // The cell holds display text, so it is translated to the stored value
                        // through the map built at the start. Unknown or empty text yields null,
                        // which never equals the yes value.
                        String isSumScoreVal = isSumScoreNameValMap.get(isSumScore);
                        Long reviewFormId = reviewFormJson.getLong("id");
                        DynamicObject reviewForm = allReviewFormMap.get(reviewFormId);
                        String isScore = reviewForm.getString("isscore");
                        // A review form whose isscore is "0" cannot be combined with computing the
                        // total, as the message about non-scoring forms states. Whether or not
                        // that error is written, the row's issumscore is then overwritten with
                        // "20".
                        if (ReviewFormIsScoreEnum.NO_SCORE.getValue().equals(isScore)) {
                            if (IsSumScoreEnum.SUM_SCORE_YES.getValue().equals(isSumScoreVal)) {
                                String msg = basedOnLevel ? ResManager.loadKDString("职级“{0}”选择的是不计分的评议形式，无法计算总分，请修改“是否计算总分”字段。",
                                        "RankStandardInfoImportValidate_19",
                                        "tdc-tjga-formplugin",
                                        gradeOrLevelName) : ResManager.loadKDString("职等“{0}”选择的是不计分的评议形式，无法计算总分，请修改“是否计算总分”字段。",
                                        "RankStandardInfoImportValidate_23",
                                        "tdc-tjga-formplugin",
                                        gradeOrLevelName);
                                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                            }
                            ((JSONObject) row1).put("issumscore", IsSumScoreEnum.SUM_SCORE_EMPTY.getValue());
                        } else if (StringUtils.isEmpty(isSumScore)) {
                            String msg = basedOnLevel ? ResManager.loadKDString("请按要求填写职级“{0}”的“是否计算总分”字段。",
                                    "RankStandardInfoImportValidate_20",
                                    "tdc-tjga-formplugin",
                                    gradeOrLevelName) : ResManager.loadKDString("请按要求填写职等“{0}”的“是否计算总分”字段。",
                                    "RankStandardInfoImportValidate_24",
                                    "tdc-tjga-formplugin",
                                    gradeOrLevelName);
                            importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                        }

                    });

                }
            } catch (Throwable e) {
                // Any unexpected failure is logged, reported on the bill's rows as a general
                // validation error, and then rethrown as KDBizException. The rethrow ends the
                // loop, so later bills are not checked in this call.
                LOG.error(e);
                String errorMsg = ResManager.loadKDString("数据校验异常。",
                        "RankStandardInfoImportValidate_25",
                        "tdc-tjga-formplugin");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errorMsg);
                throw new KDBizException(e.getMessage());
            }
        }
    }

}
