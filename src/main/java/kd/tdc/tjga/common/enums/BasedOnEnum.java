package kd.tdc.tjga.common.enums;

/**
 * 评定依据：按职等或按职级，系统参数 tjga/basedon 与评定方案的 basedon 取其编码
 */
public enum BasedOnEnum {

    GRADE("1"),
    LEVEL("2");

    private final String code;

    BasedOnEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
