// Stand-in for the platform's AttachmentMarkListener: hears descriptions written on attachments.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {

    default void mark(AttachmentMarkEvent event) {
    }
}
