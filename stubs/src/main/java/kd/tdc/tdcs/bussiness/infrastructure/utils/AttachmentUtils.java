// Stand-in for the platform's AttachmentUtils: shows the attachments of another record's panel in a panel of
// this form.
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;

public final class AttachmentUtils {

    private AttachmentUtils() {
    }

    /** Binds the attachments of the record's source panel to the target panel of the plugin's form. */
    public static void panelDataToOtherPanel(AbstractFormPlugin plugin, String entityId, long pkId, String srcPanelKey, String targetPanelKey) {
        AttachmentPanel panel = plugin.getView().getControl(targetPanelKey);
        panel.bindData(AttachmentServiceHelper.getAttachments(entityId, String.valueOf(pkId), srcPanelKey));
    }
}
