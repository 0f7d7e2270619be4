/*
 * Drives the edit page of a result approval bill, whose rows come from init approval records
 * looked up by assessment apply ids. preOpenForm validates a pkId passed by link; beforeBindData
 * loads the init approvals, either from the "applyBill" custom parameter or from the saved bill's
 * rows, and fills the header counts and the approval entry. Changing the multi-select field
 * rebuilds the entry. beforeDoOperation blocks save and submit unless every record is still
 * pending. afterDoOperation writes the bill id and a status back to the init approvals, and
 * handles the add, delete and change-decider-result buttons. The page cache carries "id",
 * "passIds", "applyId", "formId" and "approvalstatus" between these events.
 */
package kd.tdc.tjga.formplugin.web.resultapproval;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.service.IApprovalManageApplicationService;
import kd.tdc.tjga.business.application.service.IInitApprovalApplicationService;
import kd.tdc.tjga.business.application.service.ResultApprovalApplicationService;
import kd.tdc.tjga.business.application.service.TJGARecordService;
import kd.tdc.tjga.business.domain.resultapproval.service.IInitApprovalDomainService;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 结果报批编辑页表单插件
 */
public final class ResultApprovalEdit extends HRDataBaseEdit implements BeforeF7SelectListener, HyperLinkClickListener {

    public static final String APPROVAL_ENTRY = "approvalentry";

    public static final String APPLY_BASE_DATA = "applybasedata";

    public static final String APPLY_ADD_ENTRY = "addentry";

    public static final String APPLY_DELETE_ENTRY = "deleteentry";

    /**
     * The multi-select field holds the selected assessment apply ids. Any change to it goes
     * through propertyChanged and rebuilds the approval entry, so it acts as the source list for
     * the rows.
     */
    public static final String MUL_BASE_DATA_FIELD = "mulbasedatafield";

    /**
     * Reads the id column of the applybasedata reference directly, without loading the referenced
     * object.
     */
    public static final String APPLY_BASE_DATA_ID = "applybasedata_id";

    public static final String ASSESS_PLAN = "assessplan";

    public static final String SAVE = "save";

    public static final String SUBMIT = "submit";

    public static final String BILL_STATUS = "billstatus";

    /**
     * Warning panel. It is hidden on every bind and shown only when beforeBindData meets the
     * assess status "40" with approval status "10" case.
     */
    private static final String TERMINATEDAP = "terminatedap";

    /**
     * Clickable control whose click hides the TERMINATEDAP panel; it is registered in
     * registerListener.
     */
    private static final String CLOSE_WARN = "closewarn";
    /** 变更决议结果 按钮标识 */
    private static final String CHANGE_DECIDE_RESULT = "changedecideresult";
    /** 变更决议结果 弹窗标识 */
    private static final String CHANGE_DECIDE_RESULT_FORM = "tjga_changedecideresult";
    /** 变更日志单据体 */
    private static final String APP_RECORD_ENTRY = "apprecordentity";

    /** 变更决议结果 弹窗回调标识 */
    private static final String CHANGE_DECIDE_RESULT_CALLBACK = "changeDecideResultCallback";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The multi-select field is given a listener without a null check, so the form is
     * expected to contain it. The entry grid is optional and gets the hyperlink listener only when
     * it is present.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        MulBasedataEdit mEdit = this.getView().getControl(MUL_BASE_DATA_FIELD);
        mEdit.addBeforeF7SelectListener(this);
        EntryGrid entry = this.getControl(APPROVAL_ENTRY);
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
        this.addClickListeners(CLOSE_WARN);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        hideButton();
        // String.valueOf turns a null status into "null", which matches neither code, so the
        // operation column stays hidden for a bill without a status.
        final String billStatus = String.valueOf(this.getModel().getValue(BILL_STATUS));
        boolean canChangeResult = AuditStatusEnum.STATUS_SAVE.getCode().equals(billStatus)
            || AuditStatusEnum.STATUS_REJECTTOSUBMIT.getCode().equals(billStatus);
        /** 变更决议结果操作列：单据状态为暂存、驳回待提交时才展示 */
        this.getView().setVisible(canChangeResult, "operationcolumnap");
        this.setBillStatusLabelColor();
        /** 结果报批变更日志 */
        int recordRowCount = this.getModel().getEntryRowCount(APP_RECORD_ENTRY);
        // The change-log panel is shown only when at least one log row exists.
        this.getView().setVisible(recordRowCount > 0, "flexpanelap31");
        // Sorting is skipped for zero or one row. Otherwise rows are ordered by changedate, newest
        // first, with rows that have no date at the end. For example, dates 1 Mar, null and 5 Mar
        // end up as 5 Mar, 1 Mar, null.
        if (recordRowCount > 1) {
            DynamicObjectCollection recordEntryEntity = this.getModel().getEntryEntity(APP_RECORD_ENTRY);
            recordEntryEntity.sort(Comparator.comparing(o -> o.getDate("changedate"),
                    Comparator.nullsLast(Comparator.reverseOrder())));
            this.getView().updateView(APP_RECORD_ENTRY);
        }
        if (recordRowCount > 0) {
            DynamicObjectCollection recordEntries = this.getModel().getEntryEntity(APP_RECORD_ENTRY);
            // Runs after the sort, so index i matches the displayed order when creatortext is
            // filled from each row's changecreater name. Rows without a creator keep their stored
            // text.
            for (int i = 0; i < recordEntries.size(); i++) {
                DynamicObject creater = recordEntries.get(i).getDynamicObject("changecreater");
                if (creater != null) {
                    this.getModel().setValue("creatortext", creater.getString("name"), i);
                }
            }
        }
        // The display values written above should not count as user edits, so the changed flag is
        // cleared.
        this.getModel().setDataChanged(false);
        BillShowParameter parameter = (BillShowParameter)this.getView().getFormShowParameter();
        // 页签锁定
        long approvalId = TjgaObjectUtils.getLongValOfObject(parameter.getPkId());
        if (approvalId == 0) {
            approvalId = TjgaObjectUtils.getLongValOfObject(this.getView().getPageCache().get("id"));
        }
        // Records this page id against the approval id. pageRelease removes the same record using
        // the same lookup.
        if (approvalId != 0){
            IApprovalManageApplicationService.getInstance().addDetailPageRecord("tjga_resultapproval", approvalId, this.getView().getPageId());
        } else { //新增对象
            // The org is filled only for a new bill or when the org is still empty. The
            // "SELECT_ORG_ID" custom parameter wins, and when it resolves to 0 the current
            // request's org is used. The changed flag is then cleared again.
            if (BillOperationStatus.ADDNEW.equals(parameter.getBillStatus()) || getModel().getValue("org") == null) {
                long orgId = TjgaObjectUtils.getLongValOfObject(parameter.getCustomParam("SELECT_ORG_ID"));
                if (orgId == 0) {
                    orgId= RequestContext.getOrCreate().getOrgId();
                }
                this.getModel().setValue("org", orgId);
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * Mirrors the record taken in afterBindData and afterDoOperation, resolving the id the same
     * way (pk id, then cached "id"). A bill that was never saved resolves to 0, and nothing is
     * removed.
     */
    public void pageRelease(EventObject eventObject) {
        BillShowParameter parameter = (BillShowParameter)this.getView().getFormShowParameter();
        // 页签锁定
        long approvalId = TjgaObjectUtils.getLongValOfObject(parameter.getPkId());
        if (approvalId == 0) {
            approvalId = TjgaObjectUtils.getLongValOfObject(this.getView().getPageCache().get("id"));
        }
        if (approvalId != 0) {
            IApprovalManageApplicationService.getInstance().deleteDetailPageRecord("tjga_resultapproval", approvalId, this.getView().getPageId());
        }
    }

    /**
     * In view mode the add and delete row buttons are hidden. In any other mode the flowchart
     * button is hidden instead. A bill status of "F" then hides all three, whatever the mode.
     */
    private void hideButton() {
        final BillOperationStatus billStatus = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
        if (BillOperationStatus.VIEW == billStatus){
            this.getView().setVisible(Boolean.FALSE,APPLY_ADD_ENTRY, APPLY_DELETE_ENTRY);
            this.getModel().setDataChanged(false);
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_viewflowchart");
        }
        /** 单据状态为F时隐藏流程图及新增、删除按钮 */
        final String billStatusStr = this.getModel().getDataEntity().getString(BILL_STATUS);
        if (HRStringUtils.equals(AuditStatusEnum.STATUS_DISCARD.getCode(), billStatusStr)){
            this.getView().setVisible(Boolean.FALSE,"bar_viewflowchart",APPLY_ADD_ENTRY, APPLY_DELETE_ENTRY);
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        // Only the close-warning control is handled here; other clicks go to the superclass alone.
        if (HRStringUtils.equals(CLOSE_WARN, key)) {
            this.getView().setVisible(Boolean.FALSE, TERMINATEDAP);
        }
    }

    /**
     * A null status hides the status label. Otherwise the label gets a text and background colour
     * pair chosen by status. requireNonNull throws when the code has no AuditStatusEnum entry, so
     * an unknown code fails instead of reaching the default branch.
     */
    private void setBillStatusLabelColor() {
        if (null == this.getModel().getValue(BILL_STATUS)) {
            this.getView().setVisible(Boolean.FALSE, BILL_STATUS);
            return;
        }
        final String billStatus = String.valueOf(this.getModel().getValue(BILL_STATUS));
        switch (Objects.requireNonNull(AuditStatusEnum.getAuditStatusEnumByCode(billStatus))) {
            case STATUS_REJECTTOSUBMIT:
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#FF991C", "#FFFBF2");
                break;
            case STATUS_SAVE:
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#666666", "#F5F5F5");
                break;
            case STATUS_DISCARD:
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#999999", "#FAFAFA");
                break;
            case STATUS_SUBMIT:
            case STATUS_AUDITING:
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#276FF5", "#F2F9FF");
                break;
            case STATUS_AUDITPASS:
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#1BA854", "#F2FFF5");
                break;
            case STATUS_AUDITNOTPASS:
                CommonFormService.showStatusBtnControl(this, BILL_STATUS, null, "#FB2323", "#FFF2F4");
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only the person name column opens the apply bill. The "formId" cache entry is set before
        // showApplyBill runs.
        if ("personname".equals(fieldName)) {
            this.getView().getPageCache().put("formId", "tjga_initapproval");
            showApplyBill();
        }
    }

    /**
     * Uses the grid's current row, which the hyperlink click has just selected, and caches its
     * apply id under "applyId". The page id is computed from the form id, the record id and the
     * parent view's root page id, and it is set only when non-empty. The bill opens read-only in a
     * new main tab, with a caption built from the employee name of the row's apply record.
     */
    private void showApplyBill() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(APPROVAL_ENTRY);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(APPROVAL_ENTRY, rowIndex);
        Object pkId = entryRowEntity.get(APPLY_BASE_DATA_ID);
        this.getView().getPageCache().put("applyId", pkId.toString());
        BillShowParameter parameter = new BillShowParameter();
        String formId = getFormId();
        String pageId = TjgaObjectUtils.getUniquePageId(formId, pkId, this.getView().getParentView()
                .getFormShowParameter().getRootPageId());
        if (HRStringUtils.isNotEmpty(pageId)){
            parameter.setPageId(pageId);
        }
        parameter.setPkId(pkId);
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCaption(ResManager.loadKDString("结果报批-{0}", "ResultApprovalEdit_17", "tdc-tjga-formplugin",
            entryRowEntity.getDynamicObject(APPLY_BASE_DATA).getDynamicObject("employee").getString("name")));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    private String getFormId() {
        // Pages opened from the workflow task app ("wftask") open the tjga_nopermapproval form.
        // All others open tjga_initapprovalitem.
        if (HRStringUtils.equals("wftask", this.getView().getFormShowParameter().getAppId())){
            return "tjga_nopermapproval";
        }
        return "tjga_initapprovalitem";
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        ResultApprovalApplicationService resultApprovalApplicationService = new ResultApprovalApplicationService();
        this.getView().setVisible(Boolean.FALSE,TERMINATEDAP);
        // For a new bill the apply ids arrive in the "applyBill" custom parameter. When the page
        // has a pk id, that list is replaced by the apply ids of the saved bill's approval rows.
        List<Long> applyBillIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("applyBill");
        Object approvalId = ((BillShowParameter)this.getView().getFormShowParameter()).getPkId();
        if (null != approvalId) {
            DynamicObject dynamicObject = resultApprovalApplicationService
                    .querySimpleDynamicObject(Long.valueOf(approvalId.toString()));
            applyBillIds = dynamicObject.getDynamicObjectCollection(APPROVAL_ENTRY).stream().map(dyn -> dyn
                    .getDynamicObject(APPLY_BASE_DATA).getLong("id")).collect(Collectors.toList());
        }
        IInitApprovalDomainService initApprovalDomainService = IInitApprovalDomainService.getInstance();
        final DynamicObject[] initApprovals = initApprovalDomainService.queryByAssessApplyIds(applyBillIds,
            String.join(",", ASSESS_PLAN, "approvalstatus", "assessapply", "assessapply.promotiontype",
                "deciderassess", "promoentry", "employee"));
        // When no init approval is found, nothing is filled: no submitter, no plan, no rows.
        if (HRArrayUtils.isEmpty(initApprovals)){
            return;
        }
        this.getModel().setValue("submiter", RequestContext.get().getCurrUserId());
        this.getModel().setValue("submitdate", new Date());
        // Plan, approval status and assess status come from the first record only. The plan must
        // be set before setStaffInfo, which reads the plan name, year and period back from the
        // model.
        this.getModel().setValue(ASSESS_PLAN, initApprovals[0].getLong("assessplan.id"));
        String approvalStatus = initApprovals[0].getString("approvalstatus");
        this.getView().getPageCache().put("approvalstatus", approvalStatus);
        setStaffInfo(initApprovals);
        setApplyEntry(initApprovals);
        DynamicObject assessApply = initApprovals[0].getDynamicObject("assessapply");
        String assessStatus = assessApply.getString("assessstatus");
        // In this combination the warning panel is shown, and save, submit and the add and delete
        // row buttons are hidden.
        if (AssessStatusEnum.BREAKUP.getValue().equals(assessStatus) && "10".equals(approvalStatus)) {
            this.getView().setVisible(Boolean.TRUE, TERMINATEDAP);
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", APPLY_ADD_ENTRY, APPLY_DELETE_ENTRY);
        }
        // The multi-select field is filled with the same apply ids that produced the rows, so it
        // starts consistent with the entry.
        Object[] assessApplyIds = Arrays.stream(initApprovals).map(initApproval -> initApproval.getLong(
            "assessapply.id")).toArray();
        setMulBaseFataField(assessApplyIds);
    }

    /**
     * 设置多选基础资料字段的值
     *
     */
    public void setMulBaseFataField(Object[] ids) {
        this.getModel().setValue(MUL_BASE_DATA_FIELD, ids);
        this.getView().updateView(MUL_BASE_DATA_FIELD);
    }

    /**
     * 设置员工人数、同意人数及同意率等信息
     *
     * @param initApprovals
     */
    public void setStaffInfo(DynamicObject[] initApprovals) {
        int allSize = initApprovals.length;
        long agreeSize = Arrays.stream(initApprovals).map(data -> data.getDynamicObject("deciderassess"))
                .filter(data -> HRStringUtils.equals(DeciderResultEnum.PASS.getValue(),
                        data.getString("deciderresult"))).distinct().count();
        String agreeRate = "-";
        if (0 < allSize) {
            BigDecimal ratio = new BigDecimal(agreeSize * 100).divide(new BigDecimal(allSize), 1, RoundingMode.HALF_UP);
            agreeRate = ratio + "%";
        }
        String planName = ((DynamicObject)this.getModel().getValue(ASSESS_PLAN)).getString("name");
        Date assessYear = ((DynamicObject)this.getModel().getValue(ASSESS_PLAN)).getDate("assessyear");
        String assessPeriod = ((DynamicObject)this.getModel().getValue(ASSESS_PLAN)).getString("assessperiod");
        this.getModel().setValue("approvalnum", allSize);
        this.getModel().setValue("agreesize", agreeSize);
        this.getModel().setValue("agreerate", agreeRate);
        this.getModel().setValue("planname", planName);
        this.getModel().setValue("assessyear", assessYear);
        this.getModel().setValue("assessperiod", assessPeriod);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the multi-select field triggers a rebuild; every other property change is ignored
        // here.
        if (MUL_BASE_DATA_FIELD.equals(name)) {
            changeResultApprovalEntry();
        }
    }

    /**
     * The selected ids are read from each multi-select row's "fbasedataid_id". The entry and the
     * counts are rebuilt from those records, but the plan itself is not changed here. Selecting
     * nothing gives an empty array, which clears the entry and sets the rate to "-".
     */
    private void changeResultApprovalEntry() {
        MulBasedataDynamicObjectCollection collections = (MulBasedataDynamicObjectCollection)this.getModel().getValue(
            MUL_BASE_DATA_FIELD);
        List<Long> applyBillIds = collections.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(
            Collectors.toList());
        IInitApprovalDomainService initApprovalDomainService = IInitApprovalDomainService.getInstance();
        DynamicObject[] initApprovals = initApprovalDomainService.queryByAssessApplyIds(applyBillIds,
            String.join(",", ASSESS_PLAN, "approvalstatus", "assessapply", "promoentry", "deciderassess", "employee"));
        setApplyEntry(initApprovals);
        setStaffInfo(initApprovals);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        if (HRStringUtils.equals(MUL_BASE_DATA_FIELD, propertyName)) {
            // Limits the F7 list to the assessment applies of all init approvals under the bill's
            // current plan. When the plan has none, the id array passed to the filter stays null.
            long assessPlanId = ((DynamicObject)this.getModel().getValue(ASSESS_PLAN)).getLong("id");
            IInitApprovalDomainService initApprovalDomainService = IInitApprovalDomainService.getInstance();
            DynamicObject[] initApprovals = initApprovalDomainService.queryByAssessPlanId(assessPlanId,
                "assessapply.id");
            Object[] assessApplyIds = null;
            if (initApprovals.length > 0) {
                assessApplyIds = Arrays.stream(initApprovals).map(dyn -> dyn.getLong("assessapply.id")).toArray();
            }
            event.addCustomQFilter(new QFilter("id", "in", assessApplyIds));
        }
    }

    /**
     * 设置报批结果表单的值
     */
    private void setApplyEntry(final DynamicObject[] initApprovals) {
        final IDataModel model = this.getModel();
        if (0 == initApprovals.length) {
            model.deleteEntryData(APPROVAL_ENTRY);
            this.getView().updateView(APPROVAL_ENTRY);
            return;
        }
        // 决议结果（按报批单维度）：先记已保存的，再记页面上当前的，重新填充单据体时优先使用
        final java.util.Map<Long, String> deciderResults = new java.util.HashMap<>();
        final Object billPkId = ((BillShowParameter)this.getView().getFormShowParameter()).getPkId();
        if (billPkId != null && Long.parseLong(billPkId.toString()) != 0) {
            // 查询报批单已有的决议结果
            final DynamicObject approvalObj = BusinessDataServiceHelper.loadSingle(billPkId,"tjga_resultapproval");
            if (approvalObj != null) {
                final DynamicObjectCollection existingEntries = approvalObj.getDynamicObjectCollection(APPROVAL_ENTRY);
                if (existingEntries != null) {
                    putDeciderResults(existingEntries, deciderResults);
                }
            }
        }
        // 页面上当前的决议结果（含未保存的变更）优先于已保存的结果
        putDeciderResults(model.getEntryEntity(APPROVAL_ENTRY), deciderResults);
        // The row writes that follow are bracketed by beginInit and endInit, and the grid is
        // refreshed once at the end.
        model.deleteEntryData(APPROVAL_ENTRY);
        model.updateCache();
        model.beginInit();
        final int[] entryIndex = model.batchCreateNewEntryRow(APPROVAL_ENTRY, initApprovals.length);
        // When the plan's basedon equals the LEVEL code, the job level fields are used. Any other
        // value, null included, selects the job grade fields. For example, a non-LEVEL plan writes
        // its names into supjobgradename and currjobgradename.
        String BASED_ON = this.getModel().getDataEntity().getString("assessplan.basedon");
        boolean isBasedOnGrade = !HRStringUtils.equals(BASED_ON, BasedOnEnum.LEVEL.getCode());//是否按职等
        String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";//基于职等，设置上级职等，基于职级，设置上级职级
        String supName = isBasedOnGrade ? "supjobgradename" : "supjoblevelname";//基于职等，设置上级职等名称，基于职级，设置上级职级名称
        String currField = isBasedOnGrade ? "currjobgrade" : "currjoblevel";//基于职等，设置当前职等，基于职级，设置当前职级
        String currName = isBasedOnGrade ? "currjobgradename" : "currjoblevelname";//基于职等，设置当前职等名称，基于职级，设置当前职级名称
        for (int i = 0; i < initApprovals.length; i++) {
            final DynamicObject initApproval = initApprovals[i];
            final DynamicObject assessApply = initApproval.getDynamicObject("assessapply");
            model.setValue(APPLY_BASE_DATA, assessApply, entryIndex[i]);
            final DynamicObject promoEntry = initApproval.getDynamicObject("promoentry");
            final String headSculpture = initApproval.getString("employee.headsculpture");
            String imageFullUrl = HRImageUrlUtil.getImageFullUrl(headSculpture);
            // A head picture is written only when the image URL helper returns a non-empty URL, so
            // the cell is otherwise left empty.
            if (HRStringUtils.isNotEmpty(imageFullUrl)) {
                model.setValue("headsculpture", imageFullUrl, entryIndex[i]);
            }
            // 决议结果：若报批单已保存过则优先使用已保存的结果，避免重新打开时被初始值覆盖
            final DynamicObject decideAssess = initApproval.getDynamicObject("deciderassess");
            final long assessApplyId = assessApply.getLong("id");
            // Worked case: apply 101 was saved with result A, and its deciderassess now holds B.
            // Row 101 shows A. A row that was never saved falls back to the deciderassess value.
            String deciderResult = deciderResults.get(assessApplyId);
            if (HRStringUtils.isEmpty(deciderResult)) {
                deciderResult = decideAssess.getString("deciderresult");
            }
            model.setValue("deciderresult", deciderResult, entryIndex[i]);
            model.setValue("applytype", assessApply.getString("applytype"), entryIndex[i]);
            model.setValue("promotiontype", assessApply.getString("promotiontype"), entryIndex[i]);
            // Promotion details are optional. Each job and grade name is written only when its
            // referenced object is present, and other cells stay empty.
            if (!HRObjectUtils.isEmpty(promoEntry)) {
                DynamicObject currJob = promoEntry.getDynamicObject("currjob");
                DynamicObject currJobGrade=promoEntry.getDynamicObject(currField);
                DynamicObject supJob = promoEntry.getDynamicObject("supjob");
                DynamicObject supJobGrade = promoEntry.getDynamicObject(supField);
                if (!HRObjectUtils.isEmpty(supJob)) {
                    model.setValue("supjobname", supJob.getString("name"), entryIndex[i]);
                }
                if (!HRObjectUtils.isEmpty(supJobGrade)) {
                    model.setValue(supName, supJobGrade.getString("name"), entryIndex[i]);
                }
                if (!HRObjectUtils.isEmpty(currJob)) {
                    model.setValue("currjobname", currJob.getString("name"), entryIndex[i]);
                }
                if (!HRObjectUtils.isEmpty(currJobGrade)) {
                    model.setValue(currName, currJobGrade.getString("name"), entryIndex[i]);
                }
            }
        }
        model.endInit();
        this.getView().updateView(APPROVAL_ENTRY);
    }

    /**
     * 按报批单记下各行的决议结果，后放入的覆盖先放入的；没有报批单或决议结果的行不记
     */
    private static void putDeciderResults(final DynamicObjectCollection rows, final java.util.Map<Long, String> deciderResults) {
        for (final DynamicObject row : rows) {
            final long applyId = row.getLong(APPLY_BASE_DATA_ID);
            final String result = row.getString("deciderresult");
            if (applyId != 0 && HRStringUtils.isNotEmpty(result)) {
                deciderResults.put(applyId, result);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        ResultApprovalApplicationService resultApprovalApplicationService = new ResultApprovalApplicationService();
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // The permission check runs first for every operation, and a failed check cancels it
        // before any other rule.
        if (!resultApprovalApplicationService.checkPermission(operateKey, this.getView())) {
            args.setCancel(true);
            return;
        }
        if (HRStringUtils.equals(SUBMIT, operateKey) || HRStringUtils.equals(SAVE, operateKey)) {
            // validator returns true when it has already cancelled the submit and shown its error.
            // Save skips the workflow check.
            if (HRStringUtils.equals(SUBMIT, operateKey) && validator(args)) {
                return;
            }
            DynamicObjectCollection entityData = this.getModel().getEntryEntity(APPROVAL_ENTRY);
            if (entityData.isEmpty()) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请添加至少1位员工。", "ResultApprovalEdit_1",
                        "tdc-tjga-formplugin"));
                return;
            }
            List<Long> applyBaseDataIds = entityData.stream()
                    .map(rowData -> rowData.getLong(APPLY_BASE_DATA_ID))
                    .collect(Collectors.toList());
            IInitApprovalDomainService initApprovalDomainService = IInitApprovalDomainService.getInstance();
            // Statuses are read fresh from storage, not from the page, because another bill may
            // have taken these records since the page loaded.
            DynamicObject[] initApprovals = initApprovalDomainService.queryByAssessApplyIds(applyBaseDataIds,
                String.join(",", "approvalstatus", "billno", "assessapply"));

            // Any record whose status is not "10" blocks the whole operation. The blocked records
            // are listed in a confirm box, and the assess apply ids of the records still at "10" are
            // cached as a list string such as "[11, 12]", or null when none remain, for confirmCallBack.
            List<DynamicObject> noPass = Arrays.stream(initApprovals).filter(data -> !"10".equals(data.getString(
                    "approvalstatus"))).collect(Collectors.toList());
            if (!noPass.isEmpty()) {
                interceptorBox(noPass, operateKey);
                Object[] ids = Arrays.stream(initApprovals)
                        .filter(data -> "10".equals(data.getString("approvalstatus")))
                        .map(dyn -> dyn.getLong("assessapply.id")).toArray();
                if (0 != ids.length) {
                    this.getView()
                            .getPageCache()
                            .put("passIds", Arrays.stream(ids)
                                    .map(id -> Long.valueOf(id.toString()))
                                    .collect(Collectors.toList()).toString());
                } else {
                    this.getView()
                            .getPageCache()
                            .put("passIds", null);
                }
                args.setCancel(true);
                return;
            }
            // Reloads the bill by its pk value. When it is found and its stored status is no
            // longer save or reject-to-submit, the bill was moved on elsewhere, so the operation
            // is cancelled with an error. A bill with no stored record skips this check.
            DynamicObject dynamicObject = resultApprovalApplicationService
                    .querySimpleDynamicObject(Long.valueOf(this.getModel().getDataEntity().getPkValue().toString()));
            //校验单据状态
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                String billStatus = dynamicObject.getString(BILL_STATUS);
                if (!AuditStatusEnum.STATUS_SAVE.getCode().equals(billStatus)
                        && !AuditStatusEnum.STATUS_REJECTTOSUBMIT.getCode().equals(billStatus)) {
                    this.getView()
                            .showErrorNotification(
                                    ResManager.loadKDString("操作失败，该单据审批状态已变更，请重新打开页面。", "ResultApprovalEdit_2", "tdc-tjga-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Returns false, letting the submit continue, only when a process definition exists for
     * tjga_resultapproval and at least one enabled process matches this bill for "submit".
     * Otherwise it shows an error, cancels, and returns true.
     */
    private boolean validator(final BeforeDoOperationEventArgs args) {
        if (WorkflowServiceHelper.existProcDefByEntityNumber("tjga_resultapproval") && !CollectionUtils
            .isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getModel().getDataEntity(), "submit"))) {
            return false;
        }
        this.getView().showErrorNotification(
            ResManager.loadKDString("未匹配到工作流，请先完成相关流程配置。", "ResultApprovalEdit_12", "tdc-tjga-formplugin"));
        args.setCancel(true);
        return true;
    }

    /**
     * Maps "10", "20" and "30" to the pending, submitted and terminated labels. Any other code
     * gives an empty string.
     */
    private String convertApprovalStatus(String approvalStatus) {
        switch (approvalStatus) {
            case "10":
                return ResManager.loadKDString("待报批", "ResultApprovalEdit_3", "tdc-tjga-formplugin");
            case "20":
                return ResManager.loadKDString("已报批", "ResultApprovalEdit_4", "tdc-tjga-formplugin");
            case "30":
                return ResManager.loadKDString("已终止", "ResultApprovalEdit_5", "tdc-tjga-formplugin");
            default:
                return "";
        }
    }

    /**
     * The title and line template depend on the operation: submit texts for submit, save texts
     * otherwise. Each blocked record adds one line with its billno and status label, formatted
     * with Locale.ROOT and separated by the platform line separator. The box's callback id
     * "initapproval" is the one confirmCallBack handles.
     */
    private void interceptorBox(List<DynamicObject> applyDatas, String operateKey){
        String msg;
        String bill;
        if (HRStringUtils.equals(SUBMIT, operateKey)){
            msg = ResManager.loadKDString("提交失败", "ResultApprovalEdit_6", "tdc-tjga-formplugin");
            bill = ResManager.loadKDString("%1$s：报批状态为%2$s，不可提交。", "ResultApprovalEdit_9",
                "tdc-tjga-formplugin");
        } else {
            msg = ResManager.loadKDString("保存失败", "ResultApprovalEdit_7", "tdc-tjga-formplugin");
            bill = ResManager.loadKDString("%1$s：报批状态为%2$s，不可保存。", "ResultApprovalEdit_10",
                "tdc-tjga-formplugin");
        }
        StringBuilder detail = new StringBuilder();
        for (DynamicObject diffData : applyDatas) {
            String status = convertApprovalStatus(diffData.getString("approvalstatus"));
            String formatted = String.format(Locale.ROOT, bill,
                diffData.getString("billno"), status);
            detail.append(formatted).append(System.lineSeparator());
        }
        this.getView().showConfirm(
            msg,
            detail.toString(),
            MessageBoxOptions.OK,
            ConfirmTypes.Default,
            new ConfirmCallBackListener("initapproval",this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // When the cached "passIds" is empty, the multi-select field is cleared. Otherwise the
        // list string is parsed back: "[11, 12]" has its brackets stripped, is split on commas,
        // and each part is trimmed and parsed, giving 11 and 12. That array becomes the field
        // value, and the resulting property change rebuilds the entry.
        if (callBackId.equals("initapproval")) {
            String ids = this.getView().getPageCache().get("passIds");
            if (HRStringUtils.isEmpty(ids)){
                this.getModel().setValue(MUL_BASE_DATA_FIELD, null);
                return;
            }
            Object[] passIds = Arrays.stream(StringUtils.strip(ids, "[]").split(","))
                    .map(str -> Long.parseLong(str.trim())).toArray();
            this.getModel().setValue(MUL_BASE_DATA_FIELD, passIds);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The add button simply clicks the multi-select field, which opens its F7 selector. The
        // rows are then rebuilt when the selection changes.
        if (HRStringUtils.equals(APPLY_ADD_ENTRY, operateKey)) {
            BasedataEdit control = this.getControl(MUL_BASE_DATA_FIELD);
            control.click();
            return;
        }
        // By this point the entry holds only the rows kept after the delete. Selections still
        // stored in the multi-select field but missing from the entry are the removed ones. Those
        // records are detached (approval 0, status "10"), and then the field is reset to the kept
        // ids, which rebuilds the entry.
        if (HRStringUtils.equals(APPLY_DELETE_ENTRY, operateKey)) {
            DynamicObjectCollection entityData = this.getModel().getEntryEntity(APPROVAL_ENTRY);
            Object[] ids = entityData.stream()
                .map(rowData -> rowData.getLong(APPLY_BASE_DATA_ID))
                .toArray();
            // 收集删除后保留的报批单ID
            Set<Long> idsAfterDelete = entityData.stream()
                .map(rowData -> rowData.getLong(APPLY_BASE_DATA_ID))
                .collect(Collectors.toSet());
            // 更新被移除报批单的状态为待报批
            List<Long> applyBillIds = this.getModel().getDataEntity()
                .getDynamicObjectCollection(MUL_BASE_DATA_FIELD).stream()
                .filter(row -> !idsAfterDelete.contains(row.getLong("fbasedataid_id")))
                .map(row -> row.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
            setBillNoToApply(applyBillIds);
            this.getModel().setValue(MUL_BASE_DATA_FIELD, ids);
            return;
        }
        /** 变更决议结果：按钮点击后打开变更弹窗 */
        if (HRStringUtils.equals(CHANGE_DECIDE_RESULT, operateKey)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(APPROVAL_ENTRY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(APPROVAL_ENTRY, rowIndex);
            // 获取当前员工ID
            DynamicObject applyBaseData = entryRowEntity.getDynamicObject(APPLY_BASE_DATA);
            Long employeeId = null;
            if (applyBaseData != null) {
                DynamicObject employee = applyBaseData.getDynamicObject("employee");
                if (employee != null) {
                    employeeId = employee.getLong("id");
                }
            }
            String currentResult = entryRowEntity.getString("deciderresult");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(CHANGE_DECIDE_RESULT_FORM);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("变更决议结果", "ResultApprovalEdit_18",
                    "tdc-tjga-formplugin"));
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("employee", employeeId);
            customParams.put("currentResult", currentResult);
            customParams.put("entryRowIndex", rowIndex);
            showParameter.setCustomParams(customParams);
            showParameter.setCloseCallBack(new CloseCallBack(this, CHANGE_DECIDE_RESULT_CALLBACK));
            this.getView().showForm(showParameter);
            return;
        }
        // After a successful submit, the bill is reloaded by billno and its records are linked
        // with status "20". The records are synced through TJGARecordService, the status label is
        // restyled, the row buttons are hidden, the flowchart is shown, and the new id is cached
        // and recorded for this page.
        if (HRStringUtils.equals(SUBMIT, operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject savedBill = querySavedBill();
            setBillNoToApply(operateKey,savedBill);
            TJGARecordService tjgaRecordService = (TJGARecordService)ServiceFactory.getService(
                TJGARecordService.class);
            tjgaRecordService.sync(Collections.singletonList(savedBill.getLong("id")));
            setBillStatusLabelColor();
            /** 隐藏操作列的新增删除按钮 */
            this.getView().setVisible(Boolean.FALSE,APPLY_ADD_ENTRY, APPLY_DELETE_ENTRY);
            this.getView().setVisible(Boolean.TRUE, "bar_viewflowchart");

            /** 页签锁定 */
            long savedBillId = savedBill.getLong("id");
            this.getView().getPageCache().put("id",String.valueOf(savedBillId));
            IApprovalManageApplicationService.getInstance().addDetailPageRecord("tjga_resultapproval", savedBillId, this.getView().getPageId());
            return;
        }
        // After a successful save, the id is cached and recorded for this page in the same way,
        // and the linked records are set to status "10".
        if (HRStringUtils.equals(SAVE, operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject savedBill = querySavedBill();
            long savedBillId = savedBill.getLong("id");
            /** 页签锁定 */
            this.getView().getPageCache().put("id",String.valueOf(savedBillId));
            IApprovalManageApplicationService.getInstance().addDetailPageRecord("tjga_resultapproval", savedBillId, this.getView().getPageId());
            setBillNoToApply(operateKey,savedBill);
        }
    }

    /**
     * Returns the whole persisted bill, loaded by the page's billno. billno must
     * be set, because toString is called on it.
     */
    private DynamicObject querySavedBill() {
        ResultApprovalApplicationService resultApprovalApplicationService = new ResultApprovalApplicationService();
        Object billNo = this.getModel().getValue("billno");
        return resultApprovalApplicationService.querySimpleDataByBillNo(billNo.toString());
    }

    /**
     * Links every init approval found on the persisted bill's rows to that bill's id. The status
     * is set to "20" for submit and "10" for anything else. All records are saved in one call.
     */
    private void setBillNoToApply(String operateKey,final DynamicObject dynamicObject) {
        long id = dynamicObject.getLong("id");
        List<Long> applyBillIds = dynamicObject.getDynamicObjectCollection(APPROVAL_ENTRY).stream()
                .map(dyn -> dyn.getDynamicObject(APPLY_BASE_DATA).getLong("id")).collect(Collectors.toList());
        IInitApprovalDomainService initApprovalDomainService = IInitApprovalDomainService.getInstance();
        DynamicObject[] initApprovals = initApprovalDomainService.queryByAssessApplyIds(applyBillIds,
            String.join(",", "approval", "approvalstatus", "assessapply"));
        for (DynamicObject initApproval : initApprovals) {
            initApproval.set("approval", id);
            if (HRStringUtils.equals(SUBMIT, operateKey)){
                initApproval.set("approvalstatus", "20");
            } else {
                initApproval.set("approvalstatus", "10");
            }
        }
        IInitApprovalApplicationService initApprovalApplicationService = IInitApprovalApplicationService.getInstance();
        initApprovalApplicationService.save(initApprovals);
    }

    /**
     * Detaches the given records by setting their approval to 0 and their status to "10". This is
     * used when rows are deleted from the entry.
     */
    private void setBillNoToApply(List<Long> applyBillIds) {
        IInitApprovalDomainService initApprovalDomainService = IInitApprovalDomainService.getInstance();
        DynamicObject[] initApprovals = initApprovalDomainService.queryByAssessApplyIds(applyBillIds,
                String.join(",", "approvalstatus", "approval"));
        for (DynamicObject initApproval : initApprovals) {
            initApproval.set("approval", 0L);
            initApproval.set("approvalstatus", "10");
        }
        IInitApprovalApplicationService initApprovalApplicationService = IInitApprovalApplicationService.getInstance();
        initApprovalApplicationService.save(initApprovals);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 处理变更决议结果的弹窗回调
        if (!HRStringUtils.equals(CHANGE_DECIDE_RESULT_CALLBACK, actionId)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
            // 获取弹窗返回的数据
            String afterResult = (String) returnData.get("afterResult");
            String changeReason = (String) returnData.get("changeReason");
            // The row index is the one handed to the dialog when it opened, so it must still point
            // at the same row when the dialog closes.
            int entryRowIndex = (Integer) returnData.get("entryRowIndex");

            // 获取变更前的决议结果
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(APPROVAL_ENTRY, entryRowIndex);
            // The old result is read before the new one is written. Reversing these steps would
            // log the new value as both before and after.
            String beforeResult = entryRowEntity.getString("deciderresult");

            // 获取当前员工
            DynamicObject applyBaseData = entryRowEntity.getDynamicObject(APPLY_BASE_DATA);
            Long employeeId = null;
            if (applyBaseData != null) {
                DynamicObject employee = applyBaseData.getDynamicObject("employee");
                if (employee != null) {
                    employeeId = employee.getLong("id");
                }
            }

            // 回写决议结果到报批单据体
            this.getModel().setValue("deciderresult", afterResult, entryRowIndex);

            // 在变更日志单据体中添加记录
            int newRowIndex = this.getModel().insertEntryRow(APP_RECORD_ENTRY, 0);
            this.getModel().setValue("changedate", new Date(), newRowIndex);
            this.getModel().setValue("changecreater", Long.valueOf(RequestContext.get().getCurrUserId()),
                newRowIndex);
            this.getModel().setValue("creatortext", RequestContext.get().getUserName(), newRowIndex);
            this.getModel().setValue("changeemp", employeeId, newRowIndex);
            this.getModel().setValue("beforeresult", beforeResult, newRowIndex);
            this.getModel().setValue("afterresult", afterResult, newRowIndex);
            this.getModel().setValue("changereason", changeReason, newRowIndex);

            // 刷新视图
            this.getView().updateView(APPROVAL_ENTRY);
            this.getView().updateView(APP_RECORD_ENTRY);
            // 显示变更日志面板
            this.getView().setVisible(true, "flexpanelap31");
    }

    /**
     * Passes the header fields that binding fills automatically, together with the multi-select
     * field, to setPropertyNotDataChanged before the page closes.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent beforeClosedEvent) {
        FormCommonService formCommonService = new FormCommonService();
        formCommonService.setPropertyNotDataChanged(this.getModel(), "submiter", "submitdate", "approvalnum",
            ASSESS_PLAN, "assessyear", "agreesize", "agreerate", "planname", "assessperiod", MUL_BASE_DATA_FIELD);
    }

    @Override
    public void preOpenForm(final PreOpenFormEventArgs eve) {
        super.preOpenForm(eve);
        ResultApprovalApplicationService resultApprovalApplicationService = new ResultApprovalApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter)eve.getSource();
        // The "pkId" custom parameter is cast to String, so a link must pass it as text. A value
        // of "0", or an id with no stored bill (count 0), cancels opening with the invalid-link
        // message.
        String pkId = (String)billShowParameter.getCustomParam("pkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(Long.valueOf(pkId));
            if (0L == Long.parseLong(pkId)) {
                eve.setCancel(true);
                eve.setCancelMessage(getErrorMsg());
                return;
            }
            int count = resultApprovalApplicationService.count(Long.valueOf(pkId));
            if (0 == count) {
                eve.setCancel(true);
                eve.setCancelMessage(getErrorMsg());
            }
        }
    }

    /**
     * Shared message for both rejection cases in preOpenForm.
     */
    private String getErrorMsg() {
        return ResManager.loadKDString("当前单据状态已变更，访问链接已失效。", "ResultApprovalEdit_11", "tdc-tjga-formplugin");
    }
}
