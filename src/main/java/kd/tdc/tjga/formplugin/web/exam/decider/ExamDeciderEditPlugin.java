/*
 * Drives the decider assessment edit form (tjga_deciderassess). Before it opens, preOpenForm sets
 * the caption from the applicant's user name. On binding, the form shows the head card, handler,
 * time and review info, and toggles the submit button, panels and AI button from examinestatus,
 * deciderresult and a config param. afterBindData then copies attachments from the linked apply
 * and clears the dirty flag. The consent operation is blocked unless a result is chosen, the
 * stored status is still WAIT_EXAM and resoluteresjudge fits the limit; after a successful consent
 * the form refreshes. The airesolution operation sends the examiners' opinions and the chosen
 * result's name to an assistant process.
 */
package kd.tdc.tjga.formplugin.web.exam.decider;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.GPTService;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;
import kd.tdc.tjga.business.application.external.AIConfigService;
import kd.tdc.tjga.business.application.formservice.ExamArrangeFormService;
import kd.tdc.tjga.business.application.formservice.TjgaFormService;
import kd.tdc.tjga.business.application.service.RankStdService;
import kd.tdc.tjga.business.domain.deciderassess.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.business.domain.rankapply.service.IJobRankApplyDomainService;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;

/**
 * description: 考察评议编辑插件
 */
public final class ExamDeciderEditPlugin extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(ExamDeciderEditPlugin.class);

    private static final String FIELD_ASSESSAPPLY = "assessapply";
    private static final String FIELD_EXAMINESTATUS = "examinestatus";
    private static final String FIELD_DECIDERRESULT = "deciderresult";

    // 决议选择面板
    private static final String FLEXPANELAP_SELECT = "flexpanelap_select";
    // 决议结果面板
    private static final String FLEXPANELAP_RESULT = "flexpanelap_result";
    // 通过图标
    private static final String ICO_PASS = "ico_pass";
    // 不通过图标
    private static final String ICO_NOPASS = "ico_nopass";
    // 通过标签
    private static final String LABLEL_PASS = "lablel_pass";
    // 不通过标签
    private static final String LABLEL_NOPASS = "lablel_nopass";

    /**
     * The maximum character count of resoluteresjudge, checked before consent. For example, a
     * 256-character text is rejected and a 255-character text passes.
     */
    private static final int LIMIT_SIZE = 255;

    /**
     * beforeBindData 方法，在页面数据绑定前被调用，都会被调用。
     * <p>
     * 1.对高级控件进行初始化 该方法左右面板都会被调用。
     * </p>
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //面板显示岗位信息
        TjgaFormService.showHeadBillCard(this.getView(), "assessapply.billno", "org.name");
        // 显示考察决议操作人
        showExamDeciderInfo();
        // The id of the linked apply is passed on so the arrange and review info is rendered into
        // the arrangereviewflex container.
        Long assessApplyId = getModel().getDataEntity().getLong("assessapply.id");
        // 显示考察相关信息
        new ExamArrangeFormService().showArrangeReviewInfo(this, assessApplyId, "arrangereviewflex");
    }

    /**
     * 结束数据绑定，打开表单加载配置的附件面板，直接加载binddata 的方法中会脏，便再设置一次false
     *
     * @param eventObject eventObject 事件对象
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Attachments are loaded after binding. The next line then clears the changed flag, so the
        // attachment copy alone does not leave the model marked as modified.
        initApplyAttachment();
        getModel().setDataChanged(false);
    }

    private void initApplyAttachment() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The property check guards against entity types without assessapply. An id of 0 means no
        // linked apply, and nothing is copied.
        if (dataEntity.containsProperty(FIELD_ASSESSAPPLY)) {
            long assessApplyId = dataEntity.getLong("assessapply.id");
            if (assessApplyId != 0) {
                AttachmentUtils attachmentUtils = new AttachmentUtils();
                // Copies the attachment panel data of the linked tjga_empapply record into this
                // form's attachmentpanelap.
                attachmentUtils.panelDataToOtherPanel(this, "tjga_empapply", assessApplyId,
                    "attachmentpanel", "attachmentpanelap");
            }
        }
    }

    /**
     * 进入OnLoad事件（页面初始化事件），触发该事件，此事件在插件初始化结束后，触发执行，只有初始化界面的时候才会被调用。
     * <p>
     * 1.添加事件监听器 事件监听器的使用尽量在插件初始化的时候，这样从客户端回调只需回调服务端一次。 <br/>
     * 2.定制界面 这里可以做一些界面初始化的逻辑，如查询数据库，添加默认数据行等。
     * </p>
     */
    @Override
    public void initialize() {
        super.initialize();
        // The entry's package-data listener is registered once, at initialization.
        initEntryOption();
    }

    /**
     * 打开表单前输出参数，以申请人名称重新定义标题
     *
     * @param args 事件对象
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
        // Without a bill show parameter, the default caption is kept.
        if (null == showParameter) {
            return;
        }
        Object pkIdObj = showParameter.getPkId();
        long pkId;
        // The pk may arrive as a String or a Long; for example "123" becomes 123. Any other type,
        // including null, becomes 0 and leaves the caption unchanged.
        if (pkIdObj instanceof String) {
            pkId = Long.parseLong(String.valueOf(pkIdObj));
        } else if (pkIdObj instanceof Long) {
            pkId = (Long) pkIdObj;
        } else {
            pkId = 0L;
        }
        if (0L != pkId) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("tjga_deciderassess");
            // Only the assessapply field is loaded, just enough to reach the apply bill and its
            // secuser.
            DynamicObject deciderBill = helper.queryOne(FIELD_ASSESSAPPLY, Long.valueOf(pkId));
            Object applyBillId = deciderBill == null ? null : deciderBill.get("assessapply.id");
            DynamicObject applyBillDyn = applyBillId == null ? null : ApplyBillRepository.queryApplyBillById("secuser", applyBillId);
            String applySecUserName = applyBillDyn == null ? null : applyBillDyn.getString("secuser.name");
            // An empty applicant name keeps the default caption. Otherwise the name replaces {0}
            // in the localized template.
            if (!StringUtils.isEmpty(applySecUserName)) {
                String caption = ResManager.loadKDString("结果决议-{0}", "ExamDeciderEditPlugin_0", "tdc-tjga-formplugin", applySecUserName);
                showParameter.setCaption(caption);
            }
        }

    }

    /**
     * beforeDoOperation 方法-操作执行前事件，可以通过事件参数获得operateKey说明哪个操作。
     * <p>
     * 1.通过设置参数的cancel属性值，中断操作。 可以用此方法来事先检查条件，如果有不符合条件的，及时退出。 <br/>
     * </p>
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // 提交操作时，检查是否填写了决议结果
        if ("consent".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String deciderResult = dataEntity.getString(FIELD_DECIDERRESULT);

            if (StringUtils.isEmpty(deciderResult)) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("请按要求填写“决议结果”。", "ExamDeciderEditPlugin_1", "tdc-tjga-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
                return;
            }

            // 检查该笔数据的决议状态是否仍为待考察
            boolean isPass = checkDecideStatus();
            if (!isPass) {
                args.setCancel(true);
                return;
            }

            // 检查字符长度的限制
            String resoluteResJudge = dataEntity.getString("resoluteresjudge");
            // A null or empty comment passes. Length counts Java chars, so 255 is the largest
            // accepted size.
            if (StringUtils.isNotEmpty(resoluteResJudge) && resoluteResJudge.length() > LIMIT_SIZE) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("综合评价输入超过最大长度限制。", "ExamDeciderEditPlugin_6", "tdc-tjga-formplugin", new Object[0]));
                // No return is needed here because this is the last check.
                args.setCancel(true);
            }
        }
    }

    /**
     * 执行操作-操作执行后事件
     *
     * @param afterDoOperationEventArgs 操作执行后参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("consent".equals(key) && operationResult.isSuccess()) {
            // The refresh operation runs only after a successful consent, so the form shows the
            // updated record.
            this.getView().invokeOperation("refresh");
        }
        if ("viewstdinfo".equals(key) && operationResult.isSuccess()) {
            // 查看任职资格标准
            RankStdService.viewRankStdInfo(this.getView());
        }
        if ("airesolution".equals(key) && operationResult.isSuccess()) {
            // The entity is requested with the flag set to true before its review entry rows are
            // read. Those rows are the only input to the AI request.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection examEntry = dataEntity.getDynamicObjectCollection("reviewevaluateentry");
            aiResolution(examEntry);
        }
    }

    /**
     * 获取考察决定操作人
     *
     * @return 考察决定操作人
     */
    private DynamicObject getDeciderHandler() {
        // Handler precedence is resoluteperson, then resolutemem, then resoluteuser on the linked
        // apply. For example, a null person with a set member yields the member. If the apply is
        // not found, dealuser on this record is used instead.
        long applyId = this.getModel().getDataEntity().getLong("assessapply.id");
        String selectFields = String.join(",", "resoluteperson", "resolutemem", "resoluteuser");
        DynamicObject apply = IJobRankApplyDomainService.getInstance().queryOne(selectFields, applyId);
        if (apply == null) {
            return this.getModel().getDataEntity().getDynamicObject("dealuser");
        }
        return apply.get("resoluteperson") == null ? (apply.getDynamicObject("resolutemem") == null ?
            apply.getDynamicObject("resoluteuser") : apply.getDynamicObject("resolutemem")) :
            apply.getDynamicObject("resoluteperson");
    }

    /**
     * 显示当前的考察决定操作人
     */
    private void showExamDeciderInfo() {
        // The open status decides submit visibility and, together with the stored status, whether
        // the AI button appears.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject handler = getDeciderHandler();
        // 显示操作人
        if (null != handler) {
            Label handlerValueLabel = getView().getControl("labelap_handlervalue");
            String handlerName = handler.getString("name");
            String handlerNumber = handler.getString("number");
            handlerValueLabel.setText(handlerName + " " + handlerNumber);
        }

        // 显示操作时间
        Date handleTime = dataEntity.getDate("dealtime");
        if (null != handleTime) {
            Label handleTimeValueLabel = getView().getControl("labelap_handletimevalue");
            // The date is formatted using this entity's dealtime field settings.
            handleTimeValueLabel.setText(HRInteDateTimeUtil.formatDate(getView().getEntityId(), "dealtime", handleTime));
        }

        // 按决议状态控制提交按钮及选择、结果面板的显示
        String examineStatus = dataEntity.getString(FIELD_EXAMINESTATUS);
        IFormView view = this.getView();
        // At WAIT_EXAM, submit is visible only outside view mode, the selection panel is shown and
        // the result panel is hidden.
        if (DeciderStatusEnum.WAIT_EXAM.getValue().equals(examineStatus)) {
            view.setVisible(!OperationStatus.VIEW.equals(status), "submit");
            view.setVisible(true, FLEXPANELAP_SELECT);
            view.setVisible(false, FLEXPANELAP_RESULT);
        } else {
            // Any status other than WAIT_EXAM locks the comment field and hides submit, even in
            // edit mode.
            view.setEnable(Boolean.FALSE, "resoluteresjudge");
            view.setVisible(false, "submit");
            // 已决议
            if (DeciderStatusEnum.ALREADY_EXAM.getValue().equals(examineStatus)) {
                view.setVisible(true, FLEXPANELAP_RESULT);
                view.setVisible(false, FLEXPANELAP_SELECT);
            }
            // 已终止,两个面板都显示
            if (DeciderStatusEnum.ALREADY_TERMINATE.getValue().equals(examineStatus)) {
                view.setVisible(true, FLEXPANELAP_SELECT);
                view.setVisible(true, FLEXPANELAP_RESULT);
            }

            // 设置图标
            String deciderResult = dataEntity.getString(FIELD_DECIDERRESULT);
            // PASS and NOPASS each show their own icon and label pair. Any other result, including
            // empty, overrides the panel choice made above and shows only the selection panel. For
            // example, ALREADY_EXAM with no result ends with the selection panel visible.
            if (DeciderResultEnum.PASS.getValue().equals(deciderResult)) {
                view.setVisible(true, ICO_PASS, LABLEL_PASS);
                view.setVisible(false, ICO_NOPASS, LABLEL_NOPASS);
            } else if (DeciderResultEnum.NOPASS.getValue().equals(deciderResult)) {
                view.setVisible(true, ICO_NOPASS, LABLEL_NOPASS);
                view.setVisible(false, ICO_PASS, LABLEL_PASS);
            } else {
                view.setVisible(true, FLEXPANELAP_SELECT);
                view.setVisible(false, FLEXPANELAP_RESULT);
            }

            // The right container is updated after the visibility changes, and the model is marked
            // unchanged again.
            view.updateView("rightflexap");
            this.getModel().setDataChanged(false);
        }

        CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
        // The AI button is visible only when the config param equals "1", the status is WAIT_EXAM
        // and the form is not in view mode.
        String isAiResolution = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.TJGA_AICONFIG_ISAIRESOLUTION.getNumber());
        boolean isWaitExam = DeciderStatusEnum.WAIT_EXAM.getValue().equals(examineStatus);
        boolean isEditable = !OperationStatus.VIEW.equals(status);
        boolean showAiBtn = HRStringUtils.equals(isAiResolution, "1") && isWaitExam && isEditable;
        view.setVisible(showAiBtn, "btnairesolution");
        // A visible AI button stays disabled until a decider result is chosen.
        if (showAiBtn) {
            String result = (String) this.getModel().getValue(FIELD_DECIDERRESULT);
            if (HRStringUtils.isEmpty(result)) {
                view.setEnable(Boolean.FALSE, new String[] {"btnairesolution"});
            } else {
                view.setEnable(Boolean.TRUE, new String[] {"btnairesolution"});
            }
        }

        // 如果考察评议列表信息为空，则不显示
        DynamicObject dataEntity4Entry = this.getModel().getDataEntity(true);
        DynamicObjectCollection examEntry = dataEntity4Entry.getDynamicObjectCollection("reviewevaluateentry");
        // This runs last, so an empty review entry hides the AI button whatever was decided above.
        if (HRCollUtil.isEmpty(examEntry)) {
            view.setVisible(Boolean.FALSE, "btnairesolution");
        }
    }


    /**
     * 决议结果变化时，重新校验考察评议信息
     *
     * @param e 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();

        // A changed result re-evaluates only whether the AI button is enabled. It needs both a
        // non-empty result and at least one review row; visibility is left as set during binding.
        if (FIELD_DECIDERRESULT.equals(changeName)) {
            String result = (String) this.getModel().getValue(FIELD_DECIDERRESULT);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection examEntry = dataEntity.getDynamicObjectCollection("reviewevaluateentry");
            if (HRStringUtils.isNotEmpty(result) && HRCollUtil.isNotEmpty(examEntry)) {
                this.getView().setEnable(Boolean.TRUE, "btnairesolution");
            } else {
                this.getView().setEnable(Boolean.FALSE, "btnairesolution");
            }
        }

    }

    /**
     * 初始化考察评议的操作列，根据不同的考评状态显示对应的按钮
     */
    private void initEntryOption(){
        EntryGrid entryGrid = this.getControl("reviewevaluateentry");
        // The listener runs for every packaged cell of the entry grid, so both checks below are
        // evaluated per cell.
        entryGrid.addPackageDataListener(pkEvent -> {
            String examStatus = (String) pkEvent.getRowData().get("examstatus");
            // Only the operate column's items are touched; the items are read from the packaged
            // format value.
            if (pkEvent.getSource() instanceof OperationColumn && "operate".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())){
                List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    // The viewdetails item is hidden unless the row's examstatus is ALREADY_EXAM,
                    // so a null status also hides it. Other items keep their visibility.
                    if ("viewdetails".equalsIgnoreCase(operationColItem.getOperationKey()) && !HRStringUtils.equals(examStatus, ExamStatusEnum.ALREADY_EXAM.getValue())) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * AI辅助决议
     *
     * @param examEntry 考察评议记录信息
     */
    private void aiResolution(DynamicObjectCollection examEntry) {
        // An empty entry does nothing, and no process is started.
        if (HRCollUtil.isNotEmpty(examEntry)) {
            // Opinions are keyed by examiner name. Rows without a name are skipped, and for
            // duplicate names the later row's opinion wins.
            Map<String, String> examineOpinionData = new HashMap<>(examEntry.size());
            for (DynamicObject entry : examEntry) {
                String examineName = entry.getString("examername");
                String examineOpinion = entry.getString("examoverall");
                if (HRStringUtils.isNotEmpty(examineName)) {
                    examineOpinionData.put(examineName, examineOpinion);
                }
            }

            // 决议值映射名称
            Map<String, String> comboPropValueMap = new HashMap<>(16);
            // Builds a map from combo value to localized name. If the property is not a ComboProp,
            // the map stays empty and resultName stays "".
            DynamicProperty property = this.getModel().getDataEntityType().getProperty(FIELD_DECIDERRESULT);
            if (property instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                for (ValueMapItem comboItem : comboItems) {
                    comboPropValueMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
                }
            }

            // 决议结果名称
            String resultName = "";
            String result = (String) this.getModel().getValue(FIELD_DECIDERRESULT);
            if (!CollectionUtils.isEmpty(comboPropValueMap) && HRStringUtils.isNotEmpty(result)) {
                // A result value missing from the map makes map get return null, and that null is
                // sent as resolutionResult.
                resultName = comboPropValueMap.get(result);
            }

            // 开始AI流程
            long processId = new AIConfigService().getResolutionProcessId();
            // The opinions are sent as one JSON string. The main view's page id anchors the
            // assistant, along with the configured resolution process id.
            String paramData = SerializationUtils.toJsonString(examineOpinionData);
            String rootPageId = this.getView().getMainView().getPageId();
            Map<String, Object> params = new HashMap<>(16);
            params.put("examineOpinion", paramData);
            params.put("resolutionResult", resultName);
            GPTService gptService = new GPTService();
            // Starts the assistant with two params: examineOpinion (the JSON string) and
            // resolutionResult (the result name).
            gptService.openAssistantStartProcess(rootPageId, processId, params);
        }
    }

    /**
     * 检查子表决议状态
     *
     * @return 是否能够进行提交操作
     */
    private boolean checkDecideStatus() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkId = dataEntity.getPkValue();
        // 获取决议状态
        DynamicObject deciderDyn = DeciderAssessRepository.queryOneById(FIELD_EXAMINESTATUS, pkId);
        String examineStatus = deciderDyn.getString(FIELD_EXAMINESTATUS);
        // Any status other than WAIT_EXAM shows an error and returns false, which
        // beforeDoOperation turns into a cancel.
        if (!DeciderStatusEnum.WAIT_EXAM.getValue().equals(examineStatus)) {
            this.getView()
                .showErrorNotification(ResManager
                    .loadKDString("操作失败，该单据决议状态已更新，请重新打开页面。", "ExamDeciderEditPlugin_5",
                        "tdc-tjga-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
