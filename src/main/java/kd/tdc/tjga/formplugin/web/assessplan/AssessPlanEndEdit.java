/*
 * Collects the effective time for ending an assess plan early and has the user confirm it before
 * passing it back. beforeDoOperation intercepts the confirm operation and shows an OK/Cancel
 * message naming the formatted effective date. confirmCallBack then acts only on a Yes answer to
 * that message, returning a confirm flag and the date to the parent view and closing this one.
 */
package kd.tdc.tjga.formplugin.web.assessplan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 评定方案提前结束收集生效时间
 */
public final class AssessPlanEndEdit
    extends HRDynamicFormBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = ((FormOperate)args.getSource());
        String operateKey = formOperate.getOperateKey();
        // Truncating today to midnight lets it equal an effecttime that holds only a date, which
        // adds the today marker to the message.
        Date currDate = HRDateTimeUtils.truncateDate(new Date());
        Date effectDate = this.getModel().getDataEntity().getDate("effecttime");
        if (HRStringUtils.equals(operateKey, "confirm")) {

            Boolean isCurrDateFlag = currDate.equals(effectDate);

            String todayStr = isCurrDateFlag ? ResManager.loadKDString("（今天）", "AssessPlanEndEdit_1", "tdc-tjga-formplugin") : "";

            // 拿到日期格式
            IInteService service = ServiceFactory.getService(IInteService.class);
            // The pattern comes from the current user's date format setting, read through the
            // integration service.
            String dateFormatStr = service.getDateFormat(RequestContext.get().getCurrUserId());
            SimpleDateFormat format = new SimpleDateFormat(dateFormatStr);

            this.getView().showConfirm(String.format(ResManager.loadKDString("员工的职级评定结果将于%1$s%2$s生效，确定继续吗？", "AssessPlanEndEdit_0", "tdc-tjga-formplugin"), format.format(effectDate), todayStr),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm"));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The callback id must match the one given to showConfirm; Cancel or any other answer
        // leaves the form open with nothing returned.
        if ("confirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Map<String, Object> result = new HashMap<>(3);
            // iscofirm is the key the assess plan list checks before it continues the operation.
            result.put("iscofirm", Boolean.TRUE);
            result.put("effecttime", this.getModel().getValue("effecttime"));
            this.getView().returnDataToParent(result);
            // 关闭当前界面
            this.getView().close();
        }
    }
}
