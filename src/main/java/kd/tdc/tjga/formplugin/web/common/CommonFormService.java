/*
 * Static helpers that act on a form plugin's live view. One pushes colours, and text when given,
 * into a control's metadata through updateControlMetadata. The other opens tjga_dialogtip as a
 * modal with the text in its textContent parameter, and its closing calls back into the same
 * plugin under the given action id.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单公共服务
 */
public final class CommonFormService {

    private CommonFormService() {
    }

    /**
     * 以状态标签样式显示状态控件：前景色、背景色，文本不为空时一并显示
     *
     * @param plugin     表单插件
     * @param controlKey 状态控件标识
     * @param text       状态文本，可为空
     * @param foreColor  前景色
     * @param backColor  背景色
     */
    public static void showStatusBtnControl(AbstractFormPlugin plugin, String controlKey, String text,
                                            String foreColor, String backColor) {
        Map<String, Object> metadata = new HashMap<>(4);
        // A null text is left out of the map, so the call sends only the two colours for the
        // control.
        if (text != null) {
            metadata.put("text", text);
        }
        metadata.put("fc", foreColor);
        metadata.put("bc", backColor);
        plugin.getView().updateControlMetadata(controlKey, metadata);
    }

    /**
     * 弹出提示对话框（tjga_dialogtip），关闭时回调插件
     *
     * @param text     提示内容
     * @param plugin   表单插件
     * @param actionId 关闭回调标识
     */
    public static void showDialogTip(String text, AbstractFormPlugin plugin, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_dialogtip");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("textContent", text);
        // The callback carries the plugin and actionId, so the plugin's close-callback handler has
        // to match this id to react when the tip is closed.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }
}
