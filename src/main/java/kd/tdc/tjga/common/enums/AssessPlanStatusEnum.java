package kd.tdc.tjga.common.enums;

/**
 * 评定方案状态，即 tjga_assessplan.planstatus 的取值
 */
public enum AssessPlanStatusEnum {

    ASSESSING("1");

    private final String value;

    AssessPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
