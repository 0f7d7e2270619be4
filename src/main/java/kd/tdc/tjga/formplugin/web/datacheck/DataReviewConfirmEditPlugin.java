/*
 * Handles the confirm button of the review-confirmation form. It runs an operation on the shown
 * tjga_datareview record, taking the operation key from the action id of the close callback that
 * the opening form set. It passes the recheckjudge value along and, when the opener asked for it,
 * flags that let the operation skip data-permission checks. On success it refreshes the parent
 * view and closes itself.
 */
package kd.tdc.tjga.formplugin.web.datacheck;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.infrastructure.utils.OperationServiceUtil;

/**
 * 复核确认插件
 */
public final class DataReviewConfirmEditPlugin extends HRDataBaseEdit {


        /**
         * Logger
         */
        private static final Log LOG = LogFactory.getLog(DataReviewConfirmEditPlugin.class);

        /**
         * 确定
         */
        private static final String BTN_CONFIRM = "confirm";



        @Override
        public void registerListener(final EventObject arg) {
            super.registerListener(arg);
            addClickListeners(BTN_CONFIRM);

        }

        @Override
        public void click(final EventObject evt) {
            String key = ((Control) evt.getSource()).getKey();
            if (HRStringUtils.equals(BTN_CONFIRM, key)) {
                IFormView formView = getView();
                IDataModel dataModel = getModel();
                // The changed flag is cleared first, so closing after a successful run does not
                // prompt the user to save this form.
                dataModel.setDataChanged(false);

                FormShowParameter formShowParameter = formView.getFormShowParameter();
                // DataReviewEdit sets this action id to "consent", so the same key that was first
                // run in validate-only mode is now executed for real.
                String operateKey = formShowParameter.getCloseCallBack().getActionId();
                OperateOption operateOption = OperateOption.create();

                // Only the exact string "true" enables the permission skip; null or any other
                // value leaves the options without those two variables.
                String isHasRight = (String) formShowParameter.getCustomParam("ishasright");
                if (HRStringUtils.equals(isHasRight, "true")) {
                    operateOption.setVariableValue("ishasright", "true");
                    operateOption.setVariableValue("skipCheckDataPermission", "true");
                }

                // 复核后是否再评估
                String recheckJudge = dataModel.getDataEntity().getString("recheckjudge");
                operateOption.setVariableValue("recheckjudge", recheckJudge);

                OperationResult operationResult = OperationServiceUtil.executeOperate(new Object[]{dataModel.getDataEntity().getPkValue()},
                        "tjga_datareview", operateKey, operateOption);
                formView.showOperationResult(operationResult);
                // On failure the form stays open with the result shown, so the user can change the
                // choice and confirm again.
                if (operationResult.isSuccess()) {
                    IFormView parentView = formView.getParentView();
                    parentView.invokeOperation("refresh");
                    // Sends the parent view's queued actions, including the refresh just invoked,
                    // before this form closes.
                    formView.sendFormAction(parentView);
                    formView.close();
                }
            }


        }

    }
