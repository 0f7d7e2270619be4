// Stand-in for the platform's SessionManager: the user's session; what is put in it is logged.
package kd.bos.mvc;

import standin.Host;
import standin.Json;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void put(String key, Object value) {
        Host.effect("session " + key + " = " + Json.show(value));
    }
}
