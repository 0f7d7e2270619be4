package kd.tdc.tjga.common.enums;

/**
 * 评议状态，即评审评议 examinestatus 与评估分录 examstatus 的取值
 */
public enum ExamStatusEnum {

    /** 待评议 */
    WAIT_EXAM("10"),
    /** 已评议 */
    ALREADY_EXAM("20"),
    /** 已终止 */
    ALREADY_TERMINATE("30");

    private final String value;

    ExamStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
