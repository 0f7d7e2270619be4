/*
 * Maps the resend choice returned by the notification confirmation to codes, 1 to resend and 0 to
 * skip.
 */
package kd.tdc.tjga.common.enums;

/**
 * 结果通知是否重发，即通知确认框 reason 返回的取值
 */
public enum ReSendEnum {

    /** 已通知的再次发送 */
    RESEND("1"),
    /** 已通知的不再发送 */
    NORESEND("0");

    private final String value;

    ReSendEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
