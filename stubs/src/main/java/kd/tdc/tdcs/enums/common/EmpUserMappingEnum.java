// Stand-in for the platform's EmpUserMappingEnum: the direction of an employee/user id mapping.
package kd.tdc.tdcs.enums.common;

public enum EmpUserMappingEnum {
    /** user id to employee id */
    EMP_BY_USER
}
