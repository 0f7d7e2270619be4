// Stand-in for the platform's DynamicObject: a map of the properties of its entity type, read and written by
// dotted paths through references and entries.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Store;

public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.properties()) {
            if (property.getEntryType() != null) {
                values.put(key(property.getName()), new DynamicObjectCollection(property.getEntryType()));
            } else if (property.getDefaultValue() != null) {
                values.put(key(property.getName()), convert(property, property.getDefaultValue()));
            } else if ("text".equals(property.getKind()) || "combo".equals(property.getKind())) {
                values.put(key(property.getName()), "");
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /**
     * Reads a property, or a dotted path through references and entries. An entry on the way stands for its
     * first row; an empty reference or entry gives null.
     */
    public Object get(String path) {
        DynamicProperty property = type.getProperty(path);
        if (property != null) {
            return values.get(key(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("No property '" + path + "' in entity " + type.getName());
        }
        Object head = get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            head = rows.isEmpty() ? null : rows.get(0);
        }
        if (head == null) {
            return null;
        }
        if (!(head instanceof DynamicObject)) {
            throw new IllegalArgumentException("Property '" + path.substring(0, dot) + "' of " + type.getName()
                    + " is no reference");
        }
        return ((DynamicObject) head).get(path.substring(dot + 1));
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String path) {
        return toNumber(get(path)).longValue();
    }

    public int getInt(String path) {
        return toNumber(get(path)).intValue();
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value)) || "1".equals(value);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? null : new BigDecimal(toNumber(value).toString());
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /**
     * Writes a property of this object, or the last property of a dotted path. A basedata property given an id
     * holds the referenced row, loaded from the store.
     */
    public void set(String path, Object value) {
        DynamicProperty property = type.getProperty(path);
        if (property == null) {
            int dot = path.lastIndexOf('.');
            if (dot < 0) {
                throw new IllegalArgumentException("No property '" + path + "' in entity " + type.getName());
            }
            DynamicObject owner = (DynamicObject) get(path.substring(0, dot));
            owner.set(path.substring(dot + 1), value);
            return;
        }
        values.put(key(path), convert(property, value));
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static Number toNumber(Object value) {
        if (value == null || "".equals(value)) {
            return 0;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return new BigDecimal(value.toString().trim());
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case "long":
                return toNumber(value).longValue();
            case "int":
                return toNumber(value).intValue();
            case "decimal":
                return new BigDecimal(toNumber(value).toString());
            case "boolean":
                return value instanceof Boolean ? value : "true".equals(value.toString()) || "1".equals(value.toString());
            case "date":
                return toDate(value);
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = toNumber(value).longValue();
                return id == 0 ? null : Store.reference(property.getRefEntity(), id);
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getEntryType());
                rows.addAll((Collection<DynamicObject>) value);
                return rows;
            case "text":
            case "combo":
                return value instanceof LocaleString ? value.toString() : value;
            default:
                return value;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        String pattern = text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return standin.Json.write(this);
    }
}
