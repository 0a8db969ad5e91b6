/*
 * Stand-in for the platform's layout metadata: the part that spacing and borders share, a value
 * per side of a control.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class Sides {

    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    /** The sides that are set, as the control metadata sent to the client carries them. */
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (top != null) {
            map.put("t", top);
        }
        if (right != null) {
            map.put("r", right);
        }
        if (bottom != null) {
            map.put("b", bottom);
        }
        if (left != null) {
            map.put("l", left);
        }
        return map;
    }
}
