/*
 * Links each star-style review form type to the key prefix of its rating controls;
 * getEnumByFormType finds the prefix from a form's reviewtype.
 */
package kd.tdc.tjga.common.enums.reviewform;

/**
 * 星级类评审表单：评审表单类型与指标项评价页中评分控件标识的前缀，
 * 评价页以“前缀 + 星数 + -value”为键在页面缓存中记下所选星数
 */
public enum ReviewStarEntityEnum {

    /** 星级 */
    STAR("30", "rateap"),
    /** 星级评分 */
    STAR_SCORE("40", "scorerateap");

    private final String formType;

    private final String rateApPrefix;

    ReviewStarEntityEnum(String formType, String rateApPrefix) {
        this.formType = formType;
        this.rateApPrefix = rateApPrefix;
    }

    public String getRateApPrefix() {
        return rateApPrefix;
    }

    /**
     * 按评审表单类型取星级类型
     *
     * @param formType 评审表单类型 reviewtype
     * @return 星级类型，非星级类表单为 null
     */
    public static ReviewStarEntityEnum getEnumByFormType(String formType) {
        // Linear scan with the constant's code as receiver, so null or a non-star type such as
        // "20" returns null, while "40" returns STAR_SCORE with prefix scorerateap.
        for (ReviewStarEntityEnum starEntity : values()) {
            if (starEntity.formType.equals(formType)) {
                return starEntity;
            }
        }
        return null;
    }
}
