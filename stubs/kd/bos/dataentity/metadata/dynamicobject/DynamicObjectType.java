/*
 * Stand-in for the platform's entity type: the entity (or grid) name, the fields a form layout
 * declares for it, and the types of the grids under it. A type with no declared fields accepts any
 * field, as the in-memory store's records do.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Set<String> properties = new LinkedHashSet<>();
    private final Set<String> textProperties = new LinkedHashSet<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getProperties() {
        return properties;
    }

    public void addProperty(String property) {
        properties.add(property);
    }

    /** Declares a field whose values are kept as text, as combo and text fields keep them. */
    public void addTextProperty(String property) {
        properties.add(property);
        textProperties.add(property);
    }

    public boolean isText(String property) {
        return textProperties.contains(property);
    }

    /** The type of the grid held under the given key, created on first use. */
    public DynamicObjectType getEntryType(String entryKey) {
        return entryTypes.computeIfAbsent(entryKey, DynamicObjectType::new);
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    public boolean isEntry(String key) {
        return entryTypes.containsKey(key);
    }
}
