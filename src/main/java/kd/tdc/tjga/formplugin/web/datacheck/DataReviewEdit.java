/*
 * Drives the edit form of one data-review record. When the form opens, the caption is set from the
 * employee's name unless a caption parameter is given. While binding, it fills the header card,
 * hides the terminate panel, shows either the grade panel or the job-level panel according to the
 * plan's basis, and copies the linked application's attachments. The "consent" operation first
 * runs in validate-only mode. When that pass succeeds, the modal confirmation form opens with a
 * close callback keyed by the operation, and DataReviewConfirmEditPlugin then runs the real
 * operation. Radio choices are mirrored into recheckres and are excluded from the unsaved-changes
 * check on close.
 */
package kd.tdc.tjga.formplugin.web.datacheck;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tjga.business.application.formservice.TjgaFormService;
import kd.tdc.tjga.business.domain.datareview.service.IDataReviewDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;

  /**
     * 成员评估复核编辑插件
     */
    public final class DataReviewEdit extends HRDataBaseEdit {


        /**
         * 点击预警关闭按钮
         */
        private static final String CLOSE_WARN = "closewarn";

        /**
         * 终止评估信息面板
         */
        private static final String TERMINATEDAP = "terminatedap";

        /**
         * 申请绩效等级面板
         */
        private static final String APPLYGRADE = "applygrade";

        /**
         * 申请岗位级别面板
         */
        private static final String APPLYJOBLEVEL = "applyjoblevel";

        @Override
        public void registerListener(final EventObject eventObject) {
            super.registerListener(eventObject);
            // Only the warning-close button gets a listener; click hides the terminate panel when
            // it fires.
            addClickListeners(CLOSE_WARN);
        }

        @Override
        public void beforeBindData(final EventObject eventObject) {
            super.beforeBindData(eventObject);
            showHeadBillCard();
        }

        private void showHeadBillCard() {
            // 单据头字段
            TjgaFormService.showHeadBillCard(this.getView(), "billno",
                    "org.name", "dealuser.name", "dealuser.number", "dealtime");
        }

        @Override
        public void afterBindData(final EventObject eventObject) {
            super.afterBindData(eventObject);
            // 默认不显示终止评估信息面板
            this.getView().setVisible(Boolean.FALSE, TERMINATEDAP);

            // 根据评估方案依据不同展示不同的面板：依据为绩效等级时，申请绩效等级面板展示，依据为岗位级别时，申请岗位级别面板展示
            this.setApplyGradeLevelVisible();

            // 申请附件初始化
            this.initApplyAttachment();

            // 防止标志修改过的标志
            getModel().setDataChanged(false);
        }

        /**
         * 根据评估方案依据不同展示不同的面板： 依据为绩效等级时，申请绩效等级面板展示，依据为岗位级别时，申请岗位级别面板展示
         */
        private void setApplyGradeLevelVisible() {
            // Any basis other than the LEVEL code, including null, falls to the grade panel
            // branch.
            String basedOn = getModel().getDataEntity().getString("assessplan.basedon");
            if (HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode())) {
                this.getView().setVisible(Boolean.FALSE, APPLYGRADE);
                this.getView().setVisible(Boolean.TRUE, APPLYJOBLEVEL);
            } else { // 默认绩效等级
                this.getView().setVisible(Boolean.FALSE, APPLYJOBLEVEL);
                this.getView().setVisible(Boolean.TRUE, APPLYGRADE);
            }
        }

        /**
         * 申请附件初始化: 将申请界面的附件面板初始化到预警处理面板
         */
        private void initApplyAttachment() {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The lookup runs only when the entity has an assessapply property, and a zero id
            // means there is no linked application, so nothing is copied.
            if (dataEntity.containsProperty("assessapply")) {
                long assessApplyId = dataEntity.getLong("assessapply.id");
                if (assessApplyId != 0L) {
                    AttachmentUtils attachmentUtils = new AttachmentUtils();
                    // 申请界面的附件面板数据同步到预警处理
                    attachmentUtils.panelDataToOtherPanel(this, "tjga_empapply", assessApplyId, "attachmentpanel", "attachmentpanelap");
                }
            }

        }

        @Override
        public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
            super.beforeDoOperation(args);
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            getModel().getDataEntity(true);
            OperateOption option = operate.getOption();
            // 同意
            if (HRStringUtils.equals("consent", operateKey)) {
                // An onlyvalidate value already set by the caller is kept. Only a missing one
                // becomes "true", which makes a plain click on consent a dry run.
                if (!option.containsVariable("onlyvalidate")) {
                    // 表示只是校验 防止接口里面执行调试页面
                    option.setVariableValue("onlyvalidate", "true");
                }
            }
        }

        @Override
        public void afterDoOperation(final AfterDoOperationEventArgs args) {
            super.afterDoOperation(args);
            FormOperate operate = (FormOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            OperateOption option = operate.getOption();
            OperationResult operationResult = args.getOperationResult();

            // All four conditions must hold: the consent key, a non-null result, success, and
            // onlyvalidate equal to "true" (a missing value defaults to "false"). So a consent run
            // started with onlyvalidate set to anything else does not reopen the confirmation
            // form.
            if (HRStringUtils.equals(operateKey, "consent") && operationResult != null && operationResult.isSuccess() && HRStringUtils.equals(option.getVariableValue("onlyvalidate", "false"), "true")) {
                this.showDataReviewBox(operateKey);
                if (operationResult.isSuccess()) {
                    // Hides the validation pass's success message, so the user only sees the
                    // result from the confirmation form.
                    operationResult.setShowMessage(false);
                }
            }
        }

        private void showDataReviewBox(final String opKey) {
            // 打开复核确认单据
            BillShowParameter showParameter = new BillShowParameter();

            showParameter.setFormId("tjga_datareviewconfirm_ly");
            Object pkId = getModel().getDataEntity().getPkValue();
            showParameter.setPkId(pkId);
            // The callback's action id carries opKey; the confirmation plugin reads it back as the
            // operation key to execute.
            showParameter.setCloseCallBack(new CloseCallBack(this, opKey));
            // 新开弹窗
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            // When this form is hosted in the workflow blank handling page, the confirmation form
            // receives ishasright "true", which makes it skip data-permission checks.
            if (HRStringUtils.equals(parentFormId, "wf_task_blankhandlepage")) {
                // 在工作流内部审批
                showParameter.setCustomParam("ishasright", "true");
            }

            this.getView().showForm(showParameter);
        }

        @Override
        public void click(final EventObject evt) {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            if (HRStringUtils.equals(CLOSE_WARN, key)) {
                // 关闭面板
                this.getView().setVisible(Boolean.FALSE, TERMINATEDAP);
            }
        }

        @Override
        public void propertyChanged(final PropertyChangedArgs args) {
            super.propertyChanged(args);
            String key = args.getProperty().getName();
            if (HRStringUtils.equals("radiogroup", key)) {
                // Copies the radio value into recheckres on every change, so recheckres always
                // follows the latest choice.
                this.getModel().setValue("recheckres", this.getModel().getValue("radiogroup"));
            }
        }

        @Override
        public void preOpenForm(final PreOpenFormEventArgs args) {
            super.preOpenForm(args);
            BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
            // The pk value is cast to Long. A null or 0 id, as for an unsaved record, leaves the
            // caption unchanged.
            Long pkId = (Long) showParameter.getPkId();
            if (!Objects.isNull(pkId) && pkId != 0) {
                // 员工信息
                DynamicObject dataReview = IDataReviewDomainService.getInstance().queryOne("employee", pkId);
                // The employee query above runs for any form id, but the caption is changed only
                // when the form is tjga_datareview.
                if ("tjga_datareview".equals(showParameter.getFormId())) {
                    // 标题动态变更
                    String caption = (String) showParameter.getCustomParam("caption");
                    // The default caption fills {0} with the employee name, for example "资料复核-A"
                    // for an employee named A. A non-empty caption parameter replaces it.
                    String message = ResManager.loadKDString("资料复核-{0}", "DataReviewEdit_3", "tdc-tjga-formplugin",dataReview.getString("employee.name"));
                    if (HRStringUtils.isNotEmpty(caption)) {
                        message = caption;
                    }
                    showParameter.setCaption(message);
                }
            }
        }

        @Override
        public void beforeClosed(final BeforeClosedEvent eventObject) {
            FormCommonService formCommonService = new FormCommonService();
            // 单选组不计入数据变更，关闭时不提示保存
            formCommonService.setPropertyNotDataChanged(getModel(), "radiogroup");
        }
    }
