// Stand-in host part: turns the runner's JSON data into entity rows and rows back into JSON text.
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;

public final class Json {

    private Json() {
    }

    /**
     * Builds a row of the type from JSON. A basedata value is an id, or an object: the stored row with that id
     * when there is one, else a row built from the object. An entry value is a list of rows.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            if (property == null) {
                throw new IllegalArgumentException("No property '" + field.getKey() + "' in entity " + type.getName());
            }
            Object value = field.getValue();
            if (property.getEntryType() != null) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(property.getName());
                for (Object item : (List<Object>) value) {
                    rows.add(toObject(property.getEntryType(), (Map<String, Object>) item));
                }
            } else if (value instanceof Map && "basedata".equals(property.getKind())) {
                row.set(property.getName(), reference(property.getRefEntity(), (Map<String, Object>) value));
            } else if (value instanceof List && property.isMulBasedata()) {
                List<Object> refs = new ArrayList<>();
                for (Object item : (List<Object>) value) {
                    Object ref = item instanceof Map && ((Map<String, Object>) item).containsKey("fbasedataid")
                            ? ((Map<String, Object>) item).get("fbasedataid") : item;
                    refs.add(ref instanceof Map ? reference(property.getRefEntity(), (Map<String, Object>) ref) : ref);
                }
                row.set(property.getName(), refs);
            } else {
                row.set(property.getName(), value);
            }
        }
        return row;
    }

    /** The stored row with the object's id when there is one, else a row built from the object. */
    private static DynamicObject reference(String entity, Map<String, Object> ref) {
        DynamicObject stored = Store.load(entity, ref.get("id"));
        return stored != null ? stored : toObject(Meta.type(entity), ref);
    }

    /** JSON text of a row; referenced rows show their id, number and name only. */
    public static String write(DynamicObject row) {
        return JSON.toJSONString(plain(row, false), SerializerFeature.DisableCircularReferenceDetect);
    }

    /** A value as the runner prints it. */
    public static String show(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        return JSON.toJSONString(plain(value, true), SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object value, boolean brief) {
        if (value instanceof String && ((String) value).startsWith("rO0AB")) {
            // a value serialized to Base64 (page cache, custom params) shows what it holds
            return plain(SerializationUtils.deSerializeFromBase64((String) value), true);
        }
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (DynamicProperty property : row.getDataEntityType().properties()) {
                String name = property.getName();
                if (brief && !"id".equals(name) && !"number".equals(name) && !"name".equals(name)) {
                    continue;
                }
                Object field = row.get(name);
                if (field != null && !"".equals(field) && !(field instanceof LocaleString && (field.toString() == null || field.toString().isEmpty())) && !(field instanceof DynamicObjectCollection && ((List<?>) field).isEmpty())) {
                    map.put(name, plain(field, true));
                }
            }
            return map;
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            List<Object> refs = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                refs.add(plain(row.get("fbasedataid"), true));
            }
            return refs;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(plain(row, false));
            }
            return rows;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v, true)));
            return map;
        }
        if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            ((List<?>) value).forEach(v -> items.add(plain(v, true)));
            return items;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }
}
