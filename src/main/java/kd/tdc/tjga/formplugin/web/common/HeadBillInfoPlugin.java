/*
 * Shows a bill's summary header from the custom parameters its opener passes in. beforeBindData
 * copies the bill type, number and org into model fields and fills the operator and time with "-"
 * when they are empty. It hides the operator and time areas when the parent form is one of three
 * review entities. It then either hides the status link or hands the status tip and colours to
 * CommonFormService. setOperator runs last: it swaps the operator captions when keys are supplied
 * and always writes the operator values.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * description:业务表单顶层单据概要信息
 *
 */
public final class HeadBillInfoPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        // A view opened without a parent gets no entity check, so the operator and time areas stay
        // visible.
        IFormView iFormView= this.getView().getParentView();
        if(null != iFormView){
            String parentEntityId  = iFormView.getEntityId();
            if("tjga_datareview".equals(parentEntityId)
                    || "tjga_examineassess".equals(parentEntityId)
                    ||"tjga_deciderassess".equals(parentEntityId)) {
                this.getView().setVisible(false, "operatorap", "operationtimeap");
            }
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // String.valueOf turns a missing key into the text "null", so these values are never null.
        String billTypeName = String.valueOf(customParams.get("billtypename"));
        String billNo = String.valueOf(customParams.get("billno"));
        String statusTip = String.valueOf(customParams.get("statustip"));
        String orgName= String.valueOf(customParams.get("org"));
        Object operator = customParams.get("operator");
        // An empty operator is shown as "-" rather than left blank. The time on the next lines
        // gets the same treatment.
        operator = HRObjectUtils.isEmpty(operator) ? "-" : operator.toString();
        Object operationtime = customParams.get("operationtime");
        operationtime = HRObjectUtils.isEmpty(operationtime) ? "-" : operationtime.toString();
        Object operatorKey = customParams.get("operatorkey");
        Object operationtimekey = customParams.get("operationtimekey");
        String foreColor = String.valueOf(customParams.get("fc"));
        String backColor = String.valueOf(customParams.get("bc"));
        this.getModel().setValue("billtypename", billTypeName);
        this.getModel().setValue("billno", billNo);
        this.getModel().setValue("org", orgName);

        // This tests the raw parameter because statusTip is never null after String.valueOf.
        if(null == customParams.get("statustip"))
        {
            this.getView().setVisible(Boolean.FALSE, new String[]{"linkstatus"});
        } else{
            // The tip text goes to the "linkstatus" control with the "fc" foreground and "bc"
            // background colours.
            CommonFormService.showStatusBtnControl(this, "linkstatus", statusTip, foreColor, backColor);
        }

        setOperator(operatorKey,operationtimekey,operator,operationtime);
    }
    /**
     * The two captions are replaced only when their keys are supplied. The operator and time
     * values are written every time, even when they are "-".
     */
    private void setOperator(Object operatorKey, Object operationtimekey, Object operator,Object operationtime) {
        if(null != operatorKey){
            Label operatorKeyLabel = this.getControl("operatorkey");
            operatorKeyLabel.setText(operatorKey.toString());
        }
        if(null != operationtimekey){
            Label operationTimeKeyLabel = this.getControl("operationtimekey");
            operationTimeKeyLabel.setText(operationtimekey.toString());
        }
        this.getModel().setValue("operator",operator);
        this.getModel().setValue("operationtime",operationtime);
    }
}
