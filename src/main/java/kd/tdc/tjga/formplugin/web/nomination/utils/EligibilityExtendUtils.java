/*
 * Fills the reason-detail page's parameters from partner extension templates. Each registered
 * IEligibilityExtPlugin may put field-key-to-template entries into one shared map. Each template
 * containing %s is then formatted with the nominee row's value of that field. showValue renders
 * dates, referenced objects and booleans as readable text, so the page shows them in that form
 * rather than as raw objects.
 */
package kd.tdc.tjga.formplugin.web.nomination.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.plugin.ExtPluginFactory;
import kd.sdk.tdc.tjga.business.extpoint.eligibility.IEligibilityExtPlugin;
import kd.sdk.tdc.tjga.business.extpoint.eligibility.UpdateShowTextMapEventArgs;

/**
 * 任职资格条件扩展工具：按对接方扩展插件给出的展示文本模板，把提名人员的实际值代入系统建议原因页面的参数
 */
public final class EligibilityExtendUtils {

    private static final String PLACE_HOLDER = "%s";

    private EligibilityExtendUtils() {
    }

    /**
     * 取扩展插件的展示文本模板（字段标识 → String.format 模板），用提名行上同名字段的值填充后放入参数；
     * 没有占位符的模板、提名行上没有或没有值的字段不展示
     *
     * @param customParams      系统建议原因页面的参数
     * @param promotionEntryRow 提名人员行
     */
    public static void setValueFromEligibility(Map<String, Object> customParams, DynamicObject promotionEntryRow) {
        // All plugins fill the same map in factory order, so a later plugin can replace the
        // template an earlier one set for the same key.
        Map<String, String> showTextMap = new HashMap<>(16);
        UpdateShowTextMapEventArgs eventArgs = new UpdateShowTextMapEventArgs(showTextMap);
        for (IEligibilityExtPlugin plugin : ExtPluginFactory.getPlugins(IEligibilityExtPlugin.class)) {
            plugin.onUpdateShowTextMap(eventArgs);
        }
        showTextMap.forEach((fieldKey, template) -> {
            if (template == null || !template.contains(PLACE_HOLDER) || !promotionEntryRow.containsProperty(fieldKey)
                    || promotionEntryRow.get(fieldKey) == null) {
                return;
            }
            // Every placeholder receives the same value. For example, a template "datefield:%s %s"
            // with a date value yields the formatted date twice.
            Object[] args = new Object[StringUtils.countMatches(template, PLACE_HOLDER)];
            Arrays.fill(args, showValue(promotionEntryRow.get(fieldKey)));
            customParams.put(fieldKey, String.format(template, args));
        });
    }

    /**
     * Callers pass only non-null values. Dates format as yyyy-MM-dd in the default time zone,
     * referenced objects show their name property, booleans show 是 or 否, and anything else uses
     * toString.
     */
    private static String showValue(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "是" : "否";
        }
        return value.toString();
    }
}
