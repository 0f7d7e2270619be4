/*
 * Controls a batch confirmation dialog that can be shared across several forms. Before binding, it
 * rewrites labels and field captions from custom parameters keyed by form id, and hides confirm
 * when "lbl_fitnum" is "0". It also shows an extra panel for the review and approval entities, or
 * a banner for the certificate entity. While editing, each radio group is copied into "reason".
 * beforeDoOperation blocks any operation on the review and approval entities until "reason" is
 * filled. A successful "donothing" returns the result to the parent and closes the dialog.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.tdc.tdcs.formplugin.web.batchconfirm.BatchConfirmPlugin;

/**
 * 批量确认
 */
public final class TjgaBatchConfirmPlugin extends BatchConfirmPlugin {

    private static final String CONFIRM = "confirm";

    /**
     * Maps a form id to label keys. Each key is both the control to rebuild and the custom
     * parameter that holds its text. An empty array rewrites no labels.
     */
    private static final Map<String, String[]> PAGE_LBL_MAP = ImmutableMapUtil.of(
            "tjga_sigreasonconfirm", new String[]{"lbl_allnum", "lbl_fitnum", "lbl_fit", "lbl_nofitnum", "lbl_nofit"},
            "tjga_allreasonsigconf", new String[]{},
            "tjga_allreasonsigconf2", new String[]{},
            "tjga_sigreasonconfirm2", new String[]{"lbl_final", "lbl_allnum", "lbl_fitnum", "lbl_fit", "lbl_nofitnum", "lbl_nofit"},
            "tjga_sigreasonconfirm3", new String[]{"lbl_final", "lbl_allnum", "lbl_fitnum", "lbl_fit", "lbl_nofitnum", "lbl_nofit"},
            "tjga_sigreasonconfirmntf", new String[]{"lbl_final", "lbl_allnum", "lbl_fitnum", "lbl_fit", "lbl_nofitnum", "lbl_nofit"}
    );
    /**
     * Maps a form id to field keys whose captions can be overridden by a custom parameter with the
     * same key.
     */
    private static final Map<String, String[]> PAGE_FIELD_MAP = ImmutableMapUtil.of(
            "tjga_sigreasonconfirm", new String[]{"details"},
            "tjga_sigreasonconfirm2", new String[]{"details"},
            "tjga_sigreasonconfirm3", new String[]{"details", "reason"},
            "tjga_sigreasonconfirmntf", new String[]{"details", "reason"},
            "tjga_allreasonsigconf", new String[]{"details"},
            "tjga_allreasonsigconf2", new String[]{"details"}
    );

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The entity is taken from the "entityNumber" parameter, not from the dialog's own form
        // id.
        String entityId = (String) formShowParameter.getCustomParam("entityNumber");
        if (HRStringUtils.equals("tjga_datareview", entityId)) {
            if (HRStringUtils.isEmpty(String.valueOf(getModel().getValue("reason")))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写“复核结果”。", "TjgaBatchConfirmPlugin_0", "tdc-tjga-formplugin"));
                // Cancelling stops the operation, so the dialog stays open for the user to fill in
                // the result.
                e.setCancel(true);
                return;
            }
        }

        if (HRStringUtils.equals("tjga_initapproval", entityId)) {
            if (HRStringUtils.isEmpty(String.valueOf(getModel().getValue("reason")))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请按要求填写“决议结果”。","TjgaBatchConfirmPlugin_1", "tdc-tjga-formplugin"));
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * updatePage runs first, so showExtraFlex can later override the "details" caption it sets.
     */
    public void beforeBindData(EventObject e) {
        // 修改名称动态加上去
        updatePage();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String fitNum = (String) formShowParameter.getCustomParam("lbl_fitnum");
        // The confirm button is hidden only when the parameter is exactly the string "0".
        if ("0".equals(fitNum)) {
            this.getView().setVisible(Boolean.FALSE, CONFIRM);
        }

        String entityId = (String) formShowParameter.getCustomParam("entityNumber");

        if (HRStringUtils.equals("tjga_datareview", entityId) || HRStringUtils.equals("tjga_initapproval", entityId)) {
           showExtraFlex(formShowParameter,entityId);
        }

        if(HRStringUtils.equals("tjga_cerapply",entityId)){
            showBanner(formShowParameter,entityId);
        }
    }

    private void showBanner(FormShowParameter formShowParameter, String entityId) {
        String showType = (String)formShowParameter.getCustomParam("showType");
        if (HRStringUtils.equals(showType,"dateResultForAllSuccess")){
            Label prompt = this.getControl("trompt");
            if(null != prompt){
                // When showType matches, "listSelectedSize" must be an Integer, because a null
                // value would fail on unboxing.
                int size = (Integer)formShowParameter.getCustomParam("listSelectedSize");
                // The count replaces {0}. For example, a size of 3 yields a message that starts
                // with "已选3名员工".
                String trompt = ResManager.loadKDString("已选{0}名员工，调整后不可撤销，请谨慎操作。","TjgaBatchConfirmPlugin_5","tdc-tjga-formplugin", size);
                prompt.setText(trompt);
            }
        }
        Label label = this.getControl("labelap2");
        if ( null != label ) {
            String text = "";
            if(HRStringUtils.equals("tjga_cerapply",entityId)){
                text = ResManager.loadKDString("将所选员工申报结果调整为","TjgaBatchConfirmPlugin_4","tdc-tjga-formplugin");
            }
            label.setText(text);
        }
    }

    /**
     * Unlike showBanner, this does not null-check "prompt", "labelap" or "details", so the form
     * must contain all three controls.
     */
    private void showExtraFlex(FormShowParameter formShowParameter, String entityId) {
        this.getView().setVisible(Boolean.TRUE,"datareviewresap");
        String showType = (String)formShowParameter.getCustomParam("showType");
        if (HRStringUtils.equals(showType,"dateResultForAllSuccess")){
            int size = (Integer)formShowParameter.getCustomParam("listSelectedSize");
            Label prompt = this.getControl("prompt");
            String promptStr = ResManager.loadKDString("已选{0}员工。","TjgaBatchConfirmPlugin_2","tdc-tjga-formplugin", size);
            prompt.setText(promptStr);
        }

        FieldEdit fieldEdit = this.getControl("details");
        Label label = this.getControl("labelap");
        String caption = "";
        String text = "";
        if(HRStringUtils.equals("tjga_datareview",entityId)){
            caption = ResManager.loadKDString("复核意见","TjgaBatchConfirmPlugin_3","tdc-tjga-formplugin");
            text = ResManager.loadKDString("复核结果","TjgaBatchConfirmPlugin_6","tdc-tjga-formplugin");
        }
        if (HRStringUtils.equals("tjga_initapproval", entityId)) {
            // Approval dialogs hide the reject button and use their own caption and label text.
            this.getView().setVisible(Boolean.FALSE, "reject");
            caption = ResManager.loadKDString("综合评价","TjgaBatchConfirmPlugin_7","tdc-tjga-formplugin");
            text = ResManager.loadKDString("将所选员工决议结果调整为","TjgaBatchConfirmPlugin_8","tdc-tjga-formplugin");
        }
        label.setText(text);
        // Setting both the control caption and the model property's display name keeps the two in
        // agreement.
        fieldEdit.setCaption(new LocaleString(caption));
        DynamicProperty dynamicProperty = this.getModel().getDataEntityType().getProperty("details");
        dynamicProperty.getDisplayName().setLocaleValue(caption);
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful "donothing" operation returns data. Other operations leave the dialog
        // open.
        if (HRStringUtils.equals(opKey, "donothing") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<String, Object> result = new HashMap<>(3);
            result.put("iscofirm", Boolean.TRUE);
            String formId = this.getView().getFormShowParameter().getFormId();
            // Any form id that contains "reason" also returns details and reason. For example,
            // "tjga_sigreasonconfirm" and "tjga_allreasonsigconf" both qualify.
            if (formId.contains("reason")) {
                result.put("details", this.getModel().getValue("details"));
                result.put("reason", this.getModel().getValue("reason"));
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // All three radio groups write into the same "reason" field, so the group changed last
        // decides its value.
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        if (HRStringUtils.equals("radiogroup", key)) {
            this.getModel().setValue("reason", this.getModel().getValue("radiogroup"));
        }
        if (HRStringUtils.equals("radiogroup1", key)) {
            this.getModel().setValue("reason", this.getModel().getValue("radiogroup1"));
        }
        if (HRStringUtils.equals("radiosend", key)) {
            this.getModel().setValue("reason", this.getModel().getValue("radiosend"));
        }
    }

    private void updatePage() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // A form id missing from the map gives null here, and the loop then throws. The dialog
        // must therefore use one of the listed form ids.
        String[] lblList = PAGE_LBL_MAP.get(formId);
        for (String lbl : lblList) {
            String param = (String) this.getView().getFormShowParameter().getCustomParam(lbl);
            LabelAp labelAp = createLabel(lbl, param);
            // The label's metadata is rebuilt with the parameter as its name. A missing parameter
            // yields a null name.
            this.getView().updateControlMetadata(lbl, labelAp.createControl());
        }

        String[] filedList = PAGE_FIELD_MAP.get(formId);
        for (String field : filedList) {
            String param = (String) this.getView().getFormShowParameter().getCustomParam(field);
            // A caption is overridden only when its parameter is non-empty. Otherwise the designed
            // caption stays.
            if (!HRStringUtils.isEmpty(param)) {
                FieldEdit fieldEdit = this.getControl(field);
                fieldEdit.setCaption(new LocaleString(param));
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
}
