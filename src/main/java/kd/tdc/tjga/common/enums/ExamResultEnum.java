/*
 * Maps the review outcomes pass and fail to the stored examres codes 10 and 20.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评议结果，即评估分录 examres 的取值
 */
public enum ExamResultEnum {

    /** 通过 */
    PASS("10"),
    /** 不通过 */
    NO_PASS("20");

    private final String value;

    ExamResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
