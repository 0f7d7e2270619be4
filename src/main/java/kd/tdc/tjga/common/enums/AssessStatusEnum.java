/*
 * Maps the application's assessment states to their stored codes; a stored 30 has no constant
 * here, so no value of this enum matches it.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评定状态，即申报单 assessstatus 的取值（30 为已完成，代码未用到）
 */
public enum AssessStatusEnum {

    /** 待申报 */
    WAITAPPLY("10"),
    /** 流程中 */
    PROCESSING("20"),
    /** 已终止 */
    BREAKUP("40");

    private final String value;

    AssessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
