/*
 * Holds the evaluation data of one capability item in a grade standard as a serializable bean: the
 * item, its root dimension, the required capability rank with its definition, and a weight. Values
 * come in either through the full constructor or through the no-argument constructor plus setters,
 * and the getters read them back unchanged. No field is checked or defaulted, so the 0 rank id and
 * -1 weight markers described on the fields exist only when whoever fills the bean supplies them.
 */
package kd.tdc.tjga.common.entity;

import java.io.Serializable;

/**
 * 指标项评价参数：职级标准中一个能力项的评价信息，序列化为 JSON 传给评审评议页 tjga_evaluation
 */
public class CapItemEvalParamInfo implements Serializable {

    /**
     * Fixed serial version used by Java serialization; a stream written with a different value
     * fails to deserialize into this class.
     */
    private static final long serialVersionUID = 1L;

    /** 能力项id */
    private Long capItemId;

    /** 能力项名称 */
    private String capItemName;

    /** 能力项所属一级维度（根分组）id */
    private Long capacityGroupId;

    /** 能力项所属一级维度（根分组）名称 */
    private String capacityGroupName;

    /** 能力等级id，未配置时为 0 */
    private Long caprankId;

    /** 能力等级名称 */
    private String caprankName;

    /** 能力等级定义 */
    private String caprankDefinition;

    /** 权重，未启用权重时为 -1 */
    private Integer weight;

    /**
     * JSON 反序列化用
     */
    public CapItemEvalParamInfo() {
    }

    /**
     * Stores whatever it receives, nulls included, without checks; per the field comments, 0 marks
     * an unconfigured rank and -1 marks weights switched off.
     */
    public CapItemEvalParamInfo(Long capItemId, String capItemName, Long capacityGroupId, String capacityGroupName,
                                Long caprankId, String caprankName, String caprankDefinition, Integer weight) {
        this.capItemId = capItemId;
        this.capItemName = capItemName;
        this.capacityGroupId = capacityGroupId;
        this.capacityGroupName = capacityGroupName;
        this.caprankId = caprankId;
        this.caprankName = caprankName;
        this.caprankDefinition = caprankDefinition;
        this.weight = weight;
    }

    public Long getCapItemId() {
        return capItemId;
    }

    public void setCapItemId(Long capItemId) {
        this.capItemId = capItemId;
    }

    public String getCapItemName() {
        return capItemName;
    }

    public void setCapItemName(String capItemName) {
        this.capItemName = capItemName;
    }

    public Long getCapacityGroupId() {
        return capacityGroupId;
    }

    public void setCapacityGroupId(Long capacityGroupId) {
        this.capacityGroupId = capacityGroupId;
    }

    public String getCapacityGroupName() {
        return capacityGroupName;
    }

    public void setCapacityGroupName(String capacityGroupName) {
        this.capacityGroupName = capacityGroupName;
    }

    public Long getCaprankId() {
        return caprankId;
    }

    public void setCaprankId(Long caprankId) {
        this.caprankId = caprankId;
    }

    public String getCaprankName() {
        return caprankName;
    }

    public void setCaprankName(String caprankName) {
        this.caprankName = caprankName;
    }

    public String getCaprankDefinition() {
        return caprankDefinition;
    }

    public void setCaprankDefinition(String caprankDefinition) {
        this.caprankDefinition = caprankDefinition;
    }

    /**
     * Returns the boxed weight as stored, so it is null when only the no-argument constructor ran;
     * check for -1 before using it as a real weight.
     */
    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
