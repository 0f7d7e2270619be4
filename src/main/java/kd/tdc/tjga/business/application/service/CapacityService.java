/*
 * Maps capacity items to their top-level dimension, which is the root of the group tree that the
 * item's group belongs to. Both public methods use one private walker. The walker loads the
 * requested items plus the parent link of every group, then climbs from each item's group up to
 * the root. One method returns the distinct root ids in input order; the other wraps each root id
 * in a parameter object per item.
 */
package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;

/**
 * 能力素质服务：能力项（hbss_capacityitem）所属的一级维度（能力素质分组 hbss_capacitygroup 的根分组）
 */
public final class CapacityService {

    private static final HRBaseServiceHelper CAPACITY_ITEM_HELPER = new HRBaseServiceHelper("hbss_capacityitem");

    private static final HRBaseServiceHelper CAPACITY_GROUP_HELPER = new HRBaseServiceHelper("hbss_capacitygroup");

    private CapacityService() {
    }

    /**
     * 能力项的一级维度id，按能力项顺序去重
     *
     * @param capacityItemIds 能力项id
     * @return 一级维度id（可修改的列表）
     */
    public static List<Long> getAllFirstDimIdsByItemIds(List<Long> capacityItemIds) {
        Map<Long, Long> firstDimByItem = firstDimByItem(capacityItemIds);
        // The mapping follows input order. Items not found (null) and roots equal to 0 are
        // dropped, and duplicates are removed. For example, items a, b, c with roots 7, 7, 9 give
        // [7, 9].
        return capacityItemIds.stream().map(firstDimByItem::get).filter(id -> id != null && id != 0L).distinct()
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 能力项的维度信息
     *
     * @param itemVersionIds 能力项（版本）id
     * @return 能力项id → 维度信息（一级维度id）
     */
    public static Map<Long, ItemRefParamInfo> getDimInfoByItems(List<Long> itemVersionIds) {
        Map<Long, ItemRefParamInfo> result = new HashMap<>(itemVersionIds.size());
        // Only items returned by the query appear in the result, so ids that were not found are
        // absent from the map.
        firstDimByItem(itemVersionIds).forEach((itemId, firstDimId) -> {
            DimParamInfo dimParamInfo = new DimParamInfo();
            dimParamInfo.setFirstLevelDimId(firstDimId);
            ItemRefParamInfo itemRefParamInfo = new ItemRefParamInfo();
            itemRefParamInfo.setDimParamInfo(dimParamInfo);
            result.put(itemId, itemRefParamInfo);
        });
        return result;
    }

    /**
     * 能力项id → 所属分组沿上级找到的根分组id
     */
    private static Map<Long, Long> firstDimByItem(List<Long> itemIds) {
        DynamicObject[] items = CAPACITY_ITEM_HELPER.query("id,group", new QFilter[]{new QFilter("id", "in", itemIds)});
        // All groups are loaded, not just the ones needed, so each climb is an in-memory lookup.
        // If a group id appears twice, its first parent is kept.
        Map<Long, Long> parentByGroup = Arrays.stream(CAPACITY_GROUP_HELPER.query("id,parent", new QFilter[0]))
                .collect(Collectors.toMap(group -> group.getLong("id"), group -> group.getLong("parent.id"), (a, b) -> a));
        Map<Long, Long> result = new HashMap<>(items.length);
        for (DynamicObject item : items) {
            long groupId = item.getLong("group.id");
            // The climb stops at a group whose parent is 0 or that is missing from the map. For
            // example, group 5 with parent 3, whose parent is 0, yields 3.
            while (parentByGroup.getOrDefault(groupId, 0L) != 0L) {
                groupId = parentByGroup.get(groupId);
            }
            result.put(item.getLong("id"), groupId);
        }
        return result;
    }
}
