// Stand-in for the platform's ComboItem: an item a combo editor offers.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() {
    }

    /**
     * This stub drops imageKey, unlike the platform's ComboItem, which keeps the item's image key.
     */
    public ComboItem(String imageKey, LocaleString caption, String value, boolean itemVisible) {
        this.caption = caption;
        this.value = value;
        this.itemVisible = itemVisible;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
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
