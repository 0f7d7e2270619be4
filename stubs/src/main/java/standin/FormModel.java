// Stand-in host part: the data model of an open form, over one row of its entity. Entries keep a current row
// and the rows selected in their grids; subentries are the rows of their parent entry's current row.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel extends AbstractFormDataModel {

    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private int initDepth;
    private boolean dataLoaded;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, int[]> selections = new HashMap<>();

    FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void createNewData() {
        data = new DynamicObject(type);
        dataLoaded = true;
    }

    void load(Object pkId) {
        data = Store.load(type.getName(), pkId);
        if (data == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with id " + pkId);
        }
        dataLoaded = true;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return property(key);
    }

    /** A header field, or a field of an entry (nested entries too), or an entry; it fails when there is none. */
    DynamicProperty property(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : entryType(entry).getProperty(key);
    }

    /** The field or entry of the key; null when the form has none. */
    DynamicProperty findProperty(String key) {
        return type.getProperty(key) != null || entryOf(type, key) != null ? property(key) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            change(data, type.getProperty(key), value, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("No row " + row + " in entry " + entry + " of " + type.getName());
        }
        change(rows.get(row), entryType(entry).getProperty(key), value, row);
    }

    /**
     * Writes the value; when it changed (on a text field, null and "" are the same), logs it and, outside beginInit/endInit, fires beforePropertyChanged
     * and propertyChanged to the form's plugins.
     */
    private void change(DynamicObject target, DynamicProperty property, Object value, int row) {
        if (property == null) {
            throw new IllegalArgumentException("No field in form " + type.getName() + " for value " + value);
        }
        Object oldValue = target.get(property.getName());
        target.set(property.getName(), value);
        Object newValue = target.get(property.getName());
        if (same(oldValue, newValue) || "text".equals(property.getKind()) && emptyText(oldValue) && emptyText(newValue)) {
            return;
        }
        String where = row < 0 ? property.getName() : entryOf(property.getName()) + "[" + row + "]." + property.getName();
        view.effect("value " + where + " = " + Json.show(newValue));
        if (initDepth > 0) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, oldValue, newValue)});
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.beforePropertyChanged(args);
        }
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        return Objects.equals(a, b);
    }

    /** The platform keeps "" for an empty text, so null and "" are the same text. */
    private static boolean emptyText(Object value) {
        return value == null || "".equals(value);
    }

    private static List<Object> ids(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.containsProperty("fbasedataid") ? row.getLong("fbasedataid.id") : row.getPkValue());
        }
        return ids;
    }

    /** The entry whose rows hold the field (its innermost one); null for a header field. */
    String entryOf(String fieldKey) {
        if (type.getProperty(fieldKey) != null) {
            return null;
        }
        String entry = entryOf(type, fieldKey);
        if (entry == null) {
            throw new IllegalArgumentException("No field '" + fieldKey + "' in form " + type.getName());
        }
        return entry;
    }

    private static String entryOf(DynamicObjectType owner, String fieldKey) {
        for (DynamicProperty property : owner.properties()) {
            DynamicObjectType rowType = property.getEntryType();
            if (rowType != null) {
                if (rowType.getProperty(fieldKey) != null) {
                    return property.getName();
                }
                String inner = entryOf(rowType, fieldKey);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The entries from the header down to the entry, e.g. [promoentry, subentry]. */
    private List<String> entryPath(String entryKey) {
        List<String> path = new ArrayList<>();
        String key = entryKey;
        while (key != null) {
            path.add(0, key);
            key = entryOf(key);
        }
        return path;
    }

    private DynamicObjectType entryType(String entryKey) {
        String parent = entryOf(entryKey);
        DynamicObjectType owner = parent == null ? type : entryType(parent);
        return owner.getProperty(entryKey).getEntryType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject owner = data;
        List<String> path = entryPath(entryKey);
        for (int i = 0; i < path.size() - 1; i++) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(path.get(i));
            int row = getEntryCurrentRowIndex(path.get(i));
            if (row < 0) {
                return new DynamicObjectCollection(entryType(entryKey));
            }
            owner = rows.get(row);
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    /** The row the user is on: the one set last, else the first; -1 when the entry has no rows. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The current row of the entry that holds the field; -1 for a header field. */
    public int currentRowOf(String fieldKey) {
        String entry = entryOf(fieldKey);
        return entry == null ? -1 : getEntryCurrentRowIndex(entry);
    }

    /** The rows selected in the entry's grid; when none were, the current row (if any). */
    public int[] selectedRows(String entryKey) {
        int[] rows = selections.get(entryKey);
        if (rows != null) {
            return rows.clone();
        }
        int current = getEntryCurrentRowIndex(entryKey);
        return current < 0 ? new int[0] : new int[]{current};
    }

    /** Selects rows of the entry's grid; the first becomes the current row. */
    public void selectRows(String entryKey, int[] rows) {
        selections.put(entryKey, rows.clone());
        if (rows.length > 0) {
            currentRows.put(entryKey, rows[0]);
        }
        view.record(entryKey, "selectRows", Arrays.stream(rows).boxed().toArray());
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).add(row, newRow(entryKey));
        rowsChanged(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(newRow(entryKey));
            created[i] = rows.size() - 1;
        }
        rowsChanged(entryKey, rows.size() - 1);
        return created;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = newRow(entryKey);
            for (int i = 0; i < setter.getFields().size() && i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
            rows.add(row);
        }
        rowsChanged(entryKey, rows.size() - 1);
    }

    /** A new row of the entry, its subentries holding their default rows (metadata "defaultRows"). */
    private DynamicObject newRow(String entryKey) {
        DynamicObject row = new DynamicObject(entryType(entryKey));
        for (DynamicProperty sub : row.getDataEntityType().properties()) {
            if (sub.getEntryType() != null && sub.getDefaultValue() != null) {
                for (int i = 0; i < Integer.parseInt(sub.getDefaultValue().toString()); i++) {
                    row.getDynamicObjectCollection(sub.getName()).addNew();
                }
            }
        }
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        rowsChanged(entryKey, 0);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        rowsChanged(entryKey, 0);
    }

    /** The entry's rows were added or removed: the row becomes current and the grid is bound again. */
    private void rowsChanged(String entryKey, int currentRow) {
        currentRows.put(entryKey, currentRow);
        selections.remove(entryKey);
        view.effect("rows of " + entryKey + ": " + getEntryRowCount(entryKey));
        if (initDepth == 0) {
            view.bindEntry(entryKey);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /** Nothing here asks whether the data changed, so the model keeps no such flag. */
    @Override
    public void setDataChanged(boolean changed) {
    }

    /** The model is the data itself here, so there is no cache to bring up to date. */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
