/*
 * Confirmation dialog that shows the eligibility rows passed in by the caller and reports back
 * when the user presses OK. afterBindData relabels the page for job-level mode and fills
 * entryentity from the JSON in the entryData param. A click on btnok returns a JSON map with
 * confirmSave set to "true" to the parent view and closes the dialog.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.TextEdit;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.enums.BasedOnEnum;

/**
 * 任职资格配置确认界面
 *
 */
public final class OperateConfirmEdit extends HRDataBaseEdit {

    private static final String BTN_OK = "btnok";
    /**
     * This order is used both for the TableValueSetter columns and for reading each JSON map, so
     * every row's values line up with these keys.
     */
    private static final String[] FIELDS = {"jobgrade", "commondescription", "commonsyscheckcondition", "greendescription", "greensyscheckcondition"};

    /**
     * 注册事件
     *
     * @param evt 事件
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        String basedOn = (String) this.getView().getFormShowParameter().getCustomParam("basedon");
        // Only the LEVEL code changes the tip text and the jobgrade caption; otherwise the
        // designed labels stay.
        if (BasedOnEnum.LEVEL.getCode().equals(basedOn)) {
            Label labelAp = getControl("labelap");
            String tips = ResManager.loadKDString("以下为每个职级已经配置的内容，请确定是否已经配置完整？", "OperateConfirmEdit_1", "tdc-tjga-formplugin");
            labelAp.setText(tips);

            TextEdit textField = this.getView().getControl("jobgrade");
            textField.setCaption(new LocaleString(ResManager.loadKDString("职级", "OperateConfirmEdit_0", "tdc-tjga-formplugin")));
        }
        String entryData = (String) this.getView().getFormShowParameter().getCustomParam("entryData");
        // With no entryData the entry keeps whatever it had when bound.
        if (HRStringUtils.isEmpty(entryData)) {
            return;
        }
        // Parses a JSON array of objects; a key missing from an object gives null for that cell.
        List<Map<String, Object>> mapList = SerializationUtils.fromJsonString(entryData, List.class);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Existing rows are deleted first so the dialog shows exactly the passed rows; beginInit
        // and endInit bracket the batch create, and updateView then refreshes the grid.
        model.deleteEntryData("entryentity");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(FIELDS);
        mapList.forEach(stringObjectMap ->
                vs.addRow(Stream.of(FIELDS)
                        .map(stringObjectMap::get)
                        .toArray()
                )
        );
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the OK button sends data back; other clicks return nothing from this method.
        if (HRStringUtils.equals(BTN_OK, key)) {
            Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(1);

            returnDataMap.put("confirmSave", "true");

            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnDataMap));
            this.getView().close();

        }
    }
}
