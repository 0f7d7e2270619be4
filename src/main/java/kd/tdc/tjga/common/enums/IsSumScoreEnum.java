/*
 * Maps whether a total score is computed to the stored codes: 10 computes it, 20 leaves it out.
 */
package kd.tdc.tjga.common.enums;

/**
 * 是否计算总分，即职级标准评审分录 issumscore 的取值
 */
public enum IsSumScoreEnum {

    /** 计算总分 */
    SUM_SCORE_YES("10"),
    /** 不计算总分（评审表单不计分） */
    SUM_SCORE_EMPTY("20");

    private final String value;

    IsSumScoreEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
