/*
 * Holds one capability item with its root group, plus the item and group ids before and after it.
 * The public ids are set in the constructor. The neighbours are set in pairs through setNext and
 * setPrev, are read through getters, and stay null until they are set.
 */
package kd.tdc.tjga.business.dto;

/**
 * 能力项导航节点：能力项及其所属根能力组，连同前一个、后一个能力项（按展示顺序首尾相连）
 */
public class CapItemDto {

    /**
     * 能力项id
     */
    public String itemId;

    /**
     * 根能力组id
     */
    public String rootGroupId;

    private String nextItemId;

    private String nextRootGroupId;

    private String prevItemId;

    private String prevRootGroupId;

    public CapItemDto(String itemId, String rootGroupId) {
        this.itemId = itemId;
        this.rootGroupId = rootGroupId;
    }

    /**
     * 设置后一个能力项
     *
     * @param itemId      能力项id
     * @param rootGroupId 根能力组id
     */
    public void setNext(String itemId, String rootGroupId) {
        // Both fields change together; no setter changes only one of them.
        this.nextItemId = itemId;
        this.nextRootGroupId = rootGroupId;
    }

    /**
     * 设置前一个能力项
     *
     * @param itemId      能力项id
     * @param rootGroupId 根能力组id
     */
    public void setPrev(String itemId, String rootGroupId) {
        this.prevItemId = itemId;
        this.prevRootGroupId = rootGroupId;
    }

    public String getNextItemId() {
        return nextItemId;
    }

    public String getNextRootGroupId() {
        return nextRootGroupId;
    }

    public String getPrevItemId() {
        return prevItemId;
    }

    public String getPrevRootGroupId() {
        return prevRootGroupId;
    }
}
