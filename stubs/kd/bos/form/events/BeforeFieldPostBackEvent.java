/*
 * Stand-in for the platform's event before a value typed into a field reaches the model: the
 * field, the grid row (-1 for a header field) and the value.
 */
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {

    private final String key;
    private final int rowIndex;
    private final Object value;

    public BeforeFieldPostBackEvent(String key, int rowIndex, Object value) {
        this.key = key;
        this.rowIndex = rowIndex;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue() {
        return value;
    }
}
