// Stand-in for the platform's HRImageUrlUtil: turns a stored image path into a full URL on the image server,
// whose address is the runner's setting "image.server".
package kd.hr.hbp.common.util;

import standin.Host;

public final class HRImageUrlUtil {

    private HRImageUrlUtil() {
    }

    /** The full URL of the path; an empty path (no image) gives "". */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        Object server = Host.param("image.server");
        String base = server == null ? "http://localhost:8080/images" : server.toString();
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
