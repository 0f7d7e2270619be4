/*
 * Serializable bean with the id, name and type of an evaluation dimension; the id is a primitive
 * long that defaults to 0, while name and type stay null until set.
 */
package kd.tdc.tjga.common.entity;

import java.io.Serializable;

/**
 * 评价维度参数：维度的id、名称与类型，随页面参数序列化传给能力项分布页
 */
public class RealEvalDimParamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 维度id */
    private long id;

    /** 维度名称 */
    private String name;

    /** 维度类型 */
    private String type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
