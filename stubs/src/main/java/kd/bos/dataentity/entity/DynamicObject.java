// Stand-in for the platform's DynamicObject: a map of the properties of its entity type, read and written by
// dotted paths through references and entries.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Store;

/**
 * Keeps property values in a map keyed by lower-cased names. At construction the map gets empty
 * entry and multi-select collections, declared defaults, empty strings for text and combo fields,
 * and zero or false for number and check-box fields other than id. get and set take a plain name,
 * a "<ref>_id" name resolved to the reference's key, or a dotted path walked one reference at a
 * time; set hands the last segment to the owning row. Each set ends in convert, which coerces the
 * value by the property's kind and loads basedata references from Store.
 */
public class DynamicObject implements Serializable {

    private static final java.util.Set<String> NUMBERS = java.util.Set.of("int", "long", "decimal", "boolean");

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    /** A blank object of no entity, holding only an id. */
    public DynamicObject() {
        this(blankType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.properties()) {
            if (property.getEntryType() != null) {
                values.put(key(property.getName()), new DynamicObjectCollection(property.getEntryType()));
            } else if (property.isMulBasedata()) {
                values.put(key(property.getName()), new MulBasedataDynamicObjectCollection(property.getItemType()));
            } else if (property.getDefaultValue() != null) {
                values.put(key(property.getName()), convert(property, property.getDefaultValue()));
            } else if ("text".equals(property.getKind()) || "combo".equals(property.getKind())
                    || "mulcombo".equals(property.getKind())) {
                values.put(key(property.getName()), "");
            } else if (NUMBERS.contains(property.getKind()) && !"id".equals(property.getName())) {
                // number and check box fields start at 0 and false, as the platform's do
                values.put(key(property.getName()), convert(property, 0));
            }
        }
    }

    private static DynamicObjectType blankType() {
        DynamicObjectType type = new DynamicObjectType("");
        type.addProperty(new DynamicProperty("id", "long", null, null, null, "id"));
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The primary key; 0 (a long key not yet given) for a new object. */
    public Object getPkValue() {
        Object pk = get("id");
        return pk == null ? 0L : pk;
    }

    /** Whether the type has the property (a plain name, not a path). */
    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /**
     * Reads a property, or a dotted path through references and entries; "<ref>_id" reads the id of a
     * reference. An entry on the way stands for its first row; an empty reference or entry gives null.
     */
    public Object get(String path) {
        DynamicProperty property = type.getProperty(path);
        if (property != null) {
            return values.get(key(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            DynamicProperty ref = refOfIdPath(path);
            if (ref == null) {
                throw new IllegalArgumentException("No property '" + path + "' in entity " + type.getName());
            }
            Object value = values.get(key(ref.getName()));
            return value == null ? 0L : ((DynamicObject) value).getPkValue();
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

    /** The basedata property named by "<name>_id", or null. */
    private DynamicProperty refOfIdPath(String path) {
        if (!path.endsWith("_id")) {
            return null;
        }
        DynamicProperty ref = type.getProperty(path.substring(0, path.length() - 3));
        return ref != null && "basedata".equals(ref.getKind()) ? ref : null;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    public ILocaleString getLocaleString(String path) {
        Object value = get(path);
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public long getLong(String path) {
        return toNumber(get(path)).longValue();
    }

    public int getInt(String path) {
        return toNumber(get(path)).intValue();
    }

    public boolean getBoolean(String path) {
        return toBoolean(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? null : new BigDecimal(toNumber(value).toString());
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value == null ? null : toDate(value);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    /**
     * Writes a property of this object, or the last property of a dotted path. A basedata property given an id
     * holds the referenced row, loaded from the store (a value that is no id is refused); a multi-select one takes
     * ids, rows or null.
     */
    public void set(String path, Object value) {
        DynamicProperty property = type.getProperty(path);
        if (property == null) {
            int dot = path.lastIndexOf('.');
            if (dot < 0) {
                DynamicProperty ref = refOfIdPath(path);
                if (ref == null) {
                    throw new IllegalArgumentException("No property '" + path + "' in entity " + type.getName());
                }
                set(ref.getName(), value);
                return;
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

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    private static Object convert(DynamicProperty property, Object value) {
        if (property.isMulBasedata()) {
            return toMulBasedata(property, value);
        }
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
                return toBoolean(value);
            case "date":
                return "".equals(value) ? null : toDate(value);
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                if (!value.toString().trim().matches("-?\\d+")) {
                    throw new IllegalArgumentException("Not an id of " + property.getRefEntity() + ": " + value);
                }
                long id = toNumber(value).longValue();
                return id == 0 ? null : Store.reference(property.getRefEntity(), id);
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getEntryType());
                rows.addAll((Collection<DynamicObject>) value);
                return rows;
            case "multilang":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
            case "text":
            case "combo":
            case "mulcombo":
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
            default:
                return value;
        }
    }

    /** The rows of a multi-select field from ids, referenced rows, rows of such a field, or null. */
    private static MulBasedataDynamicObjectCollection toMulBasedata(DynamicProperty property, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(property.getItemType());
        Collection<?> items = value == null ? Collections.emptyList()
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        for (Object item : items) {
            Object ref = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                ref = ((DynamicObject) item).get("fbasedataid");
            }
            if (ref == null || (!(ref instanceof DynamicObject) && toNumber(ref).longValue() == 0)) {
                continue;
            }
            rows.addNew().set("fbasedataid", ref);
        }
        return rows;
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
