// Stand-in for the platform's ValidatorOrderEnum: when an import validator runs.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    /** after the platform's own checks (reference look-ups), so their row errors are in the log */
    AFTER
}
