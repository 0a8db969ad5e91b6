/*
 * Stand-in for the platform's card grid control: the cards of a grid of the form's model. It keeps
 * the selected rows and, per row, the visibility, enabled state and custom properties of the
 * controls inside a card.
 */
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class CardEntry extends Control {

    private int[] selectRows = new int[0];
    private final Map<Integer, Map<String, Boolean>> childVisible = new HashMap<>();
    private final Map<Integer, Map<String, Boolean>> childEnable = new HashMap<>();
    private final Map<Integer, Map<String, Object>> customProperties = new HashMap<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the card of the row, which becomes the grid's current row. */
    public void selectCard(int row) {
        selectRows = new int[] {row};
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        Map<String, Boolean> rowState = childVisible.computeIfAbsent(row, r -> new HashMap<>());
        for (String child : keys) {
            rowState.put(child, visible);
        }
    }

    /** Whether the control in the row's card was last made visible; null when nothing was set. */
    public Boolean getChildVisible(int row, String child) {
        return childVisible.getOrDefault(row, Map.of()).get(child);
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        Map<String, Boolean> rowState = childEnable.computeIfAbsent(row, r -> new HashMap<>());
        for (String child : keys) {
            rowState.put(child, enable);
        }
    }

    public Boolean getChildEnable(int row, String child) {
        return childEnable.getOrDefault(row, Map.of()).get(child);
    }

    /**
     * Sets properties of controls in the row's card: the map holds, per control key, its
     * properties (e.g. "bc" back color, "fc" fore color); later calls add to and overwrite them.
     */
    @SuppressWarnings("unchecked")
    public void setCustomProperties(String entryKey, int row, Map<String, Object> properties) {
        Map<String, Object> rowProps = customProperties.computeIfAbsent(row, r -> new HashMap<>());
        properties.forEach((child, value) -> {
            if (value instanceof Map && rowProps.get(child) instanceof Map) {
                ((Map<String, Object>) rowProps.get(child)).putAll((Map<String, Object>) value);
            } else {
                rowProps.put(child, value instanceof Map ? new HashMap<>((Map<String, Object>) value) : value);
            }
        });
    }

    /** The custom properties of the controls in the row's card, by control key. */
    public Map<String, Object> getCustomProperties(int row) {
        return customProperties.getOrDefault(row, Map.of());
    }
}
