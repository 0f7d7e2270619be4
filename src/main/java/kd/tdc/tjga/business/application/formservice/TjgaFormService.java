/*
 * Static and instance helpers for grade-assessment forms. They show a summary card of the current
 * bill in its billinfoflex container, open any form with a close callback, and show an
 * operation-result page built by a common service. The card reads field values by path from the
 * bill and formats dates to the minute. Its operator and time captions come from the bill's own
 * property metadata.
 */
package kd.tdc.tjga.business.application.formservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 职级评定表单公共服务：单据概要卡片、通用弹窗和操作结果
 */
public class TjgaFormService {

    /**
     * 单据概要卡片所在的容器
     */
    private static final String BILL_INFO_FLEX = "billinfoflex";

    /**
     * 在单据顶部显示概要卡片（tjga_headbillinfo）
     *
     * @param view       单据视图
     * @param fieldPaths 依次为单据编号、组织名称，可再跟处理人名称、处理人编码、处理时间的字段路径
     */
    public static void showHeadBillCard(IFormView view, String... fieldPaths) {
        // Values come from the bill currently loaded in the view's model at the time of the call.
        DynamicObject bill = view.getModel().getDataEntity();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billtypename", bill.getDataEntityType().getDisplayName().getLocaleValue());
        // fieldPaths must hold at least two paths; otherwise this throws
        // ArrayIndexOutOfBoundsException.
        customParams.put("billno", valueText(bill, fieldPaths[0]));
        customParams.put("org", valueText(bill, fieldPaths[1]));
        // The operator and time parts need all five paths; with three or four paths, the extra
        // ones are ignored.
        if (fieldPaths.length > 4) {
            String operatorName = valueText(bill, fieldPaths[2]);
            if (HRStringUtils.isNotEmpty(operatorName)) {
                // The operator shows as name, a space and code, so name X with code 7 gives "X 7".
                // An empty name leaves out only this entry; the time and both captions are still
                // sent.
                customParams.put("operator", operatorName + " " + valueText(bill, fieldPaths[3]));
            }
            customParams.put("operationtime", valueText(bill, fieldPaths[4]));
            customParams.put("operatorkey", displayName(bill, fieldPaths[2]));
            customParams.put("operationtimekey", displayName(bill, fieldPaths[4]));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_headbillinfo");
        // Opens inside the container rather than as a dialog, and in view status, so the card is
        // read-only.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(BILL_INFO_FLEX);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }

    /**
     * 打开表单，关闭时回调插件
     *
     * @param formId       表单标识
     * @param customParams 自定义参数
     * @param plugin       表单插件
     * @param status       打开状态
     * @param showType     打开方式
     * @param actionId     关闭回调标识
     * @param caption      标题，为空时用表单默认标题
     * @param parameter    待填充的显示参数
     */
    public void commShowForm(String formId, Map<String, Object> customParams, AbstractFormPlugin plugin,
                             OperationStatus status, ShowType showType, String actionId, String caption,
                             FormShowParameter parameter) {
        // Fills the caller's parameter object, so settings already on it are kept unless
        // overwritten here.
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        // A close callback bound to the plugin and actionId is always set.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        if (HRStringUtils.isNotEmpty(caption)) {
            parameter.setCaption(caption);
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * 显示操作结果（标题和逐条失败信息）
     *
     * @param title      标题
     * @param errorMsgs  失败信息
     * @param plugin     表单插件
     */
    public void showBosOperationResult(String title, List<String> errorMsgs, AbstractFormPlugin plugin) {
        plugin.getView().showForm(new FormCommonService().buildBosDefaultOperationResult(title, errorMsgs));
    }

    private static String valueText(DynamicObject bill, String path) {
        Object value = bill.get(path);
        if (value instanceof Date) {
            // Dates show to the minute in yyyy-MM-dd HH:mm form. A new formatter is made per call
            // because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) value);
        }
        // Other values use toString and null gives an empty string, which for the operator name
        // drops the operator entry.
        return value == null ? "" : value.toString();
    }

    private static String displayName(DynamicObject bill, String path) {
        int dot = path.indexOf('.');
        // Only the part before the first dot is looked up, so a reference path like handler.name
        // yields the caption of the handler property itself.
        DynamicProperty property = bill.getDataEntityType().getProperty(dot < 0 ? path : path.substring(0, dot));
        return property.getDisplayName().getLocaleValue();
    }
}
