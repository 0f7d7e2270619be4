// Stand-in for the platform's IJobService: the level and grade ranges of jobs, read from the store. A job's
// range is the levels (grades) of its scheme whose sequence lies between those of its low and high level
// (grade); a missing bound leaves that side open.
package kd.tdc.tdcs.bussiness.infrastructure.client.job.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tdcs.bussiness.dto.JobLevelGradeRangeInfo;
import standin.Store;

public interface IJobService {

    static IJobService getInstance() {
        return new IJobService() {
        };
    }

    /** The range of the job, or null when there is no such job. */
    default JobLevelGradeRangeInfo getJobLevelGradeRangeInfoByJobId(long jobId) {
        return getJobLevelGradeRangeInfoByJobIds(List.of(jobId)).get(jobId);
    }

    /** Job id to its range, for the jobs that exist. */
    default Map<Long, JobLevelGradeRangeInfo> getJobLevelGradeRangeInfoByJobIds(List<Long> jobIds) {
        Map<Long, JobLevelGradeRangeInfo> infos = new HashMap<>();
        for (DynamicObject job : Store.query("hbjm_jobhr", new QFilter[]{new QFilter("id", "in", jobIds)}, null)) {
            List<DynamicObject> levels = range(job, "hbjm_joblevelhr", "joblevelscm", "joblevelseq", "lowjoblevel", "highjoblevel");
            List<DynamicObject> grades = range(job, "hbjm_jobgradehr", "jobgradescm", "jobgradeseq", "lowjobgrade", "highjobgrade");
            infos.put(job.getLong("id"), new JobLevelGradeRangeInfo(job, levels, grades));
        }
        return infos;
    }

    private static List<DynamicObject> range(DynamicObject job, String entity, String scmField, String seqField, String low, String high) {
        List<DynamicObject> rows = new ArrayList<>();
        if (job.getLong(scmField + ".id") == 0) {
            return rows;
        }
        DynamicObject lowRow = Store.load(entity, job.getLong(low + ".id"));
        DynamicObject highRow = Store.load(entity, job.getLong(high + ".id"));
        for (DynamicObject row : Store.query(entity, new QFilter[]{new QFilter(scmField, "=", job.getLong(scmField + ".id"))}, seqField)) {
            int seq = row.getInt(seqField);
            if ((lowRow == null || seq >= lowRow.getInt(seqField)) && (highRow == null || seq <= highRow.getInt(seqField))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
