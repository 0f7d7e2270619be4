// Stand-in for the platform's ContainerAp: the designer metadata of a container and its items.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ContainerAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createControl()));
        control.put("items", children);
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = new Container(null, getKey());
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }
}
