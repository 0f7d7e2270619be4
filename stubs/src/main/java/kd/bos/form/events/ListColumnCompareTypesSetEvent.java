// Stand-in for the platform's ListColumnCompareTypesSetEvent: a list's filter panel offers the combo items
// of a column; a plugin may remove some.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent extends EventObject {

    private final String listFieldKey;
    private final List<ValueMapItem> comboItems;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ValueMapItem> comboItems) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.comboItems = comboItems;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
