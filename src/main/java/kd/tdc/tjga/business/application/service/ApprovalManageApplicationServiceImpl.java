/*
 * Keeps a process-wide, in-memory record of which page ids are showing a given bill. Entries are
 * keyed by the entity number and bill id joined with "#". Adding creates the key's set on first
 * use, and deleting removes the key once its last page is gone.
 */
package kd.tdc.tjga.business.application.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单据详情页面记录实现：按“单据标识#单据id”保存打开的页面id
 */
public class ApprovalManageApplicationServiceImpl implements IApprovalManageApplicationService {

    private static final Map<String, Set<String>> DETAIL_PAGES = new ConcurrentHashMap<>(16);

    @Override
    public void addDetailPageRecord(String entityNumber, long pkId, String pageId) {
        DETAIL_PAGES.computeIfAbsent(entityNumber + "#" + pkId, key -> ConcurrentHashMap.newKeySet()).add(pageId);
    }

    @Override
    public void deleteDetailPageRecord(String entityNumber, long pkId, String pageId) {
        DETAIL_PAGES.computeIfPresent(entityNumber + "#" + pkId, (key, pages) -> {
            pages.remove(pageId);
            // Returning null from computeIfPresent removes the key, so a bill whose last page
            // closes leaves no empty set behind. Deleting an unknown key or page changes nothing.
            return pages.isEmpty() ? null : pages;
        });
    }
}
