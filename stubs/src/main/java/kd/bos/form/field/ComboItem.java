// Stand-in for the platform's ComboItem: an item a combo editor offers.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private String imageKey;
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this.imageKey = imageKey;
        this.caption = caption;
        this.value = value;
        this.itemVisible = itemVisible;
    }

    public String getImageKey() {
        return imageKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    @Override
    public String toString() {
        return value + "=" + (caption == null ? "" : caption.getLocaleValue());
    }
}
