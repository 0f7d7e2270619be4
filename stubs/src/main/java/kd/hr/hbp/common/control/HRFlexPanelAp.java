// Stand-in for the platform's HRFlexPanelAp: builds the designer metadata of a flex panel.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public final class HRFlexPanelAp {

    private HRFlexPanelAp() {
    }

    public static class Builder {

        private final FlexPanelAp panel = new FlexPanelAp();

        public Builder(String key) {
            panel.setKey(key);
        }

        public Builder setName(String name) {
            panel.setName(new LocaleString(name));
            return this;
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
