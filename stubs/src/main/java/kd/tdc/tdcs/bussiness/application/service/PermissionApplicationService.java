// Stand-in for the platform's PermissionApplicationService: the current user's data filters, from the
// runner's setting "permissions": {"orgs": [ids the user may act on; all when absent],
// "denied": ["<entity>/<permItemId>", ...]}. A denied permission item lets no row pass.
package kd.tdc.tdcs.bussiness.application.service;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import standin.Host;

public final class PermissionApplicationService {

    private PermissionApplicationService() {
    }

    /** The data rule of the permission item: every row, or none when the item is denied. */
    public static QFilter dataRuleQfilter(String appId, String entityId, String permItemId) {
        QFilter filter = new QFilter("id", denied(entityId, permItemId) ? "in" : "not in", Collections.emptyList());
        Host.effect("permission: data rule of " + entityId + "/" + permItemId + ": " + filter);
        return filter;
    }

    /** The rows whose org field holds an org the user may act on for the permission item. */
    public static QFilter bosOrgQFilter(String appId, String entityId, String permItemId, String orgField) {
        JSONObject permissions = (JSONObject) Host.setting("permissions");
        QFilter filter;
        if (denied(entityId, permItemId)) {
            filter = new QFilter(orgField, "in", Collections.emptyList());
        } else if (permissions == null || permissions.getJSONArray("orgs") == null) {
            filter = new QFilter(orgField, "not in", Collections.emptyList());
        } else {
            filter = new QFilter(orgField, "in", permissions.getJSONArray("orgs").toJavaList(Long.class));
        }
        Host.effect("permission: orgs of " + entityId + "/" + permItemId + ": " + filter);
        return filter;
    }

    private static boolean denied(String entityId, String permItemId) {
        JSONObject permissions = (JSONObject) Host.setting("permissions");
        return permissions != null && permissions.getJSONArray("denied") != null
                && permissions.getJSONArray("denied").contains(entityId + "/" + permItemId);
    }
}
