/*
 * Stand-in for the platform's label layout metadata: a text label, its text being the name.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {

    public LabelAp() {
        super(Label.class);
    }

    public void setClickable(boolean clickable) {
        setProperty("clickable", clickable);
    }

    public void setFontSize(int fontSize) {
        setProperty("fontSize", fontSize);
    }

    public void setFontWeight(String fontWeight) {
        setProperty("fontWeight", fontWeight);
    }

    public void setForeColor(String foreColor) {
        setProperty("foreColor", foreColor);
    }

    public void setAlignSelf(String alignSelf) {
        setProperty("alignSelf", alignSelf);
    }

    public void setTextAlign(String textAlign) {
        setProperty("textAlign", textAlign);
    }
}
