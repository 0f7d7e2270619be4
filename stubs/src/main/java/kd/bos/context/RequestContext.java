// Stand-in for the platform's RequestContext: the current user, set by the runner's script.
package kd.bos.context;

import standin.Host;

public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Host.userId();
    }
}
