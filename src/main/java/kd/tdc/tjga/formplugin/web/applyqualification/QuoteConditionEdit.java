/*
 * Fills a popup's job grade and channel dropdowns from the custom parameters its opener passed in,
 * then hands the chosen values back. afterBindData reads the parameter map and builds one grade
 * option per entry in eligibilityEntryData, with entryRowName as the caption and entryRownum as
 * the value. It preselects a grade from selectRownum and offers a regular channel, adding a green
 * channel only when isOpenGreenChannel is set. Clicking OK collects both model values into a JSON
 * string, returns it to the parent and closes the view.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public final class QuoteConditionEdit
    extends HRDataBaseEdit {
    /**
     * 确定
     */
    private static final String BTN_OK = "btnok";

    private static final String JOB_GRADE = "jobgrade";

    /**
     * 注册监听
     */
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without registering btnok here, click never fires for the OK button.
        addClickListeners(new String[] {BTN_OK});
    }

    /**
     * 数据加载后处理
     */
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no custom parameters the method returns at once, so neither dropdown gets items or
        // defaults.
        if (MapUtils.isEmpty(customParams)) {
            return;
        }
        List<Map<String, Object>> mapList =
            (List<Map<String, Object>>)MapUtils.getObject(customParams, "eligibilityEntryData");
        // An empty or missing entry list also returns early, before the channel setup below.
        if (CollectionUtils.isEmpty(mapList)) {
            return;
        }

        // 默认职级
        boolean basedOnJobGrade = (boolean)customParams.get("basedon");
        ComboEdit jobGradeComboEdit = this.getControl(JOB_GRADE);
        // When basedon is false the grade field's caption becomes the localized grade label; when
        // true the designed caption stays.
        if (!basedOnJobGrade) {
            jobGradeComboEdit
                .setCaption(new LocaleString(ResManager.loadKDString("职级", "QuoteConditionEdit_2", "tdc-tjga-formplugin")));
        }
        List<ComboItem> jobGradeItems = Lists.newArrayListWithCapacity(mapList.size());

        Map<String, Object> map = null;
        ComboItem item = null;
        for (int i = 0; i < mapList.size(); i++) {
            map = mapList.get(i);

            item = new ComboItem();

            item.setCaption(new LocaleString((String)map.get("entryRowName")));

            // String.valueOf turns a missing entryRownum into the text null rather than failing.
            item.setValue(String.valueOf(map.get("entryRownum")));

            jobGradeItems.add(item);
        }

        jobGradeComboEdit.setComboItems(jobGradeItems);
        // getIntValue yields 0 when selectRownum is absent or not convertible, so a missing value
        // takes the zero branch.
        int selectRownum = MapUtils.getIntValue(customParams, "selectRownum");
        // Example: selectRownum 3 selects the combo value 3; negative values leave the field
        // unset.
        if (selectRownum >= 1) {
            // selectRownum 与下拉项的值同为从0开始的分录行号
            this.getModel().setValue(JOB_GRADE, String.valueOf(selectRownum));
        } else if (selectRownum == 0) {
            this.getModel().setValue(JOB_GRADE, selectRownum);
        }
        this.getView().updateView(JOB_GRADE);
        // 晋升通道
        ComboEdit channelComboEdit = this.getControl("channel");
        // 初始化晋升通道下拉项
        List<ComboItem> channelItems = Lists.newArrayListWithCapacity(2);

        item = new ComboItem();
        item.setCaption(new LocaleString(ResManager.loadKDString("常规晋升通道", "QuoteConditionEdit_0", "tdc-tjga-formplugin")));
        item.setValue("0");
        channelItems.add(item);

        // The green option, value 1, is added only when the flag is true; otherwise the channel
        // field is disabled with just the regular option.
        Boolean isOpenGreenChannel = MapUtils.getBoolean(customParams, "isOpenGreenChannel");
        if (isOpenGreenChannel) {
            item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("绿色晋升通道", "QuoteConditionEdit_1", "tdc-tjga-formplugin")));
            item.setValue("1");
            channelItems.add(item);
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"channel"});
        }

        channelComboEdit.setComboItems(channelItems);

        // 默认当前晋升通道
        String currentTab = MapUtils.getString(customParams, "currentTab");
        if (HRStringUtils.equals(currentTab, "commontab")) {
            this.getModel().setValue("channel", "0");
        } else if (HRStringUtils.equals(currentTab, "greentab")) {
            this.getModel().setValue("channel", "1");
        }
        this.getView().updateView("channel");

    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only the OK button returns data; other clicks get only the base class handling.
        if (HRStringUtils.equals(BTN_OK, key)) {
            Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(2);
            // The chosen grade goes back under entryRownum, the same key the incoming entries
            // used, next to the chosen channel.
            returnDataMap.put("entryRownum", this.getModelVal(JOB_GRADE));
            returnDataMap.put("channel", this.getModelVal("channel"));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnDataMap));
            this.getView().close();
        }
    }
}
