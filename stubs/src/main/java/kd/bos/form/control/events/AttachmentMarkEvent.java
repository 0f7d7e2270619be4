// Stand-in for the platform's AttachmentMarkEvent: the user wrote a description on an attachment.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentMarkEvent extends EventObject {

    private final String uid;
    private final String description;

    public AttachmentMarkEvent(Object source, String uid, String description) {
        super(source);
        this.uid = uid;
        this.description = description;
    }

    public String getUid() {
        return uid;
    }

    public String getDescription() {
        return description;
    }
}
