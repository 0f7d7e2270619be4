/*
 * Wraps a DimParamInfo so a capability item version can expose its dimension; the reference is
 * stored as given and may be null.
 */
package kd.tdc.tjga.common.entity;

/**
 * 能力项引用参数：能力项版本所在的维度
 */
public class ItemRefParamInfo {

    /** 能力项所在维度 */
    private DimParamInfo dimParamInfo;

    public DimParamInfo getDimParamInfo() {
        return dimParamInfo;
    }

    public void setDimParamInfo(DimParamInfo dimParamInfo) {
        this.dimParamInfo = dimParamInfo;
    }
}
