/*
 * Serves rank standards by id, by filter, or by job. Job lookups keep only rows that are the
 * current version with status "C", keyed by job id. The single-job form wraps the id in a
 * one-element list and reads its entry from the resulting map.
 */
package kd.tdc.tjga.business.domain.baseconfig.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tjga.business.domain.baseconfig.RankStandardRepository;

/**
 * 职级标准领域服务实现
 */
public class RankStandardDomainServiceImpl implements IRankStandardDomainService {

    @Override
    public DynamicObject queryRankStandardById(String selectFields, long id) {
        return RankStandardRepository.queryRankStandardById(selectFields, id);
    }

    @Override
    public DynamicObject[] queryRankStandards(String selectFields, QFilter[] filters) {
        return RankStandardRepository.queryRankStandards(selectFields, filters);
    }

    @Override
    public DynamicObject queryRankStandardByJobId(String selectFields, long jobId) {
        // Gives null when the job has no matching standard, because the map then has no key for
        // it.
        return queryRankStandardByJobIds(selectFields, Collections.singletonList(jobId)).get(jobId);
    }

    @Override
    public Map<Long, DynamicObject> queryRankStandardByJobIds(String selectFields, List<Long> jobIds) {
        QFilter filter = new QFilter("job", "in", jobIds);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        // 职位字段用于分组，总是查出
        String fields = selectFields.isEmpty() ? selectFields : selectFields + ",job";
        DynamicObject[] rankStandards = RankStandardRepository.queryRankStandards(fields, new QFilter[]{filter});
        // If two standards share a job, the first one returned is kept.
        return Arrays.stream(rankStandards)
                .collect(Collectors.toMap(rankStd -> rankStd.getLong("job.id"), rankStd -> rankStd, (v1, v2) -> v1));
    }
}
