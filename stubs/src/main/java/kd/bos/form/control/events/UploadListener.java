// Stand-in for the platform's UploadListener: hears uploads to and removals from an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent event) {
    }

    default void afterRemove(UploadEvent event) {
    }
}
