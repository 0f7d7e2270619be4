// Stand-in for the platform's DynamicObjectType: an entity (or entry row) type with its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType implements Serializable {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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
}
