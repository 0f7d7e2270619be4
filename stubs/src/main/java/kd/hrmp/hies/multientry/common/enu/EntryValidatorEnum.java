// Stand-in for the platform's EntryValidatorEnum: the validator slots an entry-import plugin may fill.
package kd.hrmp.hies.multientry.common.enu;

public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
