// Stand-in for the platform SDK's ExtPluginFactory: the partner plugins of an extension point, registered in
// the runner's setting "extPlugins": {"<interface FQN>": ["<class FQN>", ...]}.
package kd.sdk.plugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

public final class ExtPluginFactory {

    private ExtPluginFactory() {
    }

    /** New instances of the plugins registered for the extension point; none when there are none. */
    public static <T> List<T> getPlugins(Class<T> extPoint) {
        List<T> plugins = new ArrayList<>();
        JSONObject registered = (JSONObject) Host.setting("extPlugins");
        if (registered == null || registered.getJSONArray(extPoint.getName()) == null) {
            return plugins;
        }
        for (Object className : registered.getJSONArray(extPoint.getName())) {
            try {
                plugins.add(extPoint.cast(Class.forName(className.toString()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create extension plugin " + className, e);
            }
        }
        return plugins;
    }
}
