// Stand-in for the platform's AttachmentFieldServiceHelper: writes to the attachment rows (bd_attachment) of
// the store, and records it.
package kd.bos.servicehelper.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

public final class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /** Sets the description (mark) of the attachment with the uid. */
    public static void saveMark(String uid, LocaleString description) {
        Host.effect("attachment: mark " + uid + " = " + description);
        for (DynamicObject row : Store.query("bd_attachment", new QFilter[]{new QFilter("uid", "=", uid)}, null)) {
            row.set("description", description == null ? null : description.getLocaleValue());
            Store.save(row);
        }
    }
}
