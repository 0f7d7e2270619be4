/*
 * Maps whether a review form is scored to the stored isscore flags, 1 for scored and 0 for
 * unscored.
 */
package kd.tdc.tjga.common.enums.reviewform;

/**
 * 评审表单是否计分，即 tjga_reviewform.isscore 的取值
 */
public enum ReviewFormIsScoreEnum {

    /** 计分 */
    SCORE("1"),
    /** 不计分 */
    NO_SCORE("0");

    private final String value;

    ReviewFormIsScoreEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
