/*
 * Stand-in for the platform's field metadata: a field of a form layout, built in code, with the
 * property type it stands for as its type parameter.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.FieldProp;

public abstract class Field<T extends FieldProp> {

    private String id;
    private String key;
    private LocaleString name;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /** A property set on the field (e.g. "canUpload"), null when it was never set. */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    protected void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** The field metadata: "type" (the field class's simple name), "id", "key", "name" and the properties set. */
    public Map<String, Object> createField() {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("type", getClass().getSimpleName());
        field.put("id", id == null ? key : id);
        field.put("key", key);
        if (name != null) {
            field.put("name", name.getLocaleValue());
        }
        field.putAll(properties);
        return field;
    }
}
