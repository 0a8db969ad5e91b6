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

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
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
