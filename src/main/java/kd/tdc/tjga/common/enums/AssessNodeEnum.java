/*
 * Maps each assessment node to its stored two-digit code; the codes rise by ten in declaration
 * order, from personal application (10) to result approval (50).
 */
package kd.tdc.tjga.common.enums;

/**
 * 评定节点，即申报单 assessnode 的取值
 */
public enum AssessNodeEnum {

    /** 个人申报 */
    EMPAPPLY("10"),
    /** 资料复核 */
    DATAREVIEW("20"),
    /** 评审安排 */
    REVIEW_ARRANGE("30"),
    /** 评审评议 */
    REVIEW("40"),
    /** 结果报批 */
    RESULT_APPROVAL("50");

    private final String value;

    AssessNodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
