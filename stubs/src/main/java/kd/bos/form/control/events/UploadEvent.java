// Stand-in for the platform's UploadEvent: files were uploaded to or removed from an attachment panel; each
// url is a map with the file's "uid", "name", "url", ...
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
