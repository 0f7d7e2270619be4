/*
 * Exposes the two review form types used here, score entry and star scoring, as their stored
 * reviewtype codes 20 and 40.
 */
package kd.tdc.tjga.common.enums.reviewform;

/**
 * 评审表单类型，即 tjga_reviewform.reviewtype 的取值（10 选项、30 星级，代码未用到）
 */
public enum ReviewFormTypeEnum {

    /** 输入分数 */
    SCORE("20"),
    /** 星级评分 */
    STAR_SCORE("40");

    private final String reviewType;

    ReviewFormTypeEnum(String reviewType) {
        this.reviewType = reviewType;
    }

    public String getReviewType() {
        return reviewType;
    }
}
