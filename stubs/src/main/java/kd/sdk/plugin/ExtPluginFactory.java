// Stand-in for the platform SDK's ExtPluginFactory: the partner plugins of an extension point, registered in
// the runner's setting "extPlugins": {"<interface FQN>": ["<class FQN>", ...]}.
package kd.sdk.plugin;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Meta;

public final class ExtPluginFactory {

    private ExtPluginFactory() {
    }

    /** New instances of the plugins registered for the extension point; none when there are none. */
    public static <T> List<T> getPlugins(Class<T> extPoint) {
        JSONObject registered = (JSONObject) Host.setting("extPlugins");
        return Meta.instances(registered == null ? null : registered.getJSONArray(extPoint.getName()));
    }
}
