// Stand-in for the platform's ValidatorEnum: the validator slots a bill-import plugin may fill.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    CUSTOM_VALIDATOR
}
