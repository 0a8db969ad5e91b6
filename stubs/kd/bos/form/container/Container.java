/*
 * Stand-in for the platform's container control: a panel whose child controls can be added and
 * deleted at run time. It keeps its children's keys (those of the layout, then those added), the
 * metadata of the controls added and the keys deleted.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<String> items = new ArrayList<>();
    private final List<Map<String, Object>> addedControls = new ArrayList<>();
    private final List<String> deletedKeys = new ArrayList<>();
    private Boolean collapseable;

    /** The keys of the child controls, in order. */
    public List<String> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            addedControls.add(control);
            items.add((String) control.get("key"));
            register(control);
        }
    }

    /** Lets the view create the added controls (and those inside them) by their types. */
    @SuppressWarnings("unchecked")
    private void register(Map<String, Object> control) {
        if (view instanceof FormView && control.get("key") != null) {
            ((FormView) view).addControlType((String) control.get("key"), (String) control.get("type"));
        }
        Object children = control.get("items");
        if (children instanceof List) {
            ((List<Map<String, Object>>) children).forEach(this::register);
        }
    }

    public void deleteControls(String... keys) {
        List<String> deleted = Arrays.asList(keys);
        deletedKeys.addAll(deleted);
        items.removeAll(deleted);
        addedControls.removeIf(control -> deleted.contains(control.get("key")));
    }

    /** The metadata of the added controls that are still there. */
    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }

    public List<String> getDeletedKeys() {
        return deletedKeys;
    }

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }

    public Boolean getCollapseable() {
        return collapseable;
    }
}
