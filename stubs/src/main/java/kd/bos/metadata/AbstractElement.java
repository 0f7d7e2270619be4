// Stand-in for the platform's AbstractElement: an element of a form's designer metadata.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {

    private String key;
    private LocaleString name;
    /** the statuses the element is visible in, e.g. "init,new,edit" */
    private String visible = "init,new,edit,view";

    /** The element's id; the stand-in knows elements by their key. */
    public void setId(String id) {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
