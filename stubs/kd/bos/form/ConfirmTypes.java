/*
 * Stand-in for the platform's confirm message kinds.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
