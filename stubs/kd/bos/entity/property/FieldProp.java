/*
 * Stand-in for the platform's field property: a field of an entity type, by name.
 */
package kd.bos.entity.property;

public class FieldProp {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
