/*
 * Maps the five review-arrangement states to the stored codes 10 to 50; only the code string is
 * exposed, through getStatus, and there is no reverse lookup.
 */
package kd.tdc.tjga.common.enums.examarrange;

/**
 * 评审安排状态，即 tjga_examschedule.examinestatus 的取值。
 * 评估分录、裁决人分录的状态也与之比较：待评议（10）对应待安排，已评议（20）对应已安排
 */
public enum ExamArrangeStatusEnum {

    /** 待安排 */
    NOT_ARRANGED("10"),
    /** 已安排（进行中） */
    ARRANGED("20"),
    /** 已终止 */
    TERMINATED("30"),
    /** 待启动 */
    NOT_START("40"),
    /** 已完成 */
    COMPLETED("50");

    private final String status;

    ExamArrangeStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
