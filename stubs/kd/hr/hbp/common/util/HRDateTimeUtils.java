/*
 * Stand-in for the HR base platform's date helper: a date formatted with a pattern.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** The date in the pattern (e.g. "yyyy-MM-dd"); no date gives an empty text. */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
