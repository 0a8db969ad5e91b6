/*
 * Stand-in for the platform's layout metadata: the border of a control, per side (e.g. "1px solid #d9d9d9").
 */
package kd.bos.metadata.form;

public class Border extends Sides {
}
