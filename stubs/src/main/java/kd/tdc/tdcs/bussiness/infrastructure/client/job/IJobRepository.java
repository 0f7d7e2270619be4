// Stand-in for the platform's IJobRepository: jobs (hbjm_jobhr), grade and level schemes (hbjm_jobgradescmhr,
// hbjm_joblevelscmhr) and their grades and levels (hbjm_jobgradehr, hbjm_joblevelhr) in the store.
package kd.tdc.tdcs.bussiness.infrastructure.client.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public interface IJobRepository {

    static DynamicObject[] queryJobByFilter(QFilter[] filters, String selectFields) {
        return Store.query("hbjm_jobhr", filters, "id").toArray(new DynamicObject[0]);
    }

    static boolean existsJobByFilter(QFilter[] filters) {
        return !Store.query("hbjm_jobhr", filters, null).isEmpty();
    }

    /** The first grade scheme that passes the filters, or null. */
    static DynamicObject queryJobScmByFilter(QFilter[] filters) {
        List<DynamicObject> rows = Store.query("hbjm_jobgradescmhr", filters, "id");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first level scheme that passes the filters, or null. */
    static DynamicObject queryJobLevelScmByFilter(QFilter[] filters) {
        List<DynamicObject> rows = Store.query("hbjm_joblevelscmhr", filters, "id");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The enabled grades of the scheme, in sequence order. */
    static DynamicObject[] queryJobGradeByScmId(long scmId) {
        return queryJobGradeByScmId(scmId, false);
    }

    static DynamicObject[] queryJobGradeByScmId(long scmId, boolean includeDisabled) {
        return ofScheme("hbjm_jobgradehr", "jobgradescm", "jobgradeseq", scmId, includeDisabled).toArray(new DynamicObject[0]);
    }

    /** The enabled levels of the scheme, in sequence order. */
    static DynamicObject[] queryJobLevelByScmId(long scmId) {
        return queryJobLevelByScmId(scmId, false);
    }

    static DynamicObject[] queryJobLevelByScmId(long scmId, boolean includeDisabled) {
        return ofScheme("hbjm_joblevelhr", "joblevelscm", "joblevelseq", scmId, includeDisabled).toArray(new DynamicObject[0]);
    }

    /** Scheme id to all its grades, in sequence order. */
    static Map<Long, List<DynamicObject>> queryJobGradeByScmIds(List<Long> scmIds) {
        return bySchemes("hbjm_jobgradehr", "jobgradescm", "jobgradeseq", scmIds);
    }

    /** Scheme id to all its levels, in sequence order. */
    static Map<Long, List<DynamicObject>> queryJobLevelByScmIds(List<Long> scmIds) {
        return bySchemes("hbjm_joblevelhr", "joblevelscm", "joblevelseq", scmIds);
    }

    private static List<DynamicObject> ofScheme(String entity, String scmField, String seqField, long scmId, boolean includeDisabled) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(scmField, "=", scmId));
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return Store.query(entity, filters.toArray(new QFilter[0]), seqField);
    }

    private static Map<Long, List<DynamicObject>> bySchemes(String entity, String scmField, String seqField, List<Long> scmIds) {
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        for (DynamicObject row : Store.query(entity, new QFilter[]{new QFilter(scmField, "in", scmIds)}, seqField)) {
            rows.computeIfAbsent(row.getLong(scmField + ".id"), k -> new ArrayList<>()).add(row);
        }
        return rows;
    }
}
