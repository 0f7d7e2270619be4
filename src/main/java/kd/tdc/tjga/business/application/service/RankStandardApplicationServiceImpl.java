/*
 * Provides checks and lookups for rank standards. The two duplicate checks add filters through
 * otherCurrentVersions, which keeps current versions only and drops the record itself and its
 * sibling versions; a check reports a duplicate if any row remains. The exception-flag refresh
 * compares every rank standard with the system parameter and with job ranges fetched in one batch,
 * and saves only the records whose flag changed. The next-grade and next-level lookups share
 * getNext, which picks the entry with the smallest sequence above the current one. A static
 * concurrent map keeps one preview string per user id.
 */
package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.dto.JobLevelGradeRangeInfo;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.service.IJobService;
import kd.tdc.tjga.business.domain.baseconfig.RankStandardRepository;
import kd.tdc.tjga.common.enums.BasedOnEnum;

/**
 * 职级标准应用服务实现
 */
public class RankStandardApplicationServiceImpl implements IRankStandardApplicationService {

    /**
     * 用户id → 评估方案预览参数
     */
    private static final Map<Long, String> PREVIEW_EVAL_SCM_CACHE = new ConcurrentHashMap<>(16);

    @Override
    public boolean checkIfDuplicateByNumber(DynamicObject rankStd) {
        // Number duplicates are limited to the same create org, so the same number under another
        // org does not count.
        return RankStandardRepository.queryRankStandards("id", otherCurrentVersions(rankStd,
                new QFilter("number", "=", rankStd.getString("number")),
                new QFilter("createorg", "=", rankStd.getLong("createorg.id")))).length > 0;
    }

    @Override
    public boolean checkIfDuplicateByJob(DynamicObject rankStd) {
        // Job duplicates are checked without an org filter, so one job can be bound to only one
        // current rank standard overall.
        return RankStandardRepository.queryRankStandards("id", otherCurrentVersions(rankStd,
                new QFilter("job", "=", rankStd.getLong("job.id")))).length > 0;
    }

    @Override
    public void putCacheForPreviewEvalScm(String json) {
        // The map is static and keyed by the current user, so a second call by the same user
        // replaces the first value and different users do not collide.
        PREVIEW_EVAL_SCM_CACHE.put(RequestContext.get().getCurrUserId(), json);
    }

    /**
     * 评定基于与系统参数不一致，或职级标准的职级（职等）行数与职位现有职级（职等）范围不一致时为异常
     * （isexistexception："1" 异常，"0" 正常）；只保存标识有变化的记录
     */
    @Override
    public void updateRankStandardIsExistException() {
        // String.valueOf turns a missing parameter into the text "null", and isException then
        // flags every record whose basedon differs from that text.
        String basedOn = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        // An empty filter array selects every rank standard.
        DynamicObject[] rankStds = RankStandardRepository.queryRankStandards("", new QFilter[0]);
        List<Long> jobIds = new ArrayList<>(rankStds.length);
        for (DynamicObject rankStd : rankStds) {
            jobIds.add(rankStd.getLong("job.id"));
        }
        // Ranges for all jobs come from a single batched call instead of one call per record.
        Map<Long, JobLevelGradeRangeInfo> rangeByJob = IJobService.getInstance().getJobLevelGradeRangeInfoByJobIds(jobIds);
        List<DynamicObject> changed = new ArrayList<>(rankStds.length);
        for (DynamicObject rankStd : rankStds) {
            String flag = isException(rankStd, basedOn, rangeByJob.get(rankStd.getLong("job.id"))) ? "1" : "0";
            // The new flag is compared with the stored one. For example, a stored "0" that now
            // counts as an exception becomes "1" and is saved, while a stored "1" that is still an
            // exception is skipped.
            if (!flag.equals(rankStd.getString("isexistexception"))) {
                rankStd.set("isexistexception", flag);
                changed.add(rankStd);
            }
        }
        // The save is skipped entirely when no flag changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public DynamicObject getNextJobGrade(long rankStandardId, long currJobGradeId) {
        return getNext(rankStandardId, currJobGradeId, "jobgradev", "hbjm_jobgradehr", "jobgradeseq");
    }

    @Override
    public DynamicObject getNextJobLevel(long rankStandardId, long currJobLevelId) {
        return getNext(rankStandardId, currJobLevelId, "joblevelv", "hbjm_joblevelhr", "joblevelseq");
    }

    /**
     * 职级标准评估分录中序号大于当前职级（职等）的最小一个
     */
    private static DynamicObject getNext(long rankStandardId, long currId, String entryField, String entity,
                                         String seqField) {
        // Returns null when either the rank standard or the current item cannot be loaded.
        DynamicObject rankStd = RankStandardRepository.queryRankStandardById("", rankStandardId);
        DynamicObject curr = BusinessDataServiceHelper.loadSingle(currId, entity);
        if (rankStd == null || curr == null) {
            return null;
        }
        int currSeq = curr.getInt(seqField);
        // Entries with no referenced item are skipped. For example, with items at sequence 1, 2
        // and 3, a current sequence of 2 returns the item at 3, and a current sequence of 3
        // returns null. The same seqField name is read on both the loaded item and the entry
        // items.
        return rankStd.getDynamicObjectCollection("rankstdrentry").stream()
                .map(row -> row.getDynamicObject(entryField))
                .filter(Objects::nonNull)
                .filter(item -> item.getInt(seqField) > currSeq)
                .min(Comparator.comparingInt(item -> item.getInt(seqField)))
                .orElse(null);
    }

    private static QFilter[] otherCurrentVersions(DynamicObject rankStd, QFilter... filters) {
        List<QFilter> all = new ArrayList<>(List.of(filters));
        all.add(new QFilter("iscurrentversion", "=", "1"));
        all.add(new QFilter("id", "!=", rankStd.getLong("id")));
        // 同一职级标准的其他版本不算重复
        long boid = rankStd.getLong("boid");
        // A boid of 0 adds no filter. Any other value excludes every record sharing that boid, so
        // other versions of the same standard are not reported as duplicates.
        if (boid != 0L) {
            all.add(new QFilter("boid", "!=", boid));
        }
        return all.toArray(new QFilter[0]);
    }

    private static boolean isException(DynamicObject rankStd, String basedOn, JobLevelGradeRangeInfo range) {
        String recordBasedOn = rankStd.getString("basedon");
        // A basedon that differs from the system parameter is an exception, whatever the entries
        // hold.
        if (!basedOn.equals(recordBasedOn)) {
            return true;
        }
        // A missing range gives an empty list, so a standard with any entries is flagged and one
        // with no entries is not. The level code selects level ranges and any other value selects
        // grade ranges; for example, 4 level ranges against 3 entries gives true.
        List<DynamicObject> items = range == null ? new ArrayList<>(0)
                : BasedOnEnum.LEVEL.getCode().equals(recordBasedOn) ? range.getJoblevelRanges() : range.getJobgradeRanges();
        return items.size() != rankStd.getDynamicObjectCollection("rankstdrentry").size();
    }
}
