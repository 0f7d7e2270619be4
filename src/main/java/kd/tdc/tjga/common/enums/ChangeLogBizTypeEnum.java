/*
 * Maps the two business types of a change log, promotion and nomination, to the stored codes 10
 * and 20.
 */
package kd.tdc.tjga.common.enums;

/**
 * 调整日志业务类型，即 tjga_changelog.biztype 的取值；提名的日志只给创建人看
 */
public enum ChangeLogBizTypeEnum {

    /** 晋升 */
    PROMOTION("10"),
    /** 提名 */
    NOMINATION("20");

    private final String value;

    ChangeLogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
