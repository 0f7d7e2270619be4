// Stand-in for the platform's UrlService: joins a stored attachment path to the attachment server, whose
// address is the script's parameter "attachment.server".
package kd.bos.url;

import standin.Host;

public final class UrlService {

    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        Object server = Host.param("attachment.server");
        String base = server == null ? "http://localhost:8080/attachment" : server.toString();
        return base + (path.startsWith("/") ? path : "/" + path);
    }
}
