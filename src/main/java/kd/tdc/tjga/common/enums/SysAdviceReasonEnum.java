/*
 * Lists the reasons behind a system promotion suggestion, each mapped to a stored code from 10 to
 * 70 in steps of ten, ending with manual addition.
 */
package kd.tdc.tjga.common.enums;

/**
 * 系统建议原因，即 sysreason 的取值
 */
public enum SysAdviceReasonEnum {

    /** 满足普通通道条件 */
    PASS_COMMON("10"),
    /** 满足绿色通道条件 */
    PASS_GREEN("20"),
    /** 不满足条件 */
    NO_PASS("30"),
    /** 未配置晋升条件 */
    NO_CONDITION("40"),
    /** 已是最高职等 */
    GRADE_HIGHTEST("50"),
    /** 已是最高职级 */
    LEVEL_HIGHTEST("60"),
    /** 手动新增 */
    MANUAL_ADD("70");

    private final String value;

    SysAdviceReasonEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
