// Stand-in for the platform's PermissionServiceHelper: answers from the script's setting "permissions":
// {"orgs": [org ids the user may act on; all when absent], "denied": ["<entity>/<permItemId>", ...]}.
// Each check is recorded.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.permission.api.HasPermOrgResult;
import standin.Host;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * userId and appId only go into the record here, so every user gets the same answer, whereas
     * the platform's check depends on the rights of the given user.
     */
    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        boolean allowed = !denied(entity, permItemId);
        Host.effect("permission: user " + userId + " " + entity + "/" + permItemId + " = " + allowed);
        return allowed;
    }

    /**
     * userId, orgViewType and appId are ignored here, unlike the platform, which gives the orgs of
     * that user.
     */
    public static HasPermOrgResult getAuthorizedBizOrg(long userId, String orgViewType, String appId, String entity,
                                                       String permItemId) {
        HasPermOrgResult result;
        JSONArray orgs = settings().getJSONArray("orgs");
        if (denied(entity, permItemId)) {
            result = new HasPermOrgResult(false, new ArrayList<>());
        } else if (orgs == null) {
            result = new HasPermOrgResult(true, new ArrayList<>());
        } else {
            result = new HasPermOrgResult(false, new ArrayList<>(orgs.toJavaList(Long.class)));
        }
        Host.effect("permission: user " + userId + " orgs of " + entity + "/" + permItemId + " = "
                + (result.hasAllOrgPerm() ? "all" : result.getHasPermOrgs()));
        return result;
    }

    private static boolean denied(String entity, String permItemId) {
        JSONArray denied = settings().getJSONArray("denied");
        return denied != null && denied.contains(entity + "/" + permItemId);
    }

    private static JSONObject settings() {
        Object settings = Host.setting("permissions");
        return settings instanceof JSONObject ? (JSONObject) settings : new JSONObject();
    }
}
