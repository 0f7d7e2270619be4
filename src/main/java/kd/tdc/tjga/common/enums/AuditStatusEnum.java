package kd.tdc.tjga.common.enums;

/**
 * 单据状态，即 billstatus 的取值
 */
public enum AuditStatusEnum {

    /** 暂存 */
    STATUS_SAVE("A"),
    /** 已提交 */
    STATUS_SUBMIT("B"),
    /** 审核通过 */
    STATUS_AUDITPASS("C"),
    /** 审核中 */
    STATUS_AUDITING("D"),
    /** 审核不通过 */
    STATUS_AUDITNOTPASS("E"),
    /** 废弃 */
    STATUS_DISCARD("F"),
    /** 驳回待提交 */
    STATUS_REJECTTOSUBMIT("G");

    private final String code;

    AuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取单据状态
     *
     * @param code 单据状态编码
     * @return 单据状态，编码未知时为 null
     */
    public static AuditStatusEnum getAuditStatusEnumByCode(String code) {
        for (AuditStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
