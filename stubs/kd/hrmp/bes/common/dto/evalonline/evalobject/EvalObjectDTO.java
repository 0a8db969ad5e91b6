/*
 * Working replacement of the sibling evaluation module's evaluated object as the online forms
 * carry it (the JSON in an object row's "evalobjinfo"): the object's id (the id of the content's
 * objinfopersubentry or objinfoorgsubentry row), and its display fields read by key.
 */
package kd.hrmp.bes.common.dto.evalonline.evalobject;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class EvalObjectDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long evalObjId;

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    /** The prefix of this kind of object's own properties: "per" or "org". */
    protected abstract String fieldPrefix();

    /**
     * The display field under a key, matched case-insensitively against the property names with
     * or without the prefix: for a person "gender" is perGender and "pername" perPername, for an
     * organisation "orgname" is orgName and "parmanageorg" orgParmanageorg. Null when the object
     * has no such field or no value in it.
     */
    public String getString(String field) {
        for (Method method : getClass().getMethods()) {
            String name = method.getName();
            if (method.getParameterCount() != 0 || !name.startsWith("get") || "getClass".equals(name)) {
                continue;
            }
            String property = name.substring(3);
            if (property.equalsIgnoreCase(field) || property.equalsIgnoreCase(fieldPrefix() + field)) {
                try {
                    Object value = method.invoke(this);
                    return value == null ? null : value.toString();
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException("field " + field + " can't be read", e);
                }
            }
        }
        return null;
    }
}
