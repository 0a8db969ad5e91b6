/*
 * Stand-in for the platform's form metadata: reads a form's layout from the classpath resource
 * "forms/<formId>.json", in its plainest form:
 *   {"fields": [header field keys], "text": [fields whose values are kept as text],
 *    "entries": {"<grid key>": {"fields": [...], "entries": {sub-grids}}},
 *    "controls": {"<control key>": "<control class simple name>"},
 *    "items": {"<container key>": [keys of the controls it holds]}}
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FormLayout {

    private final DynamicObjectType type;
    private final Map<String, String> controls = new HashMap<>();
    private final Map<String, List<String>> items = new HashMap<>();

    private FormLayout(String formId, JSONObject layout) {
        this.type = new DynamicObjectType(formId);
        fill(type, layout);
        JSONObject controlTypes = layout.getJSONObject("controls");
        if (controlTypes != null) {
            controlTypes.forEach((key, className) -> controls.put(key, className.toString()));
        }
        JSONObject containerItems = layout.getJSONObject("items");
        if (containerItems != null) {
            containerItems.keySet().forEach(key -> items.put(key, containerItems.getJSONArray(key).toJavaList(String.class)));
        }
    }

    private static void fill(DynamicObjectType type, JSONObject layout) {
        if (layout.getJSONArray("fields") != null) {
            layout.getJSONArray("fields").forEach(field -> type.addProperty(field.toString()));
        }
        if (layout.getJSONArray("text") != null) {
            layout.getJSONArray("text").forEach(field -> type.addTextProperty(field.toString()));
        }
        JSONObject entries = layout.getJSONObject("entries");
        if (entries != null) {
            entries.keySet().forEach(key -> fill(type.getEntryType(key), entries.getJSONObject(key)));
        }
    }

    public static FormLayout load(String formId) {
        String resource = "forms/" + formId + ".json";
        try (InputStream in = FormLayout.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("no layout for form " + formId);
            }
            return new FormLayout(formId, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("layout of form " + formId + " can't be read", e);
        }
    }

    public DynamicObjectType getType() {
        return type;
    }

    /** The simple class name of the control under the key, or null when the layout has none. */
    public String getControlType(String key) {
        return controls.get(key);
    }

    /** The keys of the controls that the layout puts in the container, in order. */
    public List<String> getItems(String containerKey) {
        return items.getOrDefault(containerKey, List.of());
    }
}
