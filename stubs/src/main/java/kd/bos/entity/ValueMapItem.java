// Stand-in for the platform's ValueMapItem: one item of a combo field, its value and caption.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {

    private final String imageKey;
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public boolean isItemVisible() {
        return true;
    }
}
