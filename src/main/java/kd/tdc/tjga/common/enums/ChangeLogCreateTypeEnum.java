/*
 * Maps the three kinds of change-log entry, adding, removing and restoring a person, to the stored
 * codes 10, 20 and 30.
 */
package kd.tdc.tjga.common.enums;

/**
 * 调整日志的调整类型，即 tjga_changelog.createtype 的取值
 */
public enum ChangeLogCreateTypeEnum {

    /** 新增人员 */
    ADD("10"),
    /** 移除人员 */
    REMOVE("20"),
    /** 恢复人员 */
    RESTORE("30");

    private final String value;

    ChangeLogCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
