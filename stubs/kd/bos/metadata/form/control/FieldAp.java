/*
 * Stand-in for the platform's field layout metadata: the control that shows and edits a field.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private Field<?> field;

    public FieldAp() {
        super(FieldEdit.class);
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFieldStyle(int fieldStyle) {
        setProperty("fieldStyle", fieldStyle);
    }

    public void setWidth(LocaleString width) {
        setProperty("width", width);
    }

    public void setHeight(LocaleString height) {
        setProperty("height", height);
    }

    /** The statuses (e.g. "new,edit,submit,audit") in which the field is locked. */
    public void setLock(String lock) {
        setProperty("lock", lock);
    }

    public void setRadius(String radius) {
        setProperty("radius", radius);
    }

    public void setShowTitle(boolean showTitle) {
        setProperty("showTitle", showTitle);
    }

    public void setSectionMagnifier(boolean sectionMagnifier) {
        setProperty("sectionMagnifier", sectionMagnifier);
    }

    /** Adds the field's own metadata under "field". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.createField());
        }
        return control;
    }
}
