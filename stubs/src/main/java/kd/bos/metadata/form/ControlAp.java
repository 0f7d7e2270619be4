// Stand-in for the platform's ControlAp: the designer metadata of a control, turned into the control's
// description for the client (createControl) or into a run-time control (buildRuntimeControl).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.AbstractElement;

public class ControlAp extends AbstractElement {

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getKey());
        if (getName() != null) {
            control.put("name", getName().getLocaleValue());
        }
        return control;
    }

    public Control buildRuntimeControl() {
        return new Control(null, getKey());
    }
}
