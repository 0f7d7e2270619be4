// Stand-in for the platform's FlexPanelAp: the designer metadata of a flex panel.
package kd.bos.metadata.form.container;

import java.util.Map;

public class FlexPanelAp extends ContainerAp {

    private String direction;
    private String justifyContent;
    private String alignItems;
    private boolean wrap = true;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "flexpanel");
        control.put("direction", direction);
        control.put("justifyContent", justifyContent);
        control.put("alignItems", alignItems);
        control.put("wrap", wrap);
        return control;
    }
}
