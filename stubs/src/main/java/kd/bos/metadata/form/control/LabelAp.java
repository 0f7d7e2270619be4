// Stand-in for the platform's LabelAp: the designer metadata of a label, turned into a control description.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class LabelAp {

    private String key;
    private LocaleString name;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("text", name == null ? null : name.getLocaleValue());
        return control;
    }
}
