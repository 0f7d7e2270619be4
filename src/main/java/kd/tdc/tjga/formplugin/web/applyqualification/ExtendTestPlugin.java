/*
 * Implements the eligibility extension point by adding show-text templates for three field keys.
 * The templates go into the map carried by the event, so any entries already there under the same
 * keys are replaced.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.Map;

import kd.sdk.tdc.tjga.business.extpoint.eligibility.IEligibilityExtPlugin;
import kd.sdk.tdc.tjga.business.extpoint.eligibility.UpdateShowTextMapEventArgs;

/**
 * 对接方扩展插件测试
 */
public class ExtendTestPlugin implements IEligibilityExtPlugin {

    /**
     * Sample values keyed by field; the Date is taken once, when the class loads.
     */
    private static final Map<String, Object> COPY_FIELD_MAP = ImmutableMap.<String, Object>builder()
            .put("datefield", new Date())  //日期
            .put("combofield", "0") //下拉
            .put("checkboxfield", Boolean.TRUE) //复选框
            .put("textfield", "texttext") //文本
            .build();

    @Override
    public void onUpdateShowTextMap(UpdateShowTextMapEventArgs eventArgs) {
        Map<String, String> map = eventArgs.getMap();
        map.put("checkboxfield", "xxx checkboxfield：%s");
        map.put("combofield", "without placeHolder can not show");
        map.put("datefield", "datefield:%s %s");
    }
}
