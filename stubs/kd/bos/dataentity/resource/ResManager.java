/*
 * Stand-in for the platform's resource manager: there are no language packs, so a text is the
 * given (source language) text, formatted with its arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /** The text; with arguments, "{0}"-style and "%s"-style placeholders are filled with them. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result.contains("%") ? String.format(result, args) : result;
    }
}
