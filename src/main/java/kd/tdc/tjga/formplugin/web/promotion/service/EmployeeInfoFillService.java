/*
 * Builds one EmployeeInfoDTO for an employee, measured against an assessment plan's deadline and
 * basedon values. Card fields supply the diploma, assignment, birthday and service years, and the
 * job relation supplies the current job, grade, level and start date. computeAgeDurations then
 * combines both, so it must run after they are fetched. The handler is taken from the request
 * context, and promotion-target data is looked up only for a positive job ID. Failures in the main
 * steps are rethrown, while the handler and rank-standard helpers log their errors and leave their
 * fields unset.
 */
package kd.tdc.tjga.formplugin.web.promotion.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmpJobRelService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;
import kd.tdc.tjga.business.domain.baseconfig.service.IEligibilityDomainService;
import kd.tdc.tjga.business.domain.baseconfig.service.IRankStandardDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.DateTimeUtils;
import kd.tdc.tjga.formplugin.web.promotion.dto.EmployeeInfoDTO;

/**
 * 分行职级晋升单-自动填充员工信息服务。
 * 由服务层一次性返回完整的 {@link EmployeeInfoDTO}。
 */
public class EmployeeInfoFillService {

    private static final Log LOGGER = LogFactory.getLog(EmployeeInfoFillService.class);

    /**
     * Private constructor, because all members are static.
     */
    private EmployeeInfoFillService() {
    }

    /**
     * 根据员工 ID 一次性构建完整的员工信息传输对象。
     *
     * @param employeeId    员工 ID
     * @param assessPlanDy  考核方案单据
     * @param supJobId      岗位晋升后岗位 ID，用于查询晋升资格条件/任职资格，可为 null
     * @param supJobGradeId 晋升后职等 ID，可为 null
     * @return 员工信息传输对象
     */
    public static EmployeeInfoDTO fillEmployeeInfo(long employeeId, DynamicObject assessPlanDy, Long supJobId, Long supJobGradeId) {
        EmployeeInfoDTO dto = new EmployeeInfoDTO();
        try {
            List<Long> employeeIds = Collections.singletonList(employeeId);
            // A null assessPlanDy fails here inside the try and surfaces as the wrapped
            // RuntimeException. A null deadline only skips the duration and age calculations.
            Date deadlineDate = assessPlanDy.getDate("deadline");
            String basedOn = assessPlanDy.getString("basedon");

            //1、员工id获取其教育经历分录和工作履历信息
            Map<Long, Map<String, Object>> empCardFieldMap = IEmployeeService.getInstance().getCardField(employeeIds);
            // The card-field map is keyed by employee ID. The result is null when the map is empty
            // or lacks this employee, and every later read of it guards against that null.
            Map<String, Object> empCardField = HRMapUtils.isNotEmpty(empCardFieldMap) ? empCardFieldMap.get(employeeId) : null;
            LOGGER.info("fillEmployeeInfo step1, employeeId:{}, empCardField is null:{}", employeeId, empCardField == null);
            if (HRMapUtils.isNotEmpty(empCardField)) {
                // The cast expects a Long. Any other stored type throws here and aborts the whole
                // fill.
                dto.setDiplomaId((Long) empCardField.get("education_id"));
            }

            //2、员工任职经历查询员工职务、职等、职级
            DynamicObject[] empJobRelDys = IEmpJobRelService.getInstance().getEmpJobRelByEmpIds(employeeIds, null, null);
            DynamicObject empJobRelDy = findEmpJobRelByEmployeeId(empJobRelDys, employeeId);
            LOGGER.info("fillEmployeeInfo step2, employeeId:{}, empJobRelDys length:{}, empJobRelDy is null:{}",
                    employeeId, empJobRelDys == null ? 0 : empJobRelDys.length, empJobRelDy == null);
            // With no job relation, job, grade and level stay null, and computeAgeDurations also
            // skips both durations.
            if (empJobRelDy != null) {
                dto.setCurrJobId(empJobRelDy.getLong("job_id"));
                dto.setCurrJobGradeId(empJobRelDy.getLong("jobgrade_id"));
                dto.setCurrJobLevelId(empJobRelDy.getLong("joblevel_id"));
            }

            //3、根据人员编号及是否主任职信息去人员任职信息表获取人员对应的行政组织和公司信息
            Long assignmentId = empCardField != null ? (Long) empCardField.get("assignment_id") : null;
            Boolean isPrimary = empCardField != null ? (Boolean) empCardField.get("assignment_isprimary") : null;
            // Only a primary assignment is used. A null or false flag leaves the admin org and
            // company unset.
            if (assignmentId != null && isPrimary != null && isPrimary) {
                Map<Long, DynamicObject> mainEmpPosOrgRels =
                        IEmpJobRelService.getInstance().getEmpposorgrelByEmployeeIds(Collections.singletonList(employeeId), "employee,adminorg,company");
                // The returned map is keyed by employee id, the id the lookup is asked for.
                DynamicObject mainRel = HRMapUtils.isNotEmpty(mainEmpPosOrgRels) ? mainEmpPosOrgRels.get(employeeId) : null;
                if (mainRel != null) {
                    dto.setAdminOrgId(mainRel.getLong("adminorg.id"));
                    dto.setCompanyId(mainRel.getLong("company.id"));
                }
            }

            //4、计算工龄/年龄相关时长，及所在职级/职等的年数、员工年龄
            Date birthday = empCardField != null ? (Date) empCardField.get("birthday") : null;
            computeAgeDurations(dto, empCardField, empJobRelDy, deadlineDate, basedOn, birthday);

            //5、处理人
            resolveProHandler(dto);

            //6、晋升后的相关信息：晋升资格条件、审批表及任职资格分录
            if (supJobId != null && supJobId > 0) {
                // supJobGradeId may be null. In that case only the rank standard ID can be filled.
                queryRankStandardAndEligibility(dto, supJobId, supJobGradeId, basedOn);
            }
        } catch (Exception e) {
            LOGGER.error("fillEmployeeInfo error, employeeId:{}", employeeId, e);
            throw new RuntimeException("fillEmployeeInfo error, employeeId:" + employeeId, e);
        }
        return dto;
    }

    /**
     * 计算工龄、年龄等各类时长，填充至 DTO 中
     *
     * @param dto          员工信息 DTO
     * @param empCardField 员工编号对应信息
     * @param empJobRelDy  员工任职经历（含 startdate）
     * @param deadlineDate 截止日期
     * @param basedOn      按“职等”/“职级”考核标识
     * @param birthday     出生日期
     */
    private static void computeAgeDurations(EmployeeInfoDTO dto, Map<String, Object> empCardField, DynamicObject empJobRelDy,
                                            Date deadlineDate, String basedOn, Date birthday) {
        //a.1、企业工龄（单位：年）= 员工信息中的企业工作年限
        BigDecimal comServiceYear = empCardField != null ? (BigDecimal) empCardField.get("comserviceyear") : null;
        // ensureNonNegative maps null or negative values to zero. For example, -0.5 becomes 0 and
        // 3.2 stays 3.2.
        dto.setEntServiceLen(ensureNonNegative(comServiceYear));

        //a.2、首次参加社会工作（单位：年）= 员工信息界面中的首次参加社会工作年限
        BigDecimal socialWorkAge = empCardField != null ? (BigDecimal) empCardField.get("socialworkage") : null;
        dto.setServiceLen(ensureNonNegative(socialWorkAge));

        //b.1 所在职级/职等的年数（单位：年）：如果基于“职等”考核，则为人员在【当前职等】的时长；如果基于“职级”考核，则为人员在【当前职级】的时长；时长=截止日期与员工当前任职开始日期的年份差值。
        if (empJobRelDy != null && deadlineDate != null) {
            Date gradeStartDate = empJobRelDy.getDate("startdate");
            // A duration is computed only when dayBefore reports the start date ahead of the
            // deadline. Otherwise both durations stay null.
            if (gradeStartDate != null && HRDateTimeUtils.dayBefore(gradeStartDate, deadlineDate)) {
                BigDecimal yearDiff = DateTimeUtils.getYearDiff(gradeStartDate, deadlineDate);
                // Only the LEVEL code selects levelDuration. Any other basedOn value, including
                // null, fills gradeDuration, which matches how queryRankStandardAndEligibility
                // reads basedOn.
                if (HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode())) {
                    dto.setLevelDuration(yearDiff);
                } else {
                    dto.setGradeDuration(yearDiff);
                }
            }
        }

        //b.2、员工年龄（单位：年）：出生日期至截止日期的月数除以 12，按周岁计。
        if (birthday != null && deadlineDate != null && HRDateTimeUtils.dayBefore(birthday, deadlineDate)) {
            int months = DateTimeUtils.getMonths(birthday, deadlineDate, false);
            // Integer division truncates to completed years. For example, 430 months gives 430 /
            // 12 = 35, not 35.8.
            dto.setAge(months / 12);
        }
    }

    /**
     * 查询晋升资格条件、审批表与任职资格分录，填充至 DTO 中
     *
     * @param dto           员工信息 DTO
     * @param supJobId      岗位晋升后岗位 ID
     * @param supJobGradeId 晋升后职等/职级 ID
     * @param basedOn       按“职等”/“职级”考核标识
     */
    private static void queryRankStandardAndEligibility(EmployeeInfoDTO dto, Long supJobId, Long supJobGradeId, String basedOn) {
        try {
            //晋升资格中基于的晋升类别参数
            boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
            // The rank-standard entries and the eligibility entries name their grade and level
            // references differently, so each lookup gets its own field path.
            String rankRevField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
            String eligibilityField = isBasedOnGrade ? "jobgradevid.id" : "joblevelvid.id";

            //通过岗位信息，获取到晋升资格条件信息
            Map<Long, DynamicObject> rankStandardMap =
                    IRankStandardDomainService.getInstance().queryRankStandardByJobIds("", Collections.singletonList(supJobId));
            DynamicObject rankStandard = rankStandardMap != null ? rankStandardMap.get(supJobId) : null;
            if (rankStandard == null) {
                // With no rank standard for the job, the method returns here and leaves the rank
                // standard, review form and eligibility entry IDs all null.
                return;
            }
            dto.setRankStandardId(rankStandard.getLong("id"));

            // 查询职等匹配的审批表
            if (supJobGradeId != null && supJobGradeId > 0) {
                DynamicObjectCollection rankStdEntry = rankStandard.getDynamicObjectCollection("rankstdrentry");
                // Takes the review form of the first entry whose grade or level ID equals
                // supJobGradeId. A null or non-positive result leaves reviewFormId unset.
                Long reviewFormId = rankStdEntry.stream()
                        .filter(dy -> supJobGradeId.equals(dy.getLong(rankRevField)))
                        .map(dy -> dy.getLong("reviewformv.id"))
                        .findFirst()
                        .orElse(null);
                if (reviewFormId != null && reviewFormId > 0) {
                    dto.setReviewFormId(reviewFormId);
                }
            }

            //查询任职资格中与职等/职级匹配的分录
            Long eligibilityId = rankStandard.getLong("eligilibityv.id");
            if (eligibilityId != null && eligibilityId > 0 && supJobGradeId != null && supJobGradeId > 0) {
                Map<Long, DynamicObject> eligibilityMap =
                        IEligibilityDomainService.getInstance().queryEligibilitysById("", Collections.singletonList(eligibilityId));
                DynamicObject eligibility = eligibilityMap != null ? eligibilityMap.get(eligibilityId) : null;
                if (eligibility != null) {
                    DynamicObjectCollection eligibilityEntry = eligibility.getDynamicObjectCollection("eligibilityentry");
                    if (eligibilityEntry != null) {
                        DynamicObject matchedEntry = eligibilityEntry.stream()
                                .filter(dy -> supJobGradeId.equals(dy.getLong(eligibilityField)))
                                .findFirst()
                                .orElse(null);
                        if (matchedEntry != null) {
                            dto.setEligibilityEntryId(matchedEntry.getLong("id"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged but not rethrown, so fillEmployeeInfo still returns whatever was
            // set before the failure.
            LOGGER.error("queryRankStandardAndEligibility error, supJobId:{}", supJobId, e);
        }
    }

    /**
     * 解析当前登录用户，填充处理人员工 ID 与用户 ID。
     * 若映射表无数据，则仅将当前用户 ID 设置到 DTO 中。
     *
     * @param dto 员工信息 DTO
     */
    private static void resolveProHandler(EmployeeInfoDTO dto) {
        try {
            long currUserId = RequestContext.get().getCurrUserId();
            // The user ID is stored before the mapping lookup, so it is kept even if that lookup
            // throws.
            dto.setProHandlerSysId(currUserId);
            Map<Long, Long> userToEmpMap = IEmployeeService.getInstance().getEmpUserIdMapping(Collections.singletonList(currUserId), EmpUserMappingEnum.EMP_BY_USER);
            if (HRMapUtils.isNotEmpty(userToEmpMap)) {
                Long empId = userToEmpMap.get(currUserId);
                // A null, zero or negative mapped ID is ignored, which leaves proHandlerId null.
                if (empId != null && empId > 0) {
                    dto.setProHandlerId(empId);
                }
            }
        } catch (Exception e) {
            // The error is swallowed, so a failure in handler resolution never aborts the fill.
            LOGGER.error("resolveProHandler error", e);
        }
    }

    /**
     * 从员工任职记录中筛选对应员工的任职记录。
     */
    private static DynamicObject findEmpJobRelByEmployeeId(DynamicObject[] empJobRelDys, long employeeId) {
        // Returns null for a null or empty array, which callers treat as "no job relation".
        if (HRArrayUtils.isEmpty(empJobRelDys)) {
            return null;
        }
        return Arrays.stream(empJobRelDys)
                .filter(dy -> dy.getLong("employee.id") == employeeId)
                .findFirst()
                .orElse(null);
    }

    /**
     * 若值为负数返回 0，若为 null 返回 0，否则返回原值。
     */
    private static BigDecimal ensureNonNegative(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // A compareTo result above zero means the value is negative. Because compareTo ignores
        // scale, an input of 0.00 is returned unchanged.
        return BigDecimal.ZERO.compareTo(value) > 0 ? BigDecimal.ZERO : value;
    }
}
