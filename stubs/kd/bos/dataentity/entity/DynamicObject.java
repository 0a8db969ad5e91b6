/*
 * Stand-in for the platform's DynamicObject: a record of named values of one DynamicObjectType.
 * The typed getters follow dotted paths such as "evaltask.id" through referenced records; a
 * reference kept as a bare id answers ".id" with that id. As with the platform's property names,
 * a field's name is matched regardless of case ("contentId" finds "contentid"). An unset text
 * field reads as empty text.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String property) {
        property = name(property);
        return values.containsKey(property) || type.getProperties().contains(property) || type.isEntry(property);
    }

    /** The name under which the field is kept: the given one, or the one (set or declared) that differs only in case. */
    private String name(String key) {
        if (values.containsKey(key)) {
            return key;
        }
        for (String known : values.keySet()) {
            if (known.equalsIgnoreCase(key)) {
                return known;
            }
        }
        for (String declared : type.getProperties()) {
            if (declared.equalsIgnoreCase(key)) {
                return declared;
            }
        }
        for (String entry : type.getEntryTypes().keySet()) {
            if (entry.equalsIgnoreCase(key)) {
                return entry;
            }
        }
        return key;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object head = values.get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(key.substring(dot + 1), value);
                return;
            }
        }
        values.put(name(key), value != null && type.isText(key) ? value.toString() : value);
    }

    /**
     * Sets the property at the index in the record's order: the fields its type declares, then
     * any other keys in the order they were first set.
     */
    public void set(int index, Object value) {
        List<String> keys = new ArrayList<>(type.getProperties());
        values.keySet().stream().filter(key -> !keys.contains(key)).forEach(keys::add);
        set(keys.get(index), value);
    }

    public Object get(String key) {
        if (key.indexOf('.') < 0) {
            key = name(key);
        }
        if (values.containsKey(key) || key.indexOf('.') < 0) {
            Object value = values.get(key);
            if (value == null && type.isEntry(key)) {
                return getDynamicObjectCollection(key);
            }
            return value == null && type.isText(key) ? "" : value;
        }
        int dot = key.indexOf('.');
        Object head = get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head != null && "id".equals(rest)) {
            return head;
        }
        return null;
    }

    public long getLong(String key) {
        Object value = plain(get(key));
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String key) {
        Object value = plain(get(key));
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = plain(get(key));
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The grid under the key; an absent grid is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        key = key.indexOf('.') < 0 ? name(key) : key;
        Object value = values.get(key);
        if (value == null && key.indexOf('.') > 0) {
            value = get(key);
        }
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(type.getEntryType(key), this);
        values.put(key, collection);
        return collection;
    }

    /** A deep copy: grids are copied row by row, referenced records are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                copy.values.put(key, rows);
            } else {
                copy.values.put(key, value);
            }
        });
        return copy;
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
