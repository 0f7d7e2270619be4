/*
 * Defines only the keep-grade and keep-level system suggestions, codes 10 and 20, which match the
 * nominator's advice codes.
 */
package kd.tdc.tjga.common.enums;

/**
 * 系统晋升建议，即 sysproadvice 的取值，与提名人晋升建议同码
 */
public enum SysProAdviceEnum {

    /** 维持职等 */
    APPLY_TYPE_KEEP_GRADE("10"),
    /** 维持职级 */
    APPLY_TYPE_KEEP_LEVEL("20");

    private final String value;

    SysProAdviceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
