/*
 * Changes the plan confirm flow for ending a plan early. Whether validation passes fully or only
 * partly, it opens the tjga_assessplanend modal in place of the base handling, with the close
 * callback tied to confirm_end. When the modal closes, the chosen date is formatted and handed to
 * the base callback as the effecttime operation variable.
 */
package kd.tdc.tjga.business.domain.assessplan.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 评定方案提前结束的操作确认：校验通过（或部分通过）时打开生效时间页 tjga_assessplanend（回调标识 confirm_end），
 * 确认后跳过不通过的方案，带生效时间（操作参数 effecttime，yyyy-MM-dd）再次执行操作
 */
public class AssessPlanBatchEndConfirmFormService extends AssessPlanBatchConfirmFormService {

    @Override
    protected String getCallBackId() {
        return "confirm_end";
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        showEndPage(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        showEndPage(formPlugin);
        return true;
    }

    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        // The modal's return data is read as a map holding the chosen Date under effecttime.
        Date effectTime = (Date) ((Map<String, Object>) returnData).get("effecttime");
        // The date is passed on as yyyy-MM-dd text, without a time part.
        option.setVariableValue("effecttime", HRDateTimeUtils.format(effectTime, "yyyy-MM-dd"));
        super.doOperationClosedCallBack(returnData, opKey, formPlugin, option);
    }

    private void showEndPage(AbstractFormPlugin formPlugin) {
        FormShowParameter endPage = new FormShowParameter();
        endPage.setFormId("tjga_assessplanend");
        endPage.getOpenStyle().setShowType(ShowType.Modal);
        endPage.setCaption(ResManager.loadKDString("提前结束", "AssessPlanBatchEndConfirmFormService_0", "tdc-tjga-business"));
        // The callback id from getCallBackId is what ties the modal's closing back to this class's
        // confirm_end handling.
        endPage.setCloseCallBack(new CloseCallBack(formPlugin, getCallBackId()));
        formPlugin.getView().showForm(endPage);
    }
}
