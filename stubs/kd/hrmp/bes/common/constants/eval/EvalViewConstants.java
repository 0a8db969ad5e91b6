/*
 * Working replacement of the sibling evaluation module's evaluation view constants: the interface
 * that view services implement to share constants. The callers define the constants they use
 * themselves, so it declares none.
 */
package kd.hrmp.bes.common.constants.eval;

public interface EvalViewConstants {
}
