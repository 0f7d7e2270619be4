/*
 * Drives the individual job-rank assessment application form. It sets the caption and header card,
 * shows or hides toolbar items and the termination notice by assessment status and a config
 * parameter, and keeps the attachment panel attachmentap in step with the attachmentfield of the
 * selfassentry row for the current item. Before save or submit it rechecks the stored bill and
 * plan status, requires every cached item to be finished, and copies cached per-item values into
 * the entry rows. State is shared through page-cache keys currItemId, itemCache, data, itemAttach
 * and reviewType, all of which must be filled before the handlers that read them run.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.GPTService;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.bussiness.infrastructure.client.attachment.BosAttachRepository;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;
import kd.tdc.tjga.business.application.external.AIConfigService;
import kd.tdc.tjga.business.application.formservice.TjgaFormService;
import kd.tdc.tjga.business.application.service.IApprovalManageApplicationService;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 职级评估个人申报插件
 */
public final class JobAssessEmpApplyPlugin extends HRDataBaseEdit implements JobAssessApplyConstants, UploadListener, AttachmentMarkListener {
    /**
     * 终止说明提示框
     */
    private static final String TERMINATEDAP = "terminatedap";
    /**
     * Key of a clickable control; click hides the TERMINATEDAP notice, so the user can dismiss it.
     */
    private static final String CLOSE_WARN = "closewarn";

    /**
     * Subscribes to clicks on CLOSE_WARN, and registers this plugin as upload and mark listener of
     * attachmentap so afterUpload, afterRemove and mark are called for that panel.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(CLOSE_WARN);
        AttachmentPanel attachmentPanel = this.getControl("attachmentap");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Runs before binding, so the caption and header card use the loaded entity.
        this.initPageTitle();
        showHeadBillCard();
    }

    /**
     * 初始化页面标题
     */
    private void initPageTitle() {
        // Without a model or entity the default caption is kept.
        if (this.getModel() == null || this.getModel().getDataEntity() == null) {
            return;
        }
        // The submitter's secuser.name fills {0}; the caption goes to both the live view and the
        // show parameter.
        String applySecUserName = this.getModel().getDataEntity().getString("secuser.name");
        String caption = ResManager.loadKDString("职级申报-{0}", "JobAssessEmpApplyPlugin_5", "tdc-tjga-formplugin", applySecUserName);
        this.getView().setFormTitle(new LocaleString(caption));
        this.getView().getFormShowParameter().setCaption(caption);
    }

    /**
     * 展示头部信息
     */
    private void showHeadBillCard() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billNo = dataEntity.getString("billno");
        // The header card is built only when billno is non-empty.
        if (StringUtils.isNotEmpty(billNo)) {
            TjgaFormService.showHeadBillCard(this.getView(), "billno", "org.name", "submiter.name", "submiter.number", "submittime");
        }
    }

    /**
     * 加载申报单数据事件
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String assessStatus = this.getModel().getDataEntity().getString("assessstatus");
        // The flow chart button is hidden only while the bill waits for application, and shown for
        // every other status.
        if (AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            this.getView().setVisible(Boolean.FALSE, "bar_viewflowchart");
        } else {
            this.getView().setVisible(Boolean.TRUE, "bar_viewflowchart");
        }
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        // A pk of 0 means the show parameter holds no id, and then no detail-page record is added;
        // a record added here is removed in pageRelease with the same entity number and page id.
        long pkId = TjgaObjectUtils.getLongValOfObject(parameter.getPkId());
        if (pkId != 0L) {
            IApprovalManageApplicationService.getInstance().addDetailPageRecord("tjga_empapply", pkId, this.getView().getPageId());
        }
        // 设置附件面板
        setAttachmentButtonVisible();

        // 开启AI助手且待申报时显示AI总结按钮
        CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
        // The AI button shows only when the parameter equals "1" and the status is WAITAPPLY; any
        // other value, null included, hides it.
        String isAssistant = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.TJGA_AICONFIG_ISASSISTANT.getNumber());
        boolean showAiBtn = HRStringUtils.equals(isAssistant, "1") && AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus);
        this.getView().setVisible(showAiBtn ? Boolean.TRUE : Boolean.FALSE, "btnaisummarize");
    }

    /**
     * 设置附件面板按钮是否可用
     */
    private void setAttachmentButtonVisible() {
        // Finds the first selfassentry row whose abilityitemid.id equals the cached currItemId,
        // builds panel data from its attachmentfield and pushes the whole list to the panel's "v"
        // property, replacing what it shows. With no matching row nothing is sent.
        String itemId = this.getPageCache().get("currItemId");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"),
                itemId)).findFirst().orElse(null);
        // itemId找不到不做处理
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = this.getModel().getDataEntity().getString("id");
        List<Map<String, Object>> attachmentDatas = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);
        // 设置附件按钮可见性
        for (Map<String, Object> attachmentMap : attachmentDatas) {
            // Every entry gets the same visible value, the one afterUpload also puts on new
            // uploads, so old and new attachments show the same buttons.
            attachmentMap.put("visible", "1101");
        }
        ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        cvp.setFieldProperty("attachmentap", "v", attachmentDatas);
    }

    /**
     * 页面释放时删除详情页记录
     *
     * @param eventObject 事件对象
     */
    public void pageRelease(EventObject eventObject) {
        IFormView view = this.getView();
        BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
        // The pk comes from the show parameter first, then from the page-cache key "id" when the
        // parameter yields 0; with both at 0 no record is deleted.
        long pkId = TjgaObjectUtils.getLongValOfObject(parameter.getPkId());
        if (pkId == 0L) {
            pkId = TjgaObjectUtils.getLongValOfObject(view.getPageCache().get("id"));
        }
        if (pkId != 0L) {
            IApprovalManageApplicationService.getInstance().deleteDetailPageRecord("tjga_empapply", pkId, view.getPageId());
        }
    }

    /**
     * 加载数据后事件
     */
    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        // 控制终止说明提示框是否显示
        String assessStatus = this.getModel().getDataEntity().getString("assessstatus");
        // For any status other than BREAKUP the termination notice is hidden; for BREAKUP it stays
        // visible and the show parameter is switched to VIEW status.
        if (!HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue())) {
            this.getView().setVisible(Boolean.FALSE, TERMINATEDAP);
        } else {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only CLOSE_WARN is handled here; other keys fall through after the superclass.
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(CLOSE_WARN, key)) {
            this.getView().setVisible(Boolean.FALSE, TERMINATEDAP);
        }
    }

    /**
     * 界面平台层操作执行前事件处理类
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save and submit are checked. Order: status check (cancels on failure), then an
        // empty itemCache lets the operation go on without the completeness check or copy, then
        // the completeness check, then the copy into the entry.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 如果是保存或提交
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            // 校验当前单据评定状态和评定方案状态（进度）是否允许保存/提交
            boolean isPass = this.checkAssessAndPlanStatus(operateKey);
            if (!isPass) {
                args.setCancel(Boolean.TRUE);
                return;
            }
            // 校验缓存中所有能力素质项是否都评定完成
            String reviewType = this.getPageCache().get("reviewType");
            // 缓存符合要求项说明
            String itemCache = this.getView().getPageCache().get("itemCache");
            if (HRStringUtils.isEmpty(itemCache)) {
                return;
            }
            // ajax请求缓存数据
            String dataStr = this.getPageCache().get("data");
            // data holds a JSON list of groups, each with a capItems list whose entries carry a
            // finished flag.
            List<Map<String, Object>> dataList = HRStringUtils.isEmpty(dataStr) ? new ArrayList<>() : (List<Map<String, Object>>) SerializationUtils.fromJsonString(dataStr, List.class);
            // 检查是否已完成所有评估
            boolean completed = true;
            // The flag is tested at the top of the outer loop, so after an inner break the scan
            // ends. Example: groups A [true, true], B [true, false], C [...]: the inner loop
            // breaks at B's second item and C is never read.
            for (Map<String, Object> groupInfo : dataList) {
                List<Map<String, Object>> itemInfos = (List<Map<String, Object>>) groupInfo.get("capItems");
                if (!completed) {
                    break;
                }
                for (Map<String, Object> itemDetail : itemInfos) {
                    if (!MapUtils.getBoolean(itemDetail, "finished")) {
                        completed = false;
                        break;
                    }
                }
            }
            // Any unfinished item shows a tip and cancels the operation.
            if (!completed) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求完成所有能力素质项的评估。", "JobAssessEmpApplyPlugin_7", "tdc-tjga-formplugin"));
                args.setCancel(true);
                return;
            }
            // 把缓存的数据放到单据体
            String valueField = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ? "selfassresvalue" : "selfassres";
            // JSON string 转为MAP
            Map<String, Map<String, Object>> itemsMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
            DynamicObjectCollection selfEntry = this.getModel().getEntryEntity("selfassentry");
            // Each row is matched by abilityitemid.id; selfsum goes to selfsummary and value to
            // the chosen field, and rows without a cache entry keep their values.
            selfEntry.forEach(row -> {
                String itemId = row.getString("abilityitemid.id");
                Map<String, Object> rowItemDetail = itemsMap.get(itemId);
                // 缓存中没有该项则跳过
                if (rowItemDetail == null) {
                    return;
                }
                row.set("selfsummary", rowItemDetail.get("selfsum"));
                row.set(valueField, rowItemDetail.get("value"));
            });
            // Pushes the changed rows back into the model's entry cache before the operation runs.
            this.getModel().updateEntryCache(selfEntry);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A failed result stops all handling; a null result is treated as success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        // Submit reloads the form and returns, so none of the later branches run for it.
        if (HRStringUtils.equals("submit", operateKey)) {
            this.getView().invokeOperation("refresh");
            return;
        }
        if (HRStringUtils.equals(operateKey, "updateself")) {
            // After updateself the custom control is refilled from the cached "data" list, wrapped
            // under the key "data"; an empty list leaves the control as it is.
            CustomControl customControl = this.getControl("customcontrolap");
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("data"), List.class);
            if (!CollectionUtils.isEmpty(dataList)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("data", dataList);
                customControl.setData(map);
            }
            String itemId = this.getPageCache().get("currItemId");
            showAttachByItem(itemId);
        }
        // 保存后展示对应项的附件
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            // After save, the panel is redrawn for the current item and the "save" flag is dropped
            // from the cache.
            String currentItemId = this.getPageCache().get("currItemId");
            this.showAttachByItem(currentItemId);
            // 移除缓存中的保存标识
            this.getPageCache().remove("save");
        }
        // 个人总结AI详情填充
        if (HRStringUtils.equals(operateKey, "aisummarize") && operationResult != null && operationResult.isSuccess()) {
            // 个人总结
            String summary = (String) this.getModel().getValue("selfsum");
            if (HRStringUtils.isEmpty(summary)) {
                String tips = ResManager.loadKDString("请先填写“个人总结”。", "JobAssessEmpApplyPlugin_AI_1", "tdc-tjga-formplugin");
                this.getView().showTipNotification(tips);
                return;
            }
            String currItemId = this.getPageCache().get("currItemId");
            String itemCache = this.getPageCache().get("itemCache");
            if (HRStringUtils.isEmpty(currItemId) || HRStringUtils.isEmpty(itemCache)) {
                return;
            }
            Map<String, Map<String, Object>> itemMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
            if (itemMap == null) {
                return;
            }
            Map<String, Object> itemCacheSingle = itemMap.get(currItemId);
            if (itemCacheSingle == null) {
                return;
            }
            // 能力素质项名称
            String itemName = (String) itemCacheSingle.get("itemname");
            // 能力素质项目定义
            String definition = (String) itemCacheSingle.get("itemdefinition");
            // 评级依据：暂缺
            String ratingBasis = "";

            // 创建调用GPT AI配置的参数
            IFormView mainView = this.getView().getMainView();
            // The assistant opens on the main view's page when there is one, otherwise on this
            // page.
            String rootPageId = mainView != null ? mainView.getPageId() : this.getView().getPageId();
            Map<String, Object> params = new HashMap<>(16);
            // Parameters: var001 item name, var002 item definition, var003 rating basis, always ""
            // here because ratingBasis is "", var004 the summary.
            params.put("var001", itemName);
            params.put("var002", definition);
            params.put("var003", HRStringUtils.isNotEmpty(ratingBasis) ? ratingBasis : "");
            params.put("var004", summary);

            GPTService gptService = new GPTService();
            // The process started is the one AIConfigService returns for summarizing.
            long summarizeProcessId = new AIConfigService().getSummarizeProcessId();
            gptService.openAssistantStartProcess(rootPageId, summarizeProcessId, params);
        }
    }

    /**
     * 展示对应项附件
     *
     * @param itemId 能力项
     */
    private void showAttachByItem(String itemId) {
        // Loads the attachmentfield of the row for itemId into attachmentap, then reapplies the
        // button flags. Those flags are built from the row for the cached currItemId, so they
        // match only when itemId equals currItemId.
        DynamicObjectCollection selfEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = selfEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId)).findAny().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        AttachmentUtils.fieldEntryToPanel(this, attachmentfield, this.getModel().getDataEntity().getString("id"), "attachmentap");
        // 设置附件面板按钮是否可用
        setAttachmentButtonVisible();
    }

    /**
     * 检查评定状态和评定方案
     *
     * @param operateKey 操作key：save 保存，submit 提交
     */
    private boolean checkAssessAndPlanStatus(String operateKey) {
        // 查询当前单据状态
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Status and plan are read again from storage by pk rather than from the model, so changes
        // made after the page opened are caught.
        DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("assessstatus,assessplan.name,assessplan.planstatus", dataEntity.getPkValue());
        String assessStatus = applyBill.getString("assessstatus");
        // 如果当前单据评定状态不是待申报，不允许操作
        if (!AssessStatusEnum.WAITAPPLY.getValue().equals(assessStatus)) {
            // The message is picked by operateKey; any key other than save or submit gets no
            // message but still returns false.
            if ("save".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，该单据评定状态已更新，请重新打开页面。", "JobAssessEmpApplyPlugin_0", "tdc-tjga-formplugin"));
            } else if ("submit".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("提交失败，该单据评定状态已更新，请重新打开页面。", "JobAssessEmpApplyPlugin_1", "tdc-tjga-formplugin"));
            }
            return false;
        }
        // 如果当前单据所属的评定方案已经结束，不允许操作
        String planStatus = applyBill.getString("assessplan.planstatus");
        if (AssessPlanStatusEnum.COMPLETED.getValue().equals(planStatus)) {
            // The plan's localized name fills {0} of the "plan ended" message.
            ILocaleString planNameLocalStr = applyBill.getLocaleString("assessplan.name");
            if ("save".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，{0}已结束。", "JobAssessEmpApplyPlugin_2", "tdc-tjga-formplugin", planNameLocalStr.getLocaleValue()));
            } else if ("submit".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("提交失败，{0}已结束。", "JobAssessEmpApplyPlugin_3", "tdc-tjga-formplugin", planNameLocalStr.getLocaleValue()));
            }
            return false;
        } else if (AssessPlanStatusEnum.BREAKUP.getValue().equals(planStatus)) {
            if ("save".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，该单据评定状态已更新，请重新打开页面。", "JobAssessEmpApplyPlugin_0", "tdc-tjga-formplugin"));
            } else if ("submit".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("提交失败，该单据评定状态已更新，请重新打开页面。", "JobAssessEmpApplyPlugin_1", "tdc-tjga-formplugin"));
            }
            return false;
        }
        if ("submit".equals(operateKey)) {
            // Applies only to submit; save passes without a matching workflow.
            if (!WorkflowServiceHelper.existProcDefByEntityNumber("tjga_empapply") || CollectionUtils.isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getModel().getDataEntity(), "submit"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("未匹配到工作流，请先完成相关流程配置。", "JobAssessEmpApplyPlugin_4", "tdc-tjga-formplugin"));
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // 更新缓存中个人总结
        if (HRStringUtils.equals(changeName, "selfsum")) {
            String currItemId = this.getPageCache().get("currItemId");
            String itemCache = this.getPageCache().get("itemCache");
            Map<String, Map<String, Object>> itemMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
            itemMap.get(currItemId).put("selfsum", this.getModel().getValue("selfsum"));
            this.getPageCache().put("itemCache", SerializationUtils.toJsonString(itemMap));
        }
    }

    /**
     * 在附件上传完成后触发的事件
     *
     * @param evt 事件对象，包含上传的附件信息
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        // Only the first uploaded url's uid decides which item receives the whole upload.
        Object[] urlArr = evt.getUrls();
        if (HRArrayUtils.isEmpty(urlArr)) {
            return;
        }
        String uid = MapUtils.getString((Map<String, Object>) urlArr[0], "uid");
        // The item is looked up by uid and falls back to currItemId when no mapping exists.
        String itemId = getAttachItemId(uid);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId)).findFirst().orElse(null);
        // itemId找不到不做处理
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = this.getModel().getDataEntity().getString("id");
        // 构造附件浏览数据
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);
        for (Object url : urlArr) {
            Map<String, Object> urls = (Map<String, Object>) url;
            // 设置附件按钮可见性
            urls.put("visible", "1101");
            attachmentData.add(urls);
        }
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this, "tjga_empapply", "attachmentfield", attachmentData);
        attachmentfield.clear();
        attachIds.forEach(attachId -> attachmentfield.addNew().set("fbasedataid", attachId));
        // The new attachment ids are stored under the cache entry of the row's item, then the panel is
        // pushed again.
        this.updateItemDetailCache(selfRow);
        this.setAttachmentButtonVisible();
    }

    /**
     * 更新能力素质项缓存
     *
     * @param selfRow 单据体能力素质项行数据
     */
    private void updateItemDetailCache(DynamicObject selfRow) {
        // Without currItemId the cache is left unchanged.
        String currItemId = this.getView().getPageCache().get("currItemId");
        if (HRStringUtils.isEmpty(currItemId)) {
            return;
        }
        // Collects the fbasedataid_id of each attachment row as the item's attachIds list.
        List<String> attachIds = selfRow.getDynamicObjectCollection("attachmentfield").stream().map(row -> row.getString("fbasedataid_id")).collect(Collectors.toList());
        String itemCache = this.getView().getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemsMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemDetail = itemsMap.get(selfRow.getString("abilityitemid.id"));
        itemDetail.put("attachIds", attachIds);
        this.getView().getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * 根据附件uid获取所属能力素质项，找不到时取当前项
     */
    private String getAttachItemId(String uid) {

        // itemAttach is a JSON map from attachment uid to item id. Example: with {"u1":"100"}, uid
        // "u1" returns "100", and uid "u2" returns currItemId.
        String itemAttach = getPageCache().get("itemAttach");
        String itemId = "";
        if (HRStringUtils.isNotEmpty(itemAttach)) {
            Map<String, String> itemAttachMap = (Map<String, String>) SerializationUtils.fromJsonString(itemAttach, Map.class);
            itemId = itemAttachMap.get(uid);
        }
        return HRStringUtils.isEmpty(itemId) ? getPageCache().get("currItemId") : itemId;
    }

    /**
     * 在附件删除后触发的事件
     *
     * @param evt 事件对象，包含已删除的附件信息
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        // Removal always applies to the row of currItemId, unlike upload, which can map to another
        // item.
        UploadListener.super.afterRemove(evt);
        this.getView().updateView("attachmentpanel");
        String itemId = this.getPageCache().get("currItemId");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId)).findFirst().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = this.getModel().getDataEntity().getString("id");
        // 构造附件浏览数据
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);
        // 移除已删除附件
        Map<String, Object> map = (Map<String, Object>) evt.getUrls()[0];
        // Only the first removed url is handled.
        String uid = (String) map.get("uid");
        attachmentData.removeIf(row -> HRStringUtils.equals(MapUtils.getString(row, "uid"), uid));
        // 把uid换成id
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this, "tjga_empapply", "attachmentfield", attachmentData);
        attachmentfield.clear();
        attachIds.forEach(attachId -> attachmentfield.addNew().set("fbasedataid", attachId));
        // The entry cache is refreshed before the temporary attachment for this page and uid is
        // deleted and the panel is redrawn.
        this.getModel().updateEntryCache(entryEntity);
        BosAttachRepository.deleteTempAttachByUid(this.getView().getPageId(), uid);
        this.showAttachByItem(itemId);
        // The cache is updated last, so attachIds match the reduced attachmentfield.
        this.updateItemDetailCache(selfRow);
    }

    @Override
    public void mark(AttachmentMarkEvent evt) {
        // Saves the user's description as the mark of the attachment with this uid, wrapped as a
        // LocaleString.
        AttachmentMarkListener.super.mark(evt);
        String uid = evt.getUid();
        String description = evt.getDescription();
        AttachmentFieldServiceHelper.saveMark(uid, new LocaleString(description));
    }

}
