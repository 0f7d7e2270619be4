// Stand-in for the platform's FormMetadata: the designer metadata of a form, one element per field and
// control of metadata/<id>.json; an element's visibility comes from the file's "visible" map (key to
// statuses, e.g. "new,edit"), else it is visible in every status.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Meta;

public class FormMetadata {

    private final List<ControlAp> items = new ArrayList<>();

    public FormMetadata(Meta meta) {
        JSONObject visible = meta.json.getJSONObject("visible");
        List<String> keys = new ArrayList<>();
        addFields(meta.type, keys);
        keys.addAll(meta.controls.keySet());
        for (String key : keys) {
            ControlAp item = new ControlAp();
            item.setKey(key);
            if (visible != null && visible.containsKey(key)) {
                item.setVisible(visible.getString(key));
            }
            items.add(item);
        }
    }

    private static void addFields(DynamicObjectType type, List<String> keys) {
        for (DynamicProperty property : type.properties()) {
            keys.add(property.getName());
            if (property.getEntryType() != null) {
                addFields(property.getEntryType(), keys);
            }
        }
    }

    public List<ControlAp> getItems() {
        return items;
    }
}
