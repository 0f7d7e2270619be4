// Stand-in for the platform's AttachmentServiceHelper: the attachments of a form's attachment panel are rows of
// bd_attachment in the store, tied to the form (entitynum), the bill (billpk) and the panel (panel).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /** The panel's attachments, each a map with id, uid, name, url and description. */
    public static List<Map<String, Object>> getAttachments(String formId, String pk, String panelKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        QFilter[] filters = {new QFilter("entitynum", "=", formId), new QFilter("billpk", "=", pk),
                new QFilter("panel", "=", panelKey)};
        for (DynamicObject row : Store.query("bd_attachment", filters, "id")) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("id", row.getPkValue());
            attachment.put("uid", row.getString("uid"));
            attachment.put("name", row.getString("name"));
            attachment.put("url", row.getString("url"));
            attachment.put("description", row.getString("description"));
            attachments.add(attachment);
        }
        return attachments;
    }
}
