// Stand-in host part: reads the forms and entities of metadata/<id>.json, the way the platform reads its
// designer metadata, and builds their entity types.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Meta {

    private static final Map<String, Meta> CACHE = new HashMap<>();

    public final String id;
    public final List<String> plugins;
    public final List<String> listPlugins;
    /** list column keys, e.g. "promoentry.supjobgrade.name" */
    public final List<String> listColumns;
    /** common filter field names of the list */
    public final List<String> filterColumns;
    /** operation key to operation type */
    public final Map<String, String> operations;
    /** control key to control kind: label, image, button:operationKey */
    public final Map<String, String> controls;
    public final DynamicObjectType type;
    /** the whole file, for keys that only one part of the host reads */
    public final JSONObject json;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.plugins = list(json, "plugins");
        this.listPlugins = list(json, "listPlugins");
        this.listColumns = list(json, "listColumns");
        this.filterColumns = list(json, "filterColumns");
        this.operations = map(json, "operations");
        this.controls = map(json, "controls");
        this.type = buildType(id, json.getJSONObject("fields"));
    }

    /** The metadata of a form or entity; it fails when metadata/<id>.json is missing. */
    public static synchronized Meta of(String id) {
        Meta meta = find(id);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for form or entity '" + id + "'");
        }
        return meta;
    }

    /**
     * The type of an entity. An entity without a metadata file is plain base data with number and name.
     */
    public static synchronized DynamicObjectType type(String entity) {
        Meta meta = find(entity);
        if (meta != null) {
            return meta.type;
        }
        JSONObject fields = new JSONObject();
        fields.put("number", "text");
        fields.put("name", "text");
        return buildType(entity, fields);
    }

    private static Meta find(String id) {
        if (CACHE.containsKey(id)) {
            return CACHE.get(id);
        }
        Meta meta = null;
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in != null) {
                meta = new Meta(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + id, e);
        }
        CACHE.put(id, meta);
        return meta;
    }

    /**
     * Field specs: "text", "int", "long", "decimal", "date", "boolean", "basedata:entity", "combo:A|B",
     * {"entry": {fields}}, or {"type": spec, "default": value, "name": display name}.
     */
    private static DynamicObjectType buildType(String name, JSONObject fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id", "long", null, null, null, "id"));
        if (fields == null) {
            return type;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object spec = field.getValue();
            Object defaultValue = null;
            String displayName = key;
            if (spec instanceof JSONObject) {
                JSONObject object = (JSONObject) spec;
                if (object.containsKey("entry")) {
                    DynamicObjectType rowType = buildType(key, object.getJSONObject("entry"));
                    type.addProperty(new DynamicProperty(key, "entry", null, rowType, null, displayName));
                    continue;
                }
                defaultValue = object.get("default");
                displayName = object.getString("name") == null ? key : object.getString("name");
                spec = object.getString("type");
            }
            String[] parts = spec.toString().split(":", 2);
            String ref = "basedata".equals(parts[0]) ? parts[1] : null;
            type.addProperty(new DynamicProperty(key, parts[0], ref, null, defaultValue, displayName));
        }
        return type;
    }

    private static List<String> list(JSONObject json, String key) {
        List<String> values = new ArrayList<>();
        if (json.getJSONArray(key) != null) {
            json.getJSONArray(key).forEach(v -> values.add(v.toString()));
        }
        return values;
    }

    private static Map<String, String> map(JSONObject json, String key) {
        Map<String, String> values = new LinkedHashMap<>();
        if (json.getJSONObject(key) != null) {
            json.getJSONObject(key).forEach((k, v) -> values.put(k, v.toString()));
        }
        return values;
    }
}
