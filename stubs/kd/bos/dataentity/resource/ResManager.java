/*
 * Stand-in for the platform's resource manager: there are no language packs, so a text is the
 * given (source language) text. Every caller passes no formatting arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /** The text as given. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
