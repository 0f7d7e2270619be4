// Stand-in for the platform's AttachmentPanel: the attachments shown in a panel (maps with uid, name, url,
// ...). The runner's "upload" step uploads, removes or marks files and its listeners hear it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;
import standin.FormView;

public class AttachmentPanel extends Control {

    public AttachmentPanel(FormView view, String key) {
        super(view, key);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        Object data = view.state(getKey(), "attachments");
        return data == null ? new ArrayList<>() : new ArrayList<>((List<Map<String, Object>>) data);
    }

    /** Shows these attachments in place of the panel's. */
    public void bindData(List<Map<String, Object>> attachments) {
        view.record(getKey(), "attachments", new ArrayList<>(attachments));
    }

    /** Adds the attachments to the panel's. */
    public void upload(List<Map<String, Object>> attachments) {
        List<Map<String, Object>> data = getAttachmentData();
        data.addAll(attachments);
        view.record(getKey(), "attachments", data);
    }

    public void addUploadListener(UploadListener listener) {
        view.listen("upload", getKey(), listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        view.listen("mark", getKey(), listener);
    }
}
