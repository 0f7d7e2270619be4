// Stand-in host part: the in-memory data store behind the platform's query, load, save and delete helpers.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Set<String> WRITTEN = new LinkedHashSet<>();
    private static long nextId = 100001L;

    private Store() {
    }

    public static void reset() {
        TABLES.clear();
        WRITTEN.clear();
        nextId = 100001L;
    }

    /** Puts a row in the store as it is, without counting it as written (the runner's and tests' data). */
    public static void seed(DynamicObject row) {
        assignIds(row);
        table(row.getDataEntityType().getName()).put(row.getLong("id"), copy(row));
    }

    /** A copy of the stored row, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject row = table(entity).get(id == null ? 0L : Long.parseLong(id.toString()));
        return row == null ? null : copy(row);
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
        for (DynamicObject row : table(entity).values()) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && (filter == null || filter.matches(row));
            }
            if (pass) {
                rows.add(copy(row));
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            rows.sort(comparator(orderBy));
        }
        return rows;
    }

    /** The ids of the stored rows that pass every filter, in id order. */
    public static List<Long> ids(String entity, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, filters, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Saves a copy of the row, giving it and its entry rows new ids where they have none. */
    public static void save(DynamicObject row) {
        assignIds(row);
        String entity = row.getDataEntityType().getName();
        table(entity).put(row.getLong("id"), copy(row));
        WRITTEN.add(entity + "#" + row.getLong("id"));
        Host.effect("store: saved " + entity + " " + row.getLong("id"));
    }

    public static void delete(String entity, Object id) {
        long pk = Long.parseLong(id.toString());
        if (table(entity).remove(pk) != null) {
            WRITTEN.add(entity + "#" + pk);
            Host.effect("store: deleted " + entity + " " + pk);
        }
    }

    /** Each row saved or deleted since the reset, as "entity id: row" or "entity id: deleted". */
    public static List<String> written() {
        List<String> lines = new ArrayList<>();
        for (String key : WRITTEN) {
            String[] parts = key.split("#");
            DynamicObject row = table(parts[0]).get(Long.parseLong(parts[1]));
            lines.add(parts[0] + " " + parts[1] + ": " + (row == null ? "deleted" : Json.write(row)));
        }
        return lines;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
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

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    /** A deep copy, as a row read from the database would be. */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copy(T value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
