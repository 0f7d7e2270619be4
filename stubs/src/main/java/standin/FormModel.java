// Stand-in host part: the data model of an open form, over one row of its entity.
package standin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {

    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;

    FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void createNewData() {
        data = new DynamicObject(type);
    }

    void load(Object pkId) {
        data = Store.load(type.getName(), pkId);
        if (data == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with id " + pkId);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        return type.getProperty(key) != null ? data.get(key) : getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        return entryRows(key).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (type.getProperty(key) != null) {
            change(data, type.getProperty(key), value, -1);
        } else {
            setValue(key, value, 0);
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObjectCollection rows = entryRows(key);
        change(rows.get(row), rows.getDynamicObjectType().getProperty(key), value, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
    }

    /** Writes the value; when it changed, logs it and fires propertyChanged to the form's plugins. */
    private void change(DynamicObject target, DynamicProperty property, Object value, int row) {
        Object oldValue = target.get(property.getName());
        target.set(property.getName(), value);
        Object newValue = target.get(property.getName());
        if (same(oldValue, newValue)) {
            return;
        }
        String where = row < 0 ? property.getName() : entryOf(property.getName()) + "[" + row + "]." + property.getName();
        Host.effect("[" + view.name() + "] value " + where + " = " + Json.show(newValue));
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(Math.max(row, 0), oldValue, newValue)});
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    private String entryOf(String fieldKey) {
        for (DynamicProperty property : type.properties()) {
            if (property.getEntryType() != null && property.getEntryType().getProperty(fieldKey) != null) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException("No field '" + fieldKey + "' in form " + type.getName());
    }

    private DynamicObjectCollection entryRows(String fieldKey) {
        return data.getDynamicObjectCollection(entryOf(fieldKey));
    }
}
