/*
 * Pairs each assessment basis with its stored code and its Chinese display name; getNameByCode
 * turns a stored code back into that name.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评定依据：按职等或按职级，系统参数 tjga/basedon 与评定方案的 basedon 取其编码
 */
public enum BasedOnEnum {

    GRADE("20", "职等"),
    LEVEL("10", "职级");

    private final String code;

    private final String name;

    BasedOnEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取名称
     *
     * @param code 评定依据编码
     * @return 名称（职等/职级），编码未知时为 null
     */
    public static String getNameByCode(String code) {
        // Compares with the constant's code as receiver, so a null code finds no match and yields
        // null instead of throwing; for example "10" returns the level name.
        for (BasedOnEnum basedOn : values()) {
            if (basedOn.code.equals(code)) {
                return basedOn.name;
            }
        }
        return null;
    }
}
