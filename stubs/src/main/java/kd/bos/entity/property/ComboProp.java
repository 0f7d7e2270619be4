// Stand-in for the platform's ComboProp: a combo or multi-select combo field with its items from metadata.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String kind, Object defaultValue, String displayName, List<ValueMapItem> comboItems) {
        super(name, kind, null, null, defaultValue, displayName);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
