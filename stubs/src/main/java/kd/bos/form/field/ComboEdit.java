// Stand-in for the platform's ComboEdit: the editor of a combo field; the items it offers are logged.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import standin.FormView;

public class ComboEdit extends FieldEdit {

    public ComboEdit(FormView view, String key) {
        super(view, key);
    }

    /** Offers these items in place of the field's own (null: none). */
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        if (items != null) {
            items.stream().filter(ComboItem::isItemVisible).forEach(item -> shown.add(item.toString()));
        }
        view.record(getKey(), "comboItems", shown);
    }
}
