// Stand-in for the platform's JobLevelGradeRangeInfo: a job with the levels and grades of its range, lowest
// first, and its scheme, sequence, family and class.
package kd.tdc.tdcs.bussiness.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class JobLevelGradeRangeInfo {

    private final DynamicObject job;
    private final List<DynamicObject> levels;
    private final List<DynamicObject> grades;

    /**
     * @param job    the job (hbjm_jobhr)
     * @param levels its levels (hbjm_joblevelhr), lowest first
     * @param grades its grades (hbjm_jobgradehr), lowest first
     */
    public JobLevelGradeRangeInfo(DynamicObject job, List<DynamicObject> levels, List<DynamicObject> grades) {
        this.job = job;
        this.levels = levels;
        this.grades = grades;
    }

    public List<DynamicObject> getJoblevelRanges() {
        return levels;
    }

    public List<DynamicObject> getJobgradeRanges() {
        return grades;
    }

    /** The same levels as getJoblevelRanges. */
    public List<DynamicObject> getLevelRanges() {
        return levels;
    }

    /** The same grades as getJobgradeRanges. */
    public List<DynamicObject> getGradeRanges() {
        return grades;
    }

    /** The levels as maps: jobLevelId (Long), jobLevelName (String), jobLevelSeq (Integer). */
    public List<Map<String, Object>> getJoblevelRangesList() {
        return asMaps(levels, "jobLevel", "joblevelseq");
    }

    /** The grades as maps: jobGradeId (Long), jobGradeName (String), jobGradeSeq (Integer). */
    public List<Map<String, Object>> getJobgradeRangesList() {
        return asMaps(grades, "jobGrade", "jobgradeseq");
    }

    public DynamicObject getJobscm() {
        return job.getDynamicObject("jobscm");
    }

    public DynamicObject getJobseq() {
        return job.getDynamicObject("jobseq");
    }

    public DynamicObject getJobfamily() {
        return job.getDynamicObject("jobfamily");
    }

    public DynamicObject getJobclass() {
        return job.getDynamicObject("jobclass");
    }

    public Long getJoblevelScmid() {
        return job.getLong("joblevelscm.id");
    }

    public Long getJobgradeScmid() {
        return job.getLong("jobgradescm.id");
    }

    public LocaleString getJobName() {
        return new LocaleString(job.getString("name"));
    }

    private static List<Map<String, Object>> asMaps(List<DynamicObject> rows, String prefix, String seqField) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>();
            map.put(prefix + "Id", row.getLong("id"));
            map.put(prefix + "Name", row.getString("name"));
            map.put(prefix + "Seq", row.getInt(seqField));
            maps.add(map);
        }
        return maps;
    }
}
