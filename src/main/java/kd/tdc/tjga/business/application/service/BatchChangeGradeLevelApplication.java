/*
 * Loads the job records of the given employees and keeps one record per employee: the one with the
 * latest start date. Callers get a map from employee id to that current job record.
 */
package kd.tdc.tjga.business.application.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量职级职等调整应用服务
 */
public class BatchChangeGradeLevelApplication {

    /**
     * 员工当前的任职经历（hrpi_empjobrel，取开始日期最晚的一条）：HR业务单元、职位、职位体系、职等（职级）方案、
     * 职等、职级、序列/族/类、开始日期
     *
     * @param employeeIds 员工id
     * @return 员工id → 任职经历
     */
    public Map<Long, DynamicObject> queryEmpJobInfo(Collection<Long> employeeIds) {
        DynamicObject[] jobRels = new HRBaseServiceHelper("hrpi_empjobrel").query(
                "id,employee,hrbu,job,jobscm,jobgradescm,jobgrade,joblevelscm,joblevel,jobseq,jobfamily,jobclass,startdate",
                new QFilter[]{new QFilter("employee", "in", employeeIds)});
        // When an employee has several records, the merge keeps the one with the later start date.
        // A null start date sorts first, so any dated record wins over it, and on equal dates the
        // record met first is kept. Employees with no record are absent from the map.
        return Arrays.stream(jobRels)
                .collect(Collectors.toMap(jobRel -> jobRel.getLong("employee.id"), jobRel -> jobRel,
                        (a, b) -> Comparator.nullsFirst(Comparator.<Date>naturalOrder())
                                .compare(a.getDate("startdate"), b.getDate("startdate")) >= 0 ? a : b));
    }
}
