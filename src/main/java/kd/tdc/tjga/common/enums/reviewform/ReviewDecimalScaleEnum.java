/*
 * Maps the decimal places of a review form to constants whose stored value is the digit itself.
 */
package kd.tdc.tjga.common.enums.reviewform;

/**
 * 评审表单的小数位数，即 tjga_reviewform.decimal 的取值。
 * 名称即取值（小数位数），也是自评分数列 selfassresvalue 标识的后缀
 */
public enum ReviewDecimalScaleEnum {

    SCALE_0("0"),
    SCALE_1("1"),
    SCALE_2("2");

    private final String value;

    ReviewDecimalScaleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值取名称（小数位数）
     *
     * @param value 小数位数取值
     * @return 名称，取值未知时为 null
     */
    public static String getNameByValue(String value) {
        // Returns the matching constant's value, which equals the input, so the call only tests
        // membership: "1" gives "1", while "3" or null gives null.
        for (ReviewDecimalScaleEnum scale : values()) {
            if (scale.value.equals(value)) {
                return scale.value;
            }
        }
        return null;
    }
}
