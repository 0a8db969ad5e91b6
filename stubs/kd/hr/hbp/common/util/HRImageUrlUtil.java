/*
 * Stand-in for the HR base platform's image address helper: the full address of an image stored
 * under a relative path, on the image server that the setting "hr.image.server.url" (a system
 * property) names; by default one on this machine.
 */
package kd.hr.hbp.common.util;

import java.net.InetAddress;

public class HRImageUrlUtil {

    public static final String SERVER_URL_SETTING = "hr.image.server.url";

    private HRImageUrlUtil() {
    }

    /** The image's full address; a path that already is a full address stays as it is. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.matches("(?i)^https?://.*")) {
            return path;
        }
        String server = System.getProperty(SERVER_URL_SETTING);
        if (server == null || server.isBlank()) {
            server = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":8080/image";
        }
        return server.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
