package kd.tdc.tjga.common.enums;

/**
 * 决议状态，即裁决评估 examinestatus 与裁决人分录 deciderstatus 的取值
 */
public enum DeciderStatusEnum {

    /** 待决议 */
    WAIT_EXAM("10"),
    /** 已决议 */
    ALREADY_EXAM("20"),
    /** 已终止 */
    ALREADY_TERMINATE("30");

    private final String value;

    DeciderStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
