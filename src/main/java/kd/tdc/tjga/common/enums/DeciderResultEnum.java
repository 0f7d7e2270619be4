package kd.tdc.tjga.common.enums;

/**
 * 决议结果，即裁决评估 deciderresult 的取值，评估结果 examres 同码
 */
public enum DeciderResultEnum {

    /** 通过 */
    PASS("10"),
    /** 不通过 */
    NOPASS("20");

    private final String value;

    DeciderResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
