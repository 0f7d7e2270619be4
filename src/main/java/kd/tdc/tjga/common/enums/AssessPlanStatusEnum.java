/*
 * Maps each assessment plan status to the single-digit code stored in planstatus; getValue returns
 * that code, and there is no lookup from code back to constant.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评定方案状态，即 tjga_assessplan.planstatus 的取值
 */
public enum AssessPlanStatusEnum {

    /** 暂存 */
    SAVE("0"),
    /** 进行中 */
    ASSESSING("1"),
    /** 已结束 */
    COMPLETED("2"),
    /** 已终止 */
    BREAKUP("3");

    private final String value;

    AssessPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
