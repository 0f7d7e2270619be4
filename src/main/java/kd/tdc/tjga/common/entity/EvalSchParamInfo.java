/*
 * Mutable bean carrying the evaluation-scheme settings of one grade or level: the review form id,
 * the sum-score and judge evaluation codes, the grade id and the weight switch.
 */
package kd.tdc.tjga.common.entity;

/**
 * 评价方案参数：职级标准中一个职等（职级）的评价方案页的取值
 */
public class EvalSchParamInfo {

    /** 评审表单id */
    private long reviewFormvId;

    /** 是否计算总分 */
    private String isSumScore;

    /** 评委评价方式 */
    private String judgeEvalWay;

    /** 职等（职级）id */
    private Long currGradeId;

    /** 是否启用权重 */
    private boolean weightOn;

    /**
     * reviewFormvId is a primitive long, so an unset id reads as 0 rather than null, unlike the
     * boxed currGradeId.
     */
    public long getReviewFormvId() {
        return reviewFormvId;
    }

    public void setReviewFormvId(long reviewFormvId) {
        this.reviewFormvId = reviewFormvId;
    }

    public String getIsSumScore() {
        return isSumScore;
    }

    public void setIsSumScore(String isSumScore) {
        this.isSumScore = isSumScore;
    }

    public String getJudgeEvalWay() {
        return judgeEvalWay;
    }

    public void setJudgeEvalWay(String judgeEvalWay) {
        this.judgeEvalWay = judgeEvalWay;
    }

    public Long getCurrGradeId() {
        return currGradeId;
    }

    public void setCurrGradeId(Long currGradeId) {
        this.currGradeId = currGradeId;
    }

    public void setWeightOn(boolean weightOn) {
        this.weightOn = weightOn;
    }
}
