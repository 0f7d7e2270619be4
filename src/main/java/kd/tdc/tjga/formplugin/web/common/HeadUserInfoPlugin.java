/*
 * Fills a person header from the custom parameters. For each configured person field it sets label
 * text or an image URL, or hides the control and its "_icon" partner when the value is empty.
 * After that it hides any keys listed in the "visibleFields" JSON. Last, setPerfResultInfo joins
 * the "perfresults" JSON list into the "perflabel" text, or hides "perflabel" and "lasttwoyrperf"
 * when there is nothing to show.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.common.constants.CommonConstants;

import org.apache.commons.collections.MapUtils;

/**
 * description:页面主表信息
 *
 */
public final class HeadUserInfoPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        setPersonInfo(customParams);
    }

    private void setPersonInfo(Map<String, Object> customParams) {
        for (String field : CommonConstants.HEAD_PERSON_FIELDS) {
            // Each parameter must be a String or absent, because any other type makes this cast
            // throw.
            String val = (String) customParams.get(field);
            if (HRStringUtils.isEmpty(val)) {
                // The field and its "<field>_icon" control are hidden together, so an empty value
                // leaves no stray icon behind.
                this.getView().setVisible(Boolean.FALSE,field,field+"_icon");
            }else{
                Control control = this.getView().getControl(field);
                // A Label gets the raw text and an Image gets the full URL built from the value.
                // Any other control type is left unchanged.
                if (control instanceof Label) {
                    Label label = (Label) control;
                    label.setText(val);
                } else if (control instanceof Image) {
                    Image image = (Image) control;
                    image.setUrl(HRImageUrlUtil.getImageFullUrl(val));
                }
            }
        }
        // Every key in this JSON array is hidden. For example, ["a","b"] hides controls a and b.
        String hiddenFieldsJson = MapUtils.getString(customParams, "visibleFields");
        if (HRStringUtils.isNotEmpty(hiddenFieldsJson)) {
            List<String> hiddenFields = SerializationUtils.fromJsonString(hiddenFieldsJson, List.class);
            this.getView().setVisible(Boolean.FALSE, hiddenFields.toArray(new String[0]));
        }
        // 设置年度绩效排名信息
        setPerfResultInfo(customParams);
    }

    /**
     * 设置年度绩效排名信息以及最近两年绩效排名信息
     */
    private void setPerfResultInfo(Map<String, Object> customParams) {
        String perfResultsJson = MapUtils.getString(customParams, "perfresults");
        // If the parameter is missing, both performance controls are hidden and nothing is joined.
        if (HRStringUtils.isEmpty(perfResultsJson)) {
            this.getView().setVisible(Boolean.FALSE, "perflabel","lasttwoyrperf");
            return;
        }
        List<String> perfResults = SerializationUtils.fromJsonString(perfResultsJson, List.class);
        // An empty list is treated the same as a missing parameter.
        if (CollectionUtils.isEmpty(perfResults)) {
            this.getView().setVisible(Boolean.FALSE, "perflabel","lasttwoyrperf");
            return;
        }
        // 使用全角逗号拼接绩效排名信息
        String displayText = String.join("，", perfResults);
        // 获取perflabel控件并设置文本
        Label perfLabel = this.getView().getControl("perflabel");
        // A form without "perflabel" skips setting the text.
        if (perfLabel != null) {
            perfLabel.setText(displayText);
        }
    }

}
