/*
 * Stand-in for the platform's layout metadata: the outer spacing of a control, per side.
 */
package kd.bos.metadata.form;

public class Margin extends Sides {
}
