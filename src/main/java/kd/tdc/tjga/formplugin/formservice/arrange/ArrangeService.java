/*
 * Builds query filters for picking review members from the certification group in the form's
 * "cergroup" field, and formats a review time text from a start time and a duration in minutes.
 * filterCertMemberNotIncludeCurr produces the base filters. formatCertMemberQFilter reuses those
 * filters and adds an id list of the group members left after exclusion, so both methods read the
 * same view field. countReviewTime writes its result straight into the entity's "reviewtime"
 * property.
 */
package kd.tdc.tjga.formplugin.formservice.arrange;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.tdcs.bussiness.application.service.CommOrgApplicationService;
import kd.tdc.tjga.common.constants.ExamArrangeConstants;

/**
 * 考察安排 、工作安排 service
 *
 *
 */
public class ArrangeService implements ExamArrangeConstants {

    /**
     * 考察安排中添加考察人员
     *
     * @param view      视图
     * @return list
     */
    public static List<QFilter> filterCertMemberNotIncludeCurr(IFormView view) {
        List<QFilter> qFilters = Lists.newArrayList();
        DynamicObject cerGroup = (DynamicObject) view.getModel().getValue("cergroup");
        if (!Objects.isNull(cerGroup)) {
            // Only rows whose boid matches the selected group pass this filter; with no group
            // selected it is skipped and only the employee-or-outer-person condition applies.
            long cerGroupId = cerGroup.getLong("id");
            QFilter cerGroupQFilter = new QFilter("boid", "=", cerGroupId);
            qFilters.add(cerGroupQFilter);
        }

        // 在职员工(无论是外部人员还是员工) 或(外部人员存在于系统中)
        QFilter isEmployeeQFilter = new QFilter("isemp", "=", "1");
        QFilter isOuterInSystem = new QFilter("ctteeper.bosuser", "!=", 0);
        // The two conditions are joined with or into one list element, so a row passes when isemp
        // is "1" or its ctteeper has a non-zero bosuser.
        qFilters.add(isEmployeeQFilter.or(isOuterInSystem));

        return qFilters;
    }


    /**
     * 格式化认定组成员
     *
     * @param view      当前视图
     * @param excludeIds  去除的主职任职id
     * @return 人员过滤条件
     */
    public static List<QFilter> formatCertMemberQFilter(IFormView view, List<Long> excludeIds) {
        CommOrgApplicationService COMM_ORG_APPLICATION_SERVICE = new CommOrgApplicationService();
        // Starting from the base filters keeps the boid and employee conditions; the id list added
        // below narrows them further.
        List<QFilter> qFilters = filterCertMemberNotIncludeCurr(view);

        DynamicObject cerGroup = (DynamicObject) view.getModel().getValue("cergroup");

        if (!Objects.isNull(cerGroup)) {
            long cerGroupId = cerGroup.getLong("id");

            DynamicObjectCollection cerGroupCollection = COMM_ORG_APPLICATION_SERVICE.getCertificationGroupMember(cerGroupId);

            // A member row is dropped when any of its three ids appears in excludeIds: its person
            // id, its ctteeper's person id, or the ctteeper id itself. For example, excludeIds [5]
            // removes a row whose ctteeper.id is 5 even when its person id differs; the ids of the
            // remaining rows are collected.
            List<Long> ids = cerGroupCollection.stream()
                    .filter(row -> !excludeIds.contains((row.getLong("person.person.id"))) &&
                            !excludeIds.contains((row.getLong("ctteeper.person.person.id"))) &&
                            !excludeIds.contains((row.getLong("ctteeper.id")))
                    )
                    .map(row -> row.getLong("id"))
                    .collect(Collectors.toList());
            // ids may be empty when every member is excluded; the in-filter is still added.
            QFilter excludeQFilter = new QFilter("id", "in", ids);
            qFilters.add(excludeQFilter);
        }
        return qFilters;
    }

    /**
     * 根据评审开始时间和持续时间计算考察时间
     *
     * @param dataEntity 表单
     */
    public static void countReviewTime(DynamicObject dataEntity) {

        Date reviewStartTime = dataEntity.getDate("reviewstarttime");
        int reviewDuration = dataEntity.getInt("reviewduration");
        if (!Objects.isNull(reviewStartTime)) {
            // A zero duration shows only the start time; otherwise the end is the start plus the
            // duration in minutes, e.g. 09:30 plus 90 gives "<start date> 09:30~11:00".
            if (reviewDuration == 0) {
                dataEntity.set("reviewtime", HRDateTimeUtils.format(reviewStartTime, "yyyy-MM-dd HH:mm"));
            } else {
                Date date = HRDateTimeUtils.addMinute(reviewStartTime, reviewDuration);
                // The day values of start and end are compared; when they differ the end is shown
                // with its full date, e.g. 23:00 plus 120 minutes ends at 01:00 on the next day
                // and uses the long form.
                if (HRDateTimeUtils.getDay(date) != HRDateTimeUtils.getDay(reviewStartTime)) {
                    dataEntity.set("reviewtime", HRDateTimeUtils.format(reviewStartTime, "yyyy-MM-dd HH:mm") + "~"
                            + HRDateTimeUtils.format(date, "yyyy-MM-dd HH:mm"));
                } else {
                    dataEntity.set("reviewtime", HRDateTimeUtils.format(reviewStartTime, "yyyy-MM-dd HH:mm") + "~"
                            + HRDateTimeUtils.format(date, "HH:mm"));
                }
            }
        } else {
            // With no start time the field is set to a single space rather than left empty.
            dataEntity.set("reviewtime", " ");
        }
    }

}
