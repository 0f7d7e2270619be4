/*
 * When new data is created, fills the content field from the textContent custom parameter passed
 * in the form's show parameters; if that parameter is absent, the field keeps its default.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class DialogTipEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // 获取自定义参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object contentObj = customParams.get("textContent");
        if ( contentObj != null) {
            //填充内容
            getModel().setValue("content", contentObj);
        }
    }
}
