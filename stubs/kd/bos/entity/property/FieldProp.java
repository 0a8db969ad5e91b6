/*
 * Stand-in for the platform's field property: a field of an entity type, by name, with its
 * caption and whether it must be filled.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class FieldProp {

    private String name;
    private LocaleString displayName;
    private boolean mustInput;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
