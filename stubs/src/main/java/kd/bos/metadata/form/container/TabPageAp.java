// Stand-in for the platform's TabPageAp: the designer metadata of a tab page.
package kd.bos.metadata.form.container;

import java.util.Map;

public class TabPageAp extends ContainerAp {

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "tabpage");
        return control;
    }
}
