/*
 * Holds the only employee evaluation way defined here, rating by indicator items alone, under
 * stored code 10.
 */
package kd.tdc.tjga.common.enums;

/**
 * 员工评价方式，即职级标准评审分录 employeeevalway 的取值
 */
public enum EmployeeEvalWayEnum {

    /** 仅按指标项评价 */
    EVALUATION_ONLY_ITEM("10");

    private final String value;

    EmployeeEvalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
