// Stand-in for the platform's TabAp: the designer metadata of a tab and its pages.
package kd.bos.metadata.form.container;

import java.util.Map;

public class TabAp extends ContainerAp {

    private int tabStyle;

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "tab");
        control.put("tabStyle", tabStyle);
        return control;
    }
}
