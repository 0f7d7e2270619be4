/*
 * Holds the values the branch job-grade promotion form fills in automatically for one employee:
 * current job, grade, level, org and company IDs, service lengths, durations and age, the handler
 * IDs, and the IDs of the matched rank standard, review form, eligibility entry and diploma.
 * EmployeeInfoFillService creates a fresh instance per call and only sets the fields it could
 * resolve. Object fields it could not resolve stay null. The int age stays 0.
 */
package kd.tdc.tjga.formplugin.web.promotion.dto;

import java.math.BigDecimal;

/**
 * 分行JobGradePromotion 自动填充员工信息的传输对象
 */
public class EmployeeInfoDTO {
    private Long adminOrgId;
    private Long companyId;

    private Long currJobId;

    private Long currJobGradeId;

    private Long currJobLevelId;

    /**
     * Enterprise service years. The fill service always sets this field, and it is never null or
     * negative: a missing or negative source value becomes zero.
     */
    private BigDecimal entServiceLen;

    /**
     * Social work years. Like entServiceLen, it is always set, floored at zero, and never null.
     */
    private BigDecimal serviceLen;

    /**
     * In a single fill, at most one of gradeDuration and levelDuration is set, chosen by the
     * plan's basedon value. The other one stays null.
     */
    private BigDecimal gradeDuration;

    private BigDecimal levelDuration;

    /**
     * Completed years. Being a primitive, it reads 0 both when the age was computed as zero and
     * when the birthday or deadline was missing.
     */
    private int age;

    /**
     * ID of the current login user. It is set even when no employee mapping exists for that user.
     */
    private Long proHandlerSysId;

    /**
     * Employee mapped from the login user. It stays null when there is no mapping or the mapped ID
     * is not positive.
     */
    private Long proHandlerId;

    //人才档案
    private Long talentFileId;

    private Long empPosRelId;

    /**
     * Set only when a promotion job was given and a rank standard exists for it. The review form
     * and eligibility entry IDs depend on this lookup.
     */
    private Long rankStandardId;

    private Long reviewFormId;

    private Long eligibilityEntryId;

    private Long diplomaId;

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCurrJobId() {
        return currJobId;
    }

    public void setCurrJobId(Long currJobId) {
        this.currJobId = currJobId;
    }

    public Long getCurrJobGradeId() {
        return currJobGradeId;
    }

    public void setCurrJobGradeId(Long currJobGradeId) {
        this.currJobGradeId = currJobGradeId;
    }

    public Long getCurrJobLevelId() {
        return currJobLevelId;
    }

    public void setCurrJobLevelId(Long currJobLevelId) {
        this.currJobLevelId = currJobLevelId;
    }

    public BigDecimal getEntServiceLen() {
        return entServiceLen;
    }

    public void setEntServiceLen(BigDecimal entServiceLen) {
        this.entServiceLen = entServiceLen;
    }

    public BigDecimal getServiceLen() {
        return serviceLen;
    }

    public void setServiceLen(BigDecimal serviceLen) {
        this.serviceLen = serviceLen;
    }

    public BigDecimal getGradeDuration() {
        return gradeDuration;
    }

    public void setGradeDuration(BigDecimal gradeDuration) {
        this.gradeDuration = gradeDuration;
    }

    public BigDecimal getLevelDuration() {
        return levelDuration;
    }

    public void setLevelDuration(BigDecimal levelDuration) {
        this.levelDuration = levelDuration;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Long getProHandlerSysId() {
        return proHandlerSysId;
    }

    public void setProHandlerSysId(Long proHandlerSysId) {
        this.proHandlerSysId = proHandlerSysId;
    }

    public Long getProHandlerId() {
        return proHandlerId;
    }

    public void setProHandlerId(Long proHandlerId) {
        this.proHandlerId = proHandlerId;
    }

    public Long getTalentFileId() {
        return talentFileId;
    }

    public void setTalentFileId(Long talentFileId) {
        this.talentFileId = talentFileId;
    }

    public Long getEmpPosRelId() {
        return empPosRelId;
    }

    public void setEmpPosRelId(Long empPosRelId) {
        this.empPosRelId = empPosRelId;
    }

    public Long getRankStandardId() {
        return rankStandardId;
    }

    public void setRankStandardId(Long rankStandardId) {
        this.rankStandardId = rankStandardId;
    }

    public Long getReviewFormId() {
        return reviewFormId;
    }

    public void setReviewFormId(Long reviewFormId) {
        this.reviewFormId = reviewFormId;
    }

    public Long getEligibilityEntryId() {
        return eligibilityEntryId;
    }

    public void setEligibilityEntryId(Long eligibilityEntryId) {
        this.eligibilityEntryId = eligibilityEntryId;
    }

    public Long getDiplomaId() {
        return diplomaId;
    }

    public void setDiplomaId(Long diplomaId) {
        this.diplomaId = diplomaId;
    }
}
