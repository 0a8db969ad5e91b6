/*
 * Stand-in for the platform's control layout metadata: one control of a form layout, built in code
 * and turned by createControl into the control metadata that a container adds to a live view.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private final Class<T> controlType;
    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    /** the other properties set on the control, by their name in the control metadata */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected ControlAp(Class<T> controlType) {
        this.controlType = controlType;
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

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    protected void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * The control metadata: "type" (the simple name of the live control class), "id", "key",
     * "name", "style", every property set, and for a container its "items".
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", controlType.getSimpleName());
        control.put("id", id == null ? key : id);
        control.put("key", key);
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        if (style != null) {
            control.put("style", style.toMap());
        }
        properties.forEach((property, value) -> control.put(property, metadataValue(value)));
        return control;
    }

    private static Object metadataValue(Object value) {
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(ControlAp::metadataValue).collect(Collectors.toList());
        }
        if (value instanceof ControlAp) {
            return ((ControlAp<?>) value).createControl();
        }
        return value;
    }
}
