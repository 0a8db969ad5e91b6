/*
 * Stand-in for the platform's layout metadata: the inner spacing of a control, per side.
 */
package kd.bos.metadata.form;

public class Padding extends Sides {
}
