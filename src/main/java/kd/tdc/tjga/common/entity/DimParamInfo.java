/*
 * Mutable holder for a single value, the id of the root dimension that a capability item belongs
 * to; it stays null until set.
 */
package kd.tdc.tjga.common.entity;

/**
 * 维度参数：能力项所在维度的一级维度
 */
public class DimParamInfo {

    /** 一级维度（根分组）id */
    private Long firstLevelDimId;

    public Long getFirstLevelDimId() {
        return firstLevelDimId;
    }

    public void setFirstLevelDimId(Long firstLevelDimId) {
        this.firstLevelDimId = firstLevelDimId;
    }
}
