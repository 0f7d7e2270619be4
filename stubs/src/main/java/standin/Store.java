// Stand-in host part: the in-memory data store behind the platform's query, load, save and delete helpers.
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static Set<String> written = new LinkedHashSet<>();
    private static long nextId = 100001L;

    private Store() {
    }

    public static void reset() {
        tables.clear();
        written.clear();
        nextId = 100001L;
    }

    /** Puts a row in the store as it is, without counting it as written (the runner's and tests' data). */
    public static void seed(DynamicObject row) {
        put(row, false);
    }

    /** A copy of the stored row, its references read from the store as they are now; or null. */
    public static DynamicObject load(String entity, Object id) {
        long pk = id == null || "".equals(id) ? 0L : Long.parseLong(id.toString());
        if (Meta.entryOf(entity) != null) {
            return entryRows(entity).stream().filter(row -> row.getLong("id") == pk).findFirst().orElse(null);
        }
        DynamicObject row = table(entity).get(pk);
        return row == null ? null : read(entity, row, new HashMap<>());
    }

    /** A stored row as the entity reads it: in the entity's type, its references read from the store. */
    private static DynamicObject read(String entity, DynamicObject stored, Map<String, DynamicObject> cache) {
        return resolve(copyAs(entity, stored), cache);
    }

    /** A copy of a stored row in the entity's type. */
    private static DynamicObject copyAs(String entity, DynamicObject stored) {
        DynamicObject row = copy(stored);
        return row.getDataEntityType().getName().equals(entity) ? row : retype(row, Meta.type(entity));
    }

    /** The rows of an entity kept in another's entry: each entry row in the entity's type, with its parent. */
    private static List<DynamicObject> entryRows(String entity) {
        String[] entryOf = Meta.entryOf(entity);
        DynamicObjectType type = Meta.type(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject owner : query(entryOf[0], null, null)) {
            for (DynamicObject entryRow : owner.getDynamicObjectCollection(entryOf[1])) {
                DynamicObject row = retype(entryRow, type);
                if (entryOf[2] != null) {
                    row.set(entryOf[2], "basedata".equals(type.getProperty(entryOf[2]).getKind()) ? owner : owner.getPkValue());
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Saves (or seeds) a row of an entity kept in another's entry into its owner's row. */
    private static void putEntryRow(String entity, DynamicObject row, boolean write) {
        String[] entryOf = Meta.entryOf(entity);
        long id = row.getLong("id");
        DynamicObject owner = null;
        DynamicObject entryRow = null;
        for (DynamicObject candidate : query(entryOf[0], null, null)) {
            for (DynamicObject existing : candidate.getDynamicObjectCollection(entryOf[1])) {
                if (id != 0 && existing.getLong("id") == id) {
                    owner = candidate;
                    entryRow = existing;
                }
            }
        }
        if (owner == null) {
            owner = load(entryOf[0], row.getLong(entryOf[2]));
            if (owner == null) {
                throw new IllegalArgumentException("No " + entryOf[0] + " owns the " + entity + " row " + Json.write(row));
            }
            entryRow = owner.getDynamicObjectCollection(entryOf[1]).addNew();
            entryRow.set("id", id);
        }
        copyInto(row, entryRow);
        if (entryRow.getLong("id") == 0) {
            entryRow.set("id", nextId++);
        }
        row.set("id", entryRow.getPkValue());
        put(owner, write);
    }

    /** The row a basedata field refers to: the stored row, or a row that holds only the id. */
    public static DynamicObject reference(String entity, long id) {
        DynamicObject row = load(entity, id);
        if (row == null) {
            row = new DynamicObject(Meta.type(entity));
            row.set("id", id);
        }
        return row;
    }

    /** Copies of the stored rows that pass every filter, sorted by "field [desc], ..." when given. */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        Map<String, DynamicObject> cache = new HashMap<>();
        if (Meta.entryOf(entity) != null) {
            for (DynamicObject row : entryRows(entity)) {
                if (passes(row, filters)) {
                    rows.add(row);
                }
            }
        } else {
            for (DynamicObject stored : table(entity).values()) {
                DynamicObject row = read(entity, stored, cache);
                if (passes(row, filters)) {
                    rows.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            rows.sort(comparator(orderBy));
        }
        return rows;
    }

    /**
     * The rows with only the selected properties (the first name of each path) and id, as a query gives them;
     * with no field named, the whole rows.
     */
    public static List<DynamicObject> select(List<DynamicObject> rows, String selectFields) {
        if (rows.isEmpty() || selectFields == null || selectFields.isBlank()) {
            return rows;
        }
        DynamicObjectType full = rows.get(0).getDataEntityType();
        DynamicObjectType type = new DynamicObjectType(full.getName(), full.getDisplayName().getLocaleValue());
        type.addProperty(full.getProperty("id"));
        for (String path : selectFields.split(",")) {
            DynamicProperty property = full.getProperty(path.trim().split("\\.")[0]);
            if (property != null) {
                type.addProperty(property);
            }
        }
        List<DynamicObject> selected = new ArrayList<>();
        for (DynamicObject row : rows) {
            selected.add(retype(row, type));
        }
        return selected;
    }

    /** The ids of the stored rows that pass every filter, in id order. */
    public static List<Long> ids(String entity, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, filters, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** What a value sorts by: a reference its id, a multi-language text its text. */
    private static Object sortKey(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static boolean passes(DynamicObject row, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.matches(row)) {
                return false;
            }
        }
        return true;
    }

    /** Saves a copy of the row, giving it and its entry rows new ids where they have none. */
    public static void save(DynamicObject row) {
        put(row, true);
    }

    /**
     * Keeps a row in its entity's table. A stored row keeps the properties the saved row does not have (a form
     * over the same table, a row queried with some of its fields).
     */
    private static void put(DynamicObject row, boolean write) {
        String entity = row.getDataEntityType().getName();
        if (Meta.entryOf(entity) != null) {
            putEntryRow(entity, row, write);
            return;
        }
        assignIds(row);
        String table = Meta.table(entity);
        long id = row.getLong("id");
        DynamicObject kept = stored(row);
        DynamicObject existing = table(table).get(id);
        if (existing != null) {
            DynamicObject merged = retype(existing, union(existing.getDataEntityType(), row.getDataEntityType()));
            copyInto(kept, merged);
            kept = merged;
        }
        table(table).put(id, kept);
        if (write) {
            written.add(table + "#" + id);
            Host.effect("store: saved " + table + " " + id);
        }
    }

    public static void delete(String entity, Object id) {
        long pk = Long.parseLong(id.toString());
        String[] entryOf = Meta.entryOf(entity);
        if (entryOf != null) {
            for (DynamicObject owner : query(entryOf[0], null, null)) {
                if (owner.getDynamicObjectCollection(entryOf[1]).removeIf(row -> row.getLong("id") == pk)) {
                    save(owner);
                }
            }
            return;
        }
        String table = Meta.table(entity);
        if (table(table).remove(pk) != null) {
            written.add(table + "#" + pk);
            Host.effect("store: deleted " + table + " " + pk);
        }
    }

    /** A copy of the row in another type: the properties both have, entry rows in the type's entry types. */
    private static DynamicObject retype(DynamicObject row, DynamicObjectType type) {
        DynamicObject result = new DynamicObject(type);
        copyInto(row, result);
        return result;
    }

    /** Sets each property of the target that the source has to the source's value. */
    private static void copyInto(DynamicObject source, DynamicObject target) {
        for (DynamicProperty property : target.getDataEntityType().properties()) {
            if (!source.containsProperty(property.getName())) {
                continue;
            }
            Object value = source.get(property.getName());
            if (property.getEntryType() != null && value instanceof DynamicObjectCollection) {
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    rows.add(retype(entryRow, property.getEntryType()));
                }
                value = rows;
            }
            target.set(property.getName(), value);
        }
    }

    /** A type with the properties of the first and those only the second has (entries likewise). */
    private static DynamicObjectType union(DynamicObjectType first, DynamicObjectType second) {
        DynamicObjectType type = new DynamicObjectType(first.getName(), first.getDisplayName().getLocaleValue());
        for (DynamicProperty property : first.properties()) {
            DynamicProperty other = second.getProperty(property.getName());
            if (property.getEntryType() != null && other != null && other.getEntryType() != null) {
                property = new DynamicProperty(property.getName(), "entry", null,
                        union(property.getEntryType(), other.getEntryType()), null, property.getDisplayName().getLocaleValue());
            }
            type.addProperty(property);
        }
        for (DynamicProperty property : second.properties()) {
            if (first.getProperty(property.getName()) == null) {
                type.addProperty(property);
            }
        }
        return type;
    }

    /**
     * The plain effect of an operation type on a row: save, delete, submit (billstatus B), audit (C),
     * unsubmit (A), on status for base data that has no billstatus; other types change no data. A submit of an
     * entity with a process definition for it (setting "workflows") starts the process, which is recorded.
     */
    public static void operate(String entity, String type, DynamicObject row) {
        switch (type) {
            case "save":
                save(row);
                break;
            case "delete":
                delete(entity, row.getPkValue());
                break;
            case "submit":
            case "audit":
            case "unsubmit":
                String statusField = row.containsProperty("billstatus") ? "billstatus" : row.containsProperty("status") ? "status" : null;
                if (statusField != null) {
                    row.set(statusField, "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                }
                save(row);
                if ("submit".equals(type) && hasProcess(entity, type)) {
                    Host.effect("workflow: started the submit process of " + entity + " " + row.getPkValue());
                }
                break;
            default:
                break;
        }
    }

    /** Whether the setting "workflows" gives the entity a process definition for the operation. */
    public static boolean hasProcess(String entity, String operation) {
        JSONObject workflows = (JSONObject) Host.setting("workflows");
        JSONArray operations = workflows == null ? null : workflows.getJSONArray(entity);
        return operations != null && operations.contains(operation);
    }

    /** The whole store as it is now, for a transaction to go back to. */
    public static Object snapshot() {
        return copy(new Object[]{new LinkedHashMap<>(tables), new LinkedHashSet<>(written)});
    }

    /** Puts the store back as a snapshot had it. */
    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        Object[] parts = copy((Object[]) snapshot);
        tables = (Map<String, Map<Long, DynamicObject>>) parts[0];
        written = (Set<String>) parts[1];
    }

    /** Each row saved or deleted since the reset, as "entity id: row" or "entity id: deleted". */
    public static List<String> written() {
        List<String> lines = new ArrayList<>();
        for (String key : written) {
            String[] parts = key.split("#");
            DynamicObject row = table(parts[0]).get(Long.parseLong(parts[1]));
            lines.add(parts[0] + " " + parts[1] + ": " + (row == null ? "deleted" : Json.write(resolve(copy(row), new HashMap<>()))));
        }
        return lines;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Meta.table(entity), k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0) {
            row.set("id", nextId++);
        }
        for (DynamicProperty property : row.getDataEntityType().properties()) {
            if (property.getEntryType() != null) {
                for (DynamicObject entryRow : (DynamicObjectCollection) row.get(property.getName())) {
                    assignIds(entryRow);
                }
            }
        }
    }

    /** The copy kept in the store: a reference to a stored row keeps only its id; entries of dbIgnore are empty. */
    private static DynamicObject stored(DynamicObject row) {
        DynamicObject copy = copy(row);
        dropIgnored(copy);
        visitReferences(copy, (property, ref) -> {
            if (table(property.getRefEntity()).containsKey(ref.getLong("id"))) {
                DynamicObject stub = new DynamicObject(ref.getDataEntityType());
                stub.set("id", ref.getPkValue());
                return stub;
            }
            return ref;
        });
        return copy;
    }

    private static void dropIgnored(DynamicObject row) {
        for (DynamicProperty property : row.getDataEntityType().properties()) {
            if (property.getEntryType() != null && property.isDbIgnore()) {
                row.getDynamicObjectCollection(property.getName()).clear();
            } else if (property.getEntryType() != null) {
                row.getDynamicObjectCollection(property.getName()).forEach(Store::dropIgnored);
            }
        }
    }

    /** Replaces each reference to a stored row by that row as stored now, its references read likewise. */
    private static DynamicObject resolve(DynamicObject row, Map<String, DynamicObject> cache) {
        visitReferences(row, (property, ref) -> {
            String key = property.getRefEntity() + "#" + ref.getLong("id");
            DynamicObject resolved = cache.get(key);
            if (resolved == null && Meta.entryOf(property.getRefEntity()) != null) {
                resolved = load(property.getRefEntity(), ref.getLong("id"));
                if (resolved == null) {
                    return ref;
                }
                cache.put(key, resolved);
            } else if (resolved == null) {
                DynamicObject stored = table(property.getRefEntity()).get(ref.getLong("id"));
                if (stored == null) {
                    return ref;
                }
                resolved = copyAs(property.getRefEntity(), stored);
                cache.put(key, resolved);
                resolve(resolved, cache);
            }
            return resolved;
        });
        return row;
    }

    private interface ReferenceVisitor {
        DynamicObject visit(DynamicProperty property, DynamicObject ref);
    }

    /** Calls the visitor on each reference of the row and its entry and multi-select rows, setting what it gives. */
    private static void visitReferences(DynamicObject row, ReferenceVisitor visitor) {
        for (DynamicProperty property : row.getDataEntityType().properties()) {
            Object value = row.get(property.getName());
            if ("basedata".equals(property.getKind()) && value instanceof DynamicObject && property.getRefEntity() != null) {
                DynamicObject replaced = visitor.visit(property, (DynamicObject) value);
                if (replaced != value) {
                    row.set(property.getName(), replaced);
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject item : (Collection<DynamicObject>) value) {
                    visitReferences(item, visitor);
                }
            }
        }
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable) sortKey(row.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    /** A deep copy, as a row read from the database would be. */
    public static <T extends Serializable> T copy(T value) {
        return SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(value));
    }
}
