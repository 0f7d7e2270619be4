// Stand-in for the platform SDK's UpdateShowTextMapEventArgs: the show-text templates an eligibility extension
// may change.
package kd.sdk.tdc.tjga.business.extpoint.eligibility;

import java.util.Map;

public class UpdateShowTextMapEventArgs {

    private final Map<String, String> map;

    /** @param map field key to String.format template; changed in place by the plugins */
    public UpdateShowTextMapEventArgs(Map<String, String> map) {
        this.map = map;
    }

    public Map<String, String> getMap() {
        return map;
    }
}
