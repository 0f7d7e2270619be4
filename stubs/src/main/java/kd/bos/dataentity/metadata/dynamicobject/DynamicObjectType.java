// Stand-in for the platform's DynamicObjectType: an entity (or entry row) type with its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {

    private final String name;
    private final LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, name);
    }

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** Property names are matched without regard to case, as the platform does. */
    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName.toLowerCase(Locale.ROOT));
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public Collection<DynamicProperty> properties() {
        return properties.values();
    }

    /** The properties of this type (not those of its entries). */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }
}
