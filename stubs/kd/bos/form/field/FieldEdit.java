/*
 * Stand-in for the platform's field control: the control of a field on a live view, keyed by the
 * field.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
