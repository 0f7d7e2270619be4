/*
 * Defines the single judge evaluation way, item by item plus an overall verdict, stored as code
 * 10.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评委评价方式，即职级标准评审分录 judgeevalway 的取值
 */
public enum JudgeEvalWayEnum {

    /** 按指标项逐项评价并综合评价 */
    EVALUATION_ITEM_GENERAL("10");

    private final String value;

    JudgeEvalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
