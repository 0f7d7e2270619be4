/*
 * Controls a batch confirmation dialog that takes an explanation and returns it to the parent.
 * Before binding, it rebuilds the "lbl_final" label and overrides the "details" caption from
 * custom parameters. A click listener is registered on confirm. After a successful "donothing", it
 * returns a map with the confirm flag, plus details for forms whose id contains "reason", and
 * closes.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 批量确认弹窗，确认后将说明返回父页面
 */
public final class TjgaBatchConfirmWithExpPlugin extends HRDynamicFormBasePlugin {

    private static final String CONFIRM = "confirm";

    private static final Map<String, String[]> PAGE_LBL_MAP = ImmutableMapUtil.of(
            "tjga_allreasonwithexp", new String[]{"lbl_final"}
    );
    private static final Map<String, String[]> PAGE_FIELD_MAP = ImmutableMapUtil.of(
            "tjga_allreasonwithexp", new String[]{"details"}
    );

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{CONFIRM});
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.updatePage();
    }

    private void updatePage() {
        String formId = this.getView().getFormShowParameter().getFormId();

        // Only "tjga_allreasonwithexp" is configured, so any other form id gives null and this
        // loop throws.
        String[] lblList = PAGE_LBL_MAP.get(formId);
        for (String lbl : lblList) {
            // The parameter's value becomes the rebuilt label's name. A missing parameter yields a
            // null name.
            String param = (String) this.getView().getFormShowParameter().getCustomParam(lbl);
            LabelAp labelAp = this.createLabel(lbl, param);
            this.getView().updateControlMetadata(lbl, labelAp.createControl());
        }

        String[] filedList = PAGE_FIELD_MAP.get(formId);
        for (String field : filedList) {
            String param = (String) this.getView().getFormShowParameter().getCustomParam(field);
            // The caption changes only when a non-empty parameter is given.
            if(!HRStringUtils.isEmpty(param)) {
                FieldEdit fieldEdit = this.getControl(field);
                fieldEdit.setCaption(new LocaleString(param));
                // The model property's display name is updated together with the control caption,
                // so both show the same text.
                DynamicProperty dynamicProperty = this.getModel().getDataEntityType().getProperty(field);
                dynamicProperty.getDisplayName().setLocaleValue(param);
            }
        }
    }

    private LabelAp createLabel(String key, String name) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Unlike the sibling dialog, only "details" is returned, never "reason".
        // "tjga_allreasonwithexp" contains "reason", so its details are always included.
        if (HRStringUtils.equals(opKey,"donothing") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("iscofirm", Boolean.TRUE);
            String formId = this.getView().getFormShowParameter().getFormId();
            if (formId.contains("reason")) {
                result.put("details", this.getModel().getValue("details"));
            }

            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
