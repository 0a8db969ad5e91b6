/*
 * Stand-in for the HR base platform's object helpers: whether a value (here always a record) is
 * absent.
 */
package kd.hr.hbp.common.util;

public class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return value == null;
    }
}
