/*
 * Times a piece of work: startWatchTime starts a stop watch, stopWatchTime stops it and logs the
 * elapsed milliseconds under the class and method that did the work.
 */
package kd.sihc.soeem.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.time.StopWatch;

public class StopWatchUtils {

    private static final Log LOG = LogFactory.getLog(StopWatchUtils.class);

    private StopWatchUtils() {
    }

    public static StopWatch startWatchTime() {
        return StopWatch.createStarted();
    }

    /**
     * Stops the watch and logs its time; a non-null note is added to the line.
     */
    public static void stopWatchTime(StopWatch stopWatch, Class<?> type, String method, String note) {
        stopWatch.stop();
        LOG.info("{}.{} cost {} ms{}", type.getSimpleName(), method, stopWatch.getTime(), note == null ? "" : " " + note);
    }
}
