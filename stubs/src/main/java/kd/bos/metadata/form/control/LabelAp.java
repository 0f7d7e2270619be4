// Stand-in for the platform's LabelAp: the designer metadata of a label, turned into a control description.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private String lineHeight;

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getKey());
        control.put("text", getName() == null ? null : getName().getLocaleValue());
        if (lineHeight != null) {
            control.put("lineHeight", lineHeight);
        }
        return control;
    }
}
