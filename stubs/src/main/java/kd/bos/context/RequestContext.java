// Stand-in for the platform's RequestContext: the current user and org, from the script's setting
// "user": {"id", "name", "number", "orgId"}.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Host.userId();
    }

    public String getUserName() {
        return user().getString("name");
    }

    public long getOrgId() {
        return user().getLongValue("orgId");
    }

    private static JSONObject user() {
        Object user = Host.setting("user");
        return user instanceof JSONObject ? (JSONObject) user : new JSONObject();
    }
}
