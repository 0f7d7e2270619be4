/*
 * Moves attachments between three shapes: the attachments the platform stores against a bill's
 * attachment panel, panel data held as lists of maps, and attachment fields whose rows point to
 * bd_attachment records. Reading goes from field rows to panel maps through
 * buildAttachmentDataFromEdit, whose result fieldEntryToPanel binds to a panel. Writing goes the
 * other way through panelDataToFieldEntry, which looks up each uid in bd_attachment and saves a
 * new record when none exists. The only shared state is a static helper bound to bd_attachment.
 */
package kd.tdc.tjga.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 附件工具：附件面板与附件字段（bd_attachment 多选基础资料）之间的数据转换
 */
public class AttachmentUtils {

    /**
     * One shared helper for the bd_attachment entity, used both for the uid lookup and for
     * creating new attachment records.
     */
    private static final HRBaseServiceHelper ATTACHMENT_HELPER = new HRBaseServiceHelper("bd_attachment");

    /**
     * 把单据附件面板的附件显示到本表单的附件面板
     *
     * @param plugin         表单插件
     * @param entityId       附件所属单据的表单标识
     * @param pkId           附件所属单据的主键
     * @param srcPanelKey    附件所属单据的附件面板标识
     * @param targetPanelKey 本表单的附件面板标识
     */
    public void panelDataToOtherPanel(AbstractFormPlugin plugin, String entityId, long pkId,
                                      String srcPanelKey, String targetPanelKey) {
        // Fetches the attachments stored for the source bill's panel by form id, primary key as a
        // string and panel key, then binds that list unchanged to the target panel on this form.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId, String.valueOf(pkId),
                srcPanelKey);
        AttachmentPanel panel = plugin.getView().getControl(targetPanelKey);
        panel.bindData(attachments);
    }

    /**
     * 附件下载地址：在完整地址后带上附件名
     *
     * @param fullUrl 附件完整地址
     * @param name    附件名
     * @return 下载地址
     */
    public static String getAttachUrl(String fullUrl, String name) {
        // Adds the name as a query parameter, using & when the URL already has a query and ?
        // otherwise; the name is URL-encoded as UTF-8, so a.pdf on /f?id=1 gives
        // /f?id=1&attachmentName=a.pdf and a space becomes +. A null URL or name throws
        // NullPointerException.
        return fullUrl + (fullUrl.contains("?") ? "&" : "?") + "attachmentName="
                + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    /**
     * 由附件字段的值构造附件面板数据
     *
     * @param attachField 附件字段的值（行的 fbasedataid 为附件）
     * @param entityId    单据的表单标识
     * @param pkId        单据主键
     * @return 附件面板数据：uid、name、url、entityNum、billPkId
     */
    public static List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection attachField,
                                                                        String entityId, String pkId) {
        List<Map<String, Object>> attachmentData = new ArrayList<>(attachField.size());
        for (DynamicObject row : attachField) {
            // Each field row wraps the bd_attachment record under fbasedataid; a row with no
            // referenced record leaves this null and the next line throws.
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            // Capacity 8 holds the five keys without resizing.
            Map<String, Object> item = new HashMap<>(8);
            item.put("uid", attachment.getString("uid"));
            item.put("name", attachment.getString("name"));
            item.put("url", attachment.getString("url"));
            item.put("entityNum", entityId);
            item.put("billPkId", pkId);
            attachmentData.add(item);
        }
        return attachmentData;
    }

    /**
     * 把附件字段的附件显示到附件面板
     *
     * @param plugin      表单插件
     * @param attachField 附件字段的值
     * @param pkId        单据主键
     * @param panelKey    附件面板标识
     */
    public static void fieldEntryToPanel(AbstractFormPlugin plugin, DynamicObjectCollection attachField, String pkId,
                                         String panelKey) {
        AttachmentPanel panel = plugin.getView().getControl(panelKey);
        // The entityNum put on each entry is this view's own form id, not one passed in by the
        // caller.
        panel.bindData(buildAttachmentDataFromEdit(attachField, plugin.getView().getEntityId(), pkId));
    }

    /**
     * 把附件字段的附件显示到附件面板，并允许在面板上传
     *
     * @param plugin      表单插件
     * @param attachField 附件字段的值
     * @param pkId        单据主键
     * @param panelKey    附件面板标识
     */
    public static void fieldEntryToPanelWithUpload(AbstractFormPlugin plugin, DynamicObjectCollection attachField,
                                                   String pkId, String panelKey) {
        fieldEntryToPanel(plugin, attachField, pkId, panelKey);
        // Enables the panel after binding so the user can add files; fieldEntryToPanel alone
        // leaves the panel's enabled state as it was.
        plugin.getView().setEnable(Boolean.TRUE, panelKey);
    }

    /**
     * 把附件面板数据转为附件字段的附件：按 uid 取已有附件，新上传的附件先保存
     *
     * @param plugin         表单插件
     * @param entityId       附件字段所属单据的表单标识
     * @param fieldKey       附件字段标识
     * @param attachmentData 附件面板数据（uid、name、url）
     * @return 附件，与面板数据同序
     */
    public static List<DynamicObject> panelDataToFieldEntry(AbstractFormPlugin plugin, String entityId,
                                                            String fieldKey, List<Map<String, Object>> attachmentData) {
        List<DynamicObject> attachments = new ArrayList<>(attachmentData.size());
        for (Map<String, Object> item : attachmentData) {
            String uid = (String) item.get("uid");
            // One query per panel entry, matched on uid; if several stored records share a uid,
            // only the first one returned is used.
            DynamicObject[] stored = ATTACHMENT_HELPER.query("id,name,url,uid",
                    new QFilter[]{new QFilter("uid", "=", uid)});
            DynamicObject attachment;
            if (stored.length > 0) {
                attachment = stored[0];
            } else {
                // No stored record exists, so a new one is built from the panel's uid, name and
                // url and saved at once, so every object in the result refers to a saved record.
                attachment = ATTACHMENT_HELPER.generateEmptyDynamicObject();
                attachment.set("uid", uid);
                attachment.set("name", item.get("name"));
                attachment.set("url", item.get("url"));
                SaveServiceHelper.save(new DynamicObject[]{attachment});
            }
            // The result follows the order of attachmentData, and an empty list returns an empty
            // result without any query.
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * 子页面上传的附件转为父页面附件字段的附件，规则同 {@link #panelDataToFieldEntry}
     *
     * @param plugin         子页面的表单插件
     * @param entityId       父页面单据的表单标识
     * @param fieldKey       父页面的附件字段标识
     * @param attachmentData 附件面板数据（uid、name、url）
     * @return 附件，与面板数据同序
     */
    public static List<DynamicObject> panelDataToParentFieldEntry(AbstractFormPlugin plugin, String entityId,
                                                                  String fieldKey,
                                                                  List<Map<String, Object>> attachmentData) {
        // Delegates with the same arguments, so the child page's plugin is handled exactly like a
        // plugin of the parent form.
        return panelDataToFieldEntry(plugin, entityId, fieldKey, attachmentData);
    }
}
