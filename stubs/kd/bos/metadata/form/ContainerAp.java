/*
 * Stand-in for the platform's container layout metadata: a control that holds other controls.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class ContainerAp<T extends Control> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    protected ContainerAp(Class<T> controlType) {
        super(controlType);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }
}
