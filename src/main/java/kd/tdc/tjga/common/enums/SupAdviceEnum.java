package kd.tdc.tjga.common.enums;

/**
 * 提名人晋升建议，即 supadvice 的取值；系统晋升建议 sysproadvice 同义同码
 */
public enum SupAdviceEnum {

    /** 维持职等 */
    APPLY_TYPE_KEEP_GRADE("10"),
    /** 维持职级 */
    APPLY_TYPE_KEEP_LEVEL("20"),
    /** 逐级晋升 */
    APPLY_TYPE_STEP_UP("30"),
    /** 跳级晋升 */
    APPLY_TYPE_SKIP_UP("40");

    private final String value;

    SupAdviceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
