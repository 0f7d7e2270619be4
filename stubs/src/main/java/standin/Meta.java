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

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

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
        this.type = buildType(id, json.getString("name") == null ? id : json.getString("name"), json.getJSONObject("fields"));
    }

    /** The metadata of a form or entity; it fails when metadata/<id>.json is missing. */
    public static synchronized Meta of(String id) {
        Meta meta = find(id);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for form or entity '" + id + "'");
        }
        return meta;
    }

    /** The table that keeps the rows of a form or entity: the entity its file names ("entity"), else its own. */
    public static synchronized String table(String id) {
        Meta meta = find(id);
        return meta == null || meta.json.getString("entity") == null ? id : meta.json.getString("entity");
    }

    /**
     * For an entity whose rows are the rows of another's entry ("entryOf": "X.entry", "parent": "field"):
     * {X, entry, field}; null for others.
     */
    public static synchronized String[] entryOf(String id) {
        Meta meta = find(id);
        if (meta == null || meta.json.getString("entryOf") == null) {
            return null;
        }
        String[] parts = meta.json.getString("entryOf").split("\\.");
        return new String[]{parts[0], parts[1], meta.json.getString("parent")};
    }

    /** The type of an operation of the form or entity; the key itself when its metadata does not list it. */
    public static synchronized String operationType(String id, String operationKey) {
        Meta meta = find(id);
        return meta == null ? operationKey : meta.operations.getOrDefault(operationKey, operationKey);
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
        return buildType(entity, entity, fields);
    }

    /** New instances of the named plugin classes; none for null. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> instances(List<Object> classNames) {
        List<T> plugins = new ArrayList<>();
        for (Object className : classNames == null ? List.of() : classNames) {
            try {
                plugins.add((T) Class.forName(className.toString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + className, e);
            }
        }
        return plugins;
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
     * Field specs: "text", "int", "long", "decimal", "date", "boolean", "multilang", "basedata:entity",
     * "mulbasedata:entity", "attachment", "combo:A|B" or "combo:1=caption|2=caption", "mulcombo:A|B",
     * {"entry": {fields}, "name": display name, "defaultRows": rows a new parent row gets, "dbIgnore": true when
     * the database does not keep it}, or {"type": spec, "default": value, "name": display name, "mustInput": true}.
     */
    private static DynamicObjectType buildType(String name, String displayName, JSONObject fields) {
        DynamicObjectType type = new MainEntityType(name, displayName);
        addFields(type, fields);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null, null, null, "id"));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object spec = field.getValue();
            Object defaultValue = null;
            String displayName = key;
            boolean mustInput = false;
            if (spec instanceof JSONObject) {
                JSONObject object = (JSONObject) spec;
                if (object.containsKey("entry")) {
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    addFields(rowType, object.getJSONObject("entry"));
                    type.addProperty(new DynamicProperty(key, "entry", null, rowType, object.get("defaultRows"),
                            object.getString("name") == null ? key : object.getString("name")));
                    type.getProperty(key).setDbIgnore(object.getBooleanValue("dbIgnore"));
                    continue;
                }
                defaultValue = object.get("default");
                displayName = object.getString("name") == null ? key : object.getString("name");
                mustInput = object.getBooleanValue("mustInput");
                spec = object.getString("type");
            }
            String[] parts = spec.toString().split(":", 2);
            String kind = parts[0];
            switch (kind) {
                case "combo":
                case "mulcombo":
                    type.addProperty(new ComboProp(key, kind, defaultValue, displayName, comboItems(parts.length > 1 ? parts[1] : "")));
                    break;
                case "mulbasedata":
                case "attachment":
                    String ref = "attachment".equals(kind) ? "bd_attachment" : parts[1];
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.addProperty(new DynamicProperty("id", "long", null, null, null, "id"));
                    rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", ref, null, null, displayName));
                    type.addProperty(new DynamicProperty(key, kind, ref, rowType, null, displayName));
                    break;
                default:
                    type.addProperty(new DynamicProperty(key, kind, "basedata".equals(kind) ? parts[1] : null, null,
                            defaultValue, displayName));
            }
            type.getProperty(key).setMustInput(mustInput);
        }
    }

    /** Items "A|B" or "1=caption|2=caption". */
    private static List<ValueMapItem> comboItems(String spec) {
        List<ValueMapItem> items = new ArrayList<>();
        for (String item : spec.split("\\|")) {
            if (!item.isEmpty()) {
                String[] parts = item.split("=", 2);
                items.add(new ValueMapItem(null, parts[0], new LocaleString(parts.length > 1 ? parts[1] : parts[0])));
            }
        }
        return items;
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
