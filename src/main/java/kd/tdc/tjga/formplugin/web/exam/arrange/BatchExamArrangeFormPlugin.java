/*
 * Lets a user set up reviews for many review arrangement bills at once and then save or start them
 * together. Each bill becomes one row of "examerentity", pre-filled with examiners and a decider
 * taken from its linked assessment application. Those people are certification-group members when
 * the bill has a "cergroup", and plain system users when it does not. Rows are edited through F7
 * pickers, which beforeF7Select filters and routes to closedCallBack, or through the quick-arrange
 * modal. Save and start are checked in beforeDoOperation and confirmed in afterDoOperation and
 * confirmCallBack; saveModifyInfo or startArrangeInfo then reload the bills, split them by status
 * and write everything in one transaction.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tdcs.bussiness.application.service.CommOrgApplicationService;
import kd.tdc.tdcs.bussiness.application.service.FieldMapMangerApplicationService;
import kd.tdc.tdcs.bussiness.domain.certgroup.service.CertGroupDomainService;
import kd.tdc.tjga.business.application.service.ExamArrangeApplicationService;
import kd.tdc.tjga.business.application.service.JobAssessApplicationService;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.examassess.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.common.constants.ExamArrangeConstants;
import kd.tdc.tjga.common.enums.AssessNodeEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.formplugin.formservice.arrange.ArrangeService;

/**
 * 批量评审安排表单插件
 */
public final class BatchExamArrangeFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, ExamArrangeConstants, AfterF7SelectListener {

    /**
     * Written to only in the catch blocks of saveModifyInfo and startArrangeInfo, just before the
     * transaction is marked for rollback and the error is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(BatchExamArrangeFormPlugin.class);

    /**
     * Supplies the number shown in the tip when adding people would push the entry past its row
     * limit in closedCallBack.
     */
    private final static int BATCH_MAX_NUM = 500;

    /**
     * Makes this plugin the before-F7 listener for every picker field, so beforeF7Select can add
     * filters and close callbacks to each of them. The item-click keys registered at the end are
     * the toolbar buttons handled elsewhere in this class.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // 评审测试安排批量引入
        MulBasedataEdit mulBaseArrangeItems = this.getControl("mulbasearrange");
        mulBaseArrangeItems.addBeforeF7SelectListener(this);
        // 添加评审人员
        MulBasedataEdit mulBasedataEdit = this.getControl("muladdarrangeemp");
        mulBasedataEdit.addBeforeF7SelectListener(this);
        // 评审评委
        BasedataEdit examinerMul = this.getControl("examinermul");
        examinerMul.addBeforeF7SelectListener(this);
        BasedataEdit bosExaminerMul = this.getControl("bos_examinermul");
        bosExaminerMul.addBeforeF7SelectListener(this);
        // 决议评委
        BasedataEdit decider = this.getControl("decider");
        decider.addBeforeF7SelectListener(this);
        BasedataEdit bosDecider = this.getControl("bos_decider");
        bosDecider.addBeforeF7SelectListener(this);
        // 认证组
        BasedataEdit cerGroup = this.getControl("cergroup");
        cerGroup.addBeforeF7SelectListener(this);
        // Only the certification-group field also gets an after-F7 listener, because afterF7Select
        // must compare the new group with the value that beforeF7Select put in the page cache.
        cerGroup.addAfterF7SelectListener(this);
        // 评审方式
        BasedataEdit reviewMode = this.getControl("reviewmode");
        reviewMode.addBeforeF7SelectListener(this);

        this.addItemClickListeners("quickarrange", "addarrange");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller passes "exambillmul" as a list of bill id strings. If the list is missing or
        // empty, the form opens with an empty entry.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> ids = (List<String>)customParams.get("exambillmul");
        if(HRCollUtil.isNotEmpty(ids)){
            // Long.parseLong throws NumberFormatException if any id is not numeric, so the caller
            // must pass plain numeric strings.
            List<Long> billIds = ids.stream().map(Long::parseLong).collect(Collectors.toList());
            // The same ids go into "mulbasearrange" and become entry rows. setMulArrangeValue and
            // closedCallBack keep these two in step afterwards.
            this.getModel().setValue("mulbasearrange", billIds.toArray());
            this.initAndAddEntryData(billIds);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
        String fieldName = basedataEdit.getKey();
        // Every picker handled here opens as a list, so the cast is assumed to hold for all of
        // them.
        ListShowParameter fsp = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        if("cergroup".equals(fieldName)){
            // 认证组按当前组织的基础数据权限过滤
            QFilter cerGroupFilter = BaseDataServiceHelper.getBaseDataFilter("tdcs_certificationgroup", RequestContext.get().getOrgId());
            // The row being edited is the current row of "examerentity"; the value read here is
            // the group before the user picks a new one.
            int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject cerGroupDy = (DynamicObject) this.getModel().getValue("cergroup", currentRow);
            // 此处记录用户的原认证组信息，当下拉框取消选择时，还原原有数据
            this.getPageCache().put("cerGroupOldValue", Objects.isNull(cerGroupDy) ? "0" : String.valueOf(cerGroupDy.getLong("id")));
            beforeF7SelectEvent.addCustomQFilter(cerGroupFilter);
        }

        if("reviewmode".equals(fieldName)){
            // 只能选择本组织下的评审方式
            QFilter reviewModeFilter = BaseDataServiceHelper.getBaseDataFilter("tjga_reviewmode", RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(reviewModeFilter);
        }

        if("muladdarrangeemp".equals(fieldName)){

            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // setMulArrangeValue rebuilds "mulbasearrange" from the entry rows and returns their
            // bill ids. Bills already in the entry therefore cannot be picked twice, and an empty
            // entry gives an empty not-in list.
            customQFilters.add(new QFilter("id", "not in", this.setMulArrangeValue()));
            //状态为待安排或者待启动
            List<String> canExamStatus = Lists.newArrayList(ExamArrangeStatusEnum.NOT_START.getStatus(), ExamArrangeStatusEnum.NOT_ARRANGED.getStatus());
            // Only bills whose arrangement status is "not started" or "not arranged" can be added,
            // which are the same two statuses that save and start later accept.
            customQFilters.add(new QFilter("examinestatus", "in", canExamStatus));

            // 排除申请状态为待申请的数据
            customQFilters.add(new QFilter("assessapply.assessstatus", "!=", AssessStatusEnum.WAITAPPLY.getValue()));

            //审批环节仅有我的单据
            QFilter activityInsFilter = new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get().getCurrUserId());
            customQFilters.add(activityInsFilter);
            // The selection comes back through closedCallBack under this key rather than being
            // bound to the field, so the row limit can be checked and rows built from the chosen
            // bills.
            fsp.setCloseCallBack(new CloseCallBack(this,"muladdarrangeemp"));
        }

        if("examinermul".equals(fieldName) || "decider".equals(fieldName)) {
            // This branch reads the id of the current row's group without a null check.
            // afterDoOperation only clicks these two pickers when that row has a group.
            int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject cerGroup = (DynamicObject) this.getModel().getValue("cergroup", currentRow);
            Long cerGroupId = cerGroup.getLong("id");
            if("examinermul".equals(fieldName)) {
                // Both the examiner picker and the decider picker get the same filterExam filter:
                // members of this row's group who are employees or have a system user.
                filterExam(cerGroupId,fsp);
            }
            if("decider".equals(fieldName)){
                filterExam(cerGroupId,fsp);
            }
            fsp.setCloseCallBack(new CloseCallBack(this, fieldName));
        }

        // The system-user pickers used for rows without a group get no extra filter. They only get
        // a close callback so closedCallBack can build the display names.
        if("bos_examinermul".equals(fieldName) || "bos_decider".equals(fieldName)){
            fsp.setCloseCallBack(new CloseCallBack(this, fieldName));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
        String actionId = basedataEdit.getKey();
        // 判断认证组是否改变
        if("cergroup".equals(actionId)) {
            IPageCache pageCache = this.getPageCache();
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examerentity");
            DynamicObject value = (DynamicObject) this.getModel().getValue("cergroup", entryCurrentRowIndex);
            // The new value is stringified the same way as the cached old one ("0" for none), so
            // unchanged picks compare equal.
            String newValue = Objects.isNull(value) ? "0" : String.valueOf(value.get("id"));
            String oldValue = pageCache.get("cerGroupOldValue");
            String allExamName = (String) this.getModel().getValue("all_examer_entry",entryCurrentRowIndex);
            String allDeciderName = (String) this.getModel().getValue("all_resoer_entry",entryCurrentRowIndex);
            // A real change only asks for confirmation when the row already shows examiner or
            // decider names. Otherwise the new group is accepted silently, and the cached old
            // value is left for the next pick to overwrite.
            if (!HRStringUtils.equals(newValue, oldValue)) {
                if(HRStringUtils.isNotEmpty(allExamName) || HRStringUtils.isNotEmpty(allDeciderName)) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("调整认证组后，将清空已选择的评议评委、决议评委信息，是否确认继续？", "BatchExamArrangeFormPlugin_21", "tdc-tjga-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeCerGroup", this));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        String actionId = closedCallBackEvent.getActionId();
        // 添加评审人员
        if("muladdarrangeemp".equals(actionId)){
            // The return data is null when the picker is closed without a selection, and nothing
            // changes.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if(Objects.isNull(returnData)){
                return;
            }
            // Primary keys are stringified and parsed, so keys that arrive as Long or as String
            // both end up as Long ids.
            List<Long> primaryIds = returnData.stream()
                    .map(item -> Long.parseLong(String.valueOf(item.getPrimaryKeyValue())))
                    .collect(Collectors.toList());
            if(HRCollUtil.isEmpty(primaryIds)){
                return;
            }
            DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            // The whole selection is rejected if it would push the entry past 500 rows. For
            // example, 480 rows plus 25 picked bills gives 505, so none of the 25 are added.
            if(coll.size() + primaryIds.size() > BATCH_MAX_NUM){
                this.getView().showTipNotification(ResManager.loadKDString("最多可以同时为{0}人进行评审安排。", "BatchExamArrangeFormPlugin_4", "tdc-tjga-formplugin", BATCH_MAX_NUM));
                return;
            }
            // New rows are appended after the existing ones. updateView then redraws the grid,
            // because initAndAddEntryData fills rows between beginInit and endInit.
            this.initAndAddEntryData(primaryIds);
            this.getView().updateView("examerentity");
            DynamicObjectCollection arrangeEmpMulInfo = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulbasearrange");
            if(HRCollUtil.isNotEmpty(arrangeEmpMulInfo)){
                List<Long> existsArrangeBillIds = arrangeEmpMulInfo.stream()
                        .map(arr -> arr.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                // "mulbasearrange" becomes the newly picked ids followed by the ones it already
                // held, so it lists every bill in the entry. For example, {1,2} plus a pick of {3}
                // becomes {3,1,2}.
                primaryIds.addAll(existsArrangeBillIds);
            }
            this.getModel().setValue("mulbasearrange", primaryIds.toArray(new Object[0]));
            // Clearing the add field lets the next pick start empty, so the same picker can be
            // reused.
            this.getModel().setValue("muladdarrangeemp", new Object[0]);
        }

        if("examinermul".equals(actionId)){
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // The member picker returns a map whose "btn" entry says how it was closed. Only a
            // close through "btnok" applies the chosen ids.
            if(CollectionUtils.isEmpty(returnData) || !"btnok".equals(returnData.get("btn"))){
                return;
            }
            if(!CollectionUtils.isEmpty(returnData)){
                Object[] pkIds = (Object[]) returnData.get("pkIds");
                // Choosing more than 20 examiners shows a tip and leaves the row unchanged.
                if(this.isExceedExamMaxNum(pkIds.length)){
                    return;
                }
                int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
                this.getView().getModel().setValue("examinermul", pkIds, currentRow);

                // The names are read back from the model after setValue, so they come from the
                // loaded member rows rather than from the raw ids.
                MulBasedataDynamicObjectCollection examiners = (MulBasedataDynamicObjectCollection)this.getModel().getValue("examinermul", currentRow);
                StringBuilder examinersName = new StringBuilder();
                examiners.forEach(examinerRow -> {
                    if(HRStringUtils.isEmpty(examinersName.toString())){
                        // Builds a comma-joined list of member names, for example "A,B,C".
                        // beforeDoOperation checks "all_examer_entry" for emptiness, and quick
                        // arrange copies it.
                        examinersName.append(examinerRow.getDynamicObject("fbasedataid").getString("membername"));
                    }else{
                        examinersName.append(",").append(examinerRow.getDynamicObject("fbasedataid").getString("membername"));
                    }
                });
                this.getView().getModel().setValue("all_examer_entry", examinersName.toString(), currentRow);
            }
        }

        if("bos_examinermul".equals(actionId)){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (!Objects.isNull(returnData)) {
                List<Object> primaryIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");

                if(HRCollUtil.isEmpty(primaryIds)){
                    // Picking nothing in the user picker clears both the examiner ids and the
                    // shown names for the row.
                    this.getView().getModel().setValue("bos_examinermul", new Object[0], currentRow);
                    this.getView().getModel().setValue("all_examer_entry", "", currentRow);
                    return;
                }

                if(this.isExceedExamMaxNum(primaryIds.size())) {
                    return;
                }

                this.getView().getModel().setValue("bos_examinermul", primaryIds.toArray(), currentRow);
                MulBasedataDynamicObjectCollection bosExaminers = (MulBasedataDynamicObjectCollection)this.getModel().getValue("bos_examinermul", currentRow);
                StringBuilder examinersName = new StringBuilder();
                bosExaminers.forEach(bosUser -> {
                    if(HRStringUtils.isEmpty(examinersName.toString())){
                        // System users are displayed by their "name" field, while group members
                        // use "membername".
                        examinersName.append(bosUser.getDynamicObject("fbasedataid").getString("name"));
                    }else{
                        examinersName.append(",").append(bosUser.getDynamicObject("fbasedataid").getString("name"));
                    }
                });
                this.getView().getModel().setValue("all_examer_entry", examinersName.toString(), currentRow);
            }
        }

        if("decider".equals(actionId)){
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // The decider picker returns the same map shape as the examiner picker and is handled
            // the same way, except that only one value is kept.
            if(CollectionUtils.isEmpty(returnData) || !"btnok".equals(returnData.get("btn"))){
                return;
            }
            if(!CollectionUtils.isEmpty(returnData)) {
                Object[] pkIdArray = (Object[]) returnData.get("pkIds");
                if (HRArrayUtils.isNotEmpty(pkIdArray)) {
                    int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
                    // "decider" holds a single value, so only the first returned id is used. The
                    // shown name is set only if that id resolves to a record.
                    this.getView().getModel().setValue("decider", pkIdArray[0], currentRow);
                    DynamicObject decider = (DynamicObject) this.getModel().getValue("decider", currentRow);
                    if (!Objects.isNull(decider)) {
                        this.getView().getModel().setValue("all_resoer_entry", decider.getString("membername"), currentRow);
                    }
                }
            }
        }

        if("bos_decider".equals(actionId)){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null or empty selection leaves the row's system-user decider as it was.
            if(HRCollUtil.isNotEmpty(returnData)) {
                List<Object> primaryIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                if(HRCollUtil.isEmpty(primaryIds)){
                    return;
                }
                int currentRow = this.getModel().getEntryCurrentRowIndex("examerentity");
                // Like the group decider, only the first selected user is kept.
                this.getView().getModel().setValue("bos_decider", primaryIds.get(0), currentRow);
                DynamicObject bosDecider = (DynamicObject)this.getModel().getValue("bos_decider", currentRow);
                if (!Objects.isNull(bosDecider)) {
                    this.getView().getModel().setValue("all_resoer_entry", bosDecider.getString("name"), currentRow);
                }
            }
        }

        if("quickarrange".equals(actionId)){
            // The quick-arrange modal returns a map of field values that quickArrangeInfo applies
            // to the currently selected rows.
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if(!CollectionUtils.isEmpty(returnData)){
                this.quickArrangeInfo(returnData);
            }
        }

        // Set on the result forms that saveModifyInfo and startArrangeInfo show after a partial
        // success, so closing that result also closes this form.
        if("confirm_close".equals(actionId)){
            this.getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormCommonService formCommonService = new FormCommonService();
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if("deleteentry".equals(operateKey)){
            // Records "false" under "changeCerGroup" in the page cache whenever rows are deleted.
            this.getPageCache().put("changeCerGroup", "false");
        }

        // Save and start are both blocked unless every row has both an examiner and a decider,
        // judged by the display-name fields. Each row adds at most one message, and the message
        // reports the row 1-based. For example, the third row (index 2) missing only its decider
        // gives the "第3行 决议评委" message.
        if("do_save_arrange".equals(operateKey) || "do_start".equals(operateKey)){
            DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            if(HRCollUtil.isNotEmpty(coll)){
                List<String> errorInfo = Lists.newArrayListWithExpectedSize(coll.size());
                for(int i = 0; i < coll.size(); i++){
                    DynamicObject entryDy = coll.get(i);
                    String allDeciderName = entryDy.getString("all_resoer_entry");
                    String allExaminerName = entryDy.getString("all_examer_entry");
                    if(HRStringUtils.isEmpty(allDeciderName) && HRStringUtils.isEmpty(allExaminerName)){
                        errorInfo.add(
                                ResManager.loadKDString("请填写“安排信息”第{0}行：“评议评委、决议评委”。", "BatchExamArrangeFormPlugin_17", "tdc-tjga-formplugin", (i+1))
                        );
                        continue;
                    }
                    if(HRStringUtils.isEmpty(allDeciderName)){
                        errorInfo.add(
                                ResManager.loadKDString("请填写“安排信息”第{0}行：“决议评委”。", "BatchExamArrangeFormPlugin_18", "tdc-tjga-formplugin", (i+1))
                        );
                        continue;
                    }
                    if(HRStringUtils.isEmpty(allExaminerName)){
                        errorInfo.add(
                                ResManager.loadKDString("请填写“安排信息”第{0}行：“评议评委”。", "BatchExamArrangeFormPlugin_19", "tdc-tjga-formplugin", (i+1))
                        );
                    }
                }
                if(HRCollUtil.isNotEmpty(errorInfo)){
                    // Cancelling here means the operation result is not a success.
                    // afterDoOperation then shows no save or start confirmation.
                    args.setCancel(true);
                    FormShowParameter fsp = formCommonService.buildBosDefaultOperationResult(
                            ResManager.loadKDString("保存失败","BatchExamArrangeFormPlugin_20", "tdc-tjga-formplugin", new Object[0]), errorInfo);
                    this.getView().showForm(fsp);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if("addarrange".equals(operateKey)){
            BasedataEdit mulAddArrangeEmp = this.getControl("muladdarrangeemp");
            // Clicking the field programmatically opens the same bill picker, with the filters and
            // close callback set in beforeF7Select.
            mulAddArrangeEmp.click();
        }

        if("deleteentry".equals(operateKey)){
            // After rows are deleted, "mulbasearrange" is rebuilt from the remaining rows, so the
            // deleted bills can be picked again.
            this.setMulArrangeValue();
        }

        // 快速安排
        if("quickarrange".equals(operateKey)){
            EntryGrid entryGrid = this.getControl("examerentity");
            int[] selectRows = entryGrid.getSelectRows();
            int selectRowSize = selectRows.length;
            // Quick arrange works on the grid's selected rows, so with no selection only a tip is
            // shown.
            if(selectRowSize == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要快速安排的数据。", "BatchExamArrangeFormPlugin_0", "tdc-tjga-formplugin", new Object[0]));
            }else{
                // 显示安排参数弹窗
                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setFormId("tjga_quickarrange");
                fsp.setCloseCallBack(new CloseCallBack(this, "quickarrange"));

                List<Map<String, Object>> arrangeInfoList = Lists.newArrayListWithCapacity(selectRows.length);
                for (int selectRow : selectRows) {
                    Map<String, Object> arrangeInfoMap = Maps.newHashMap();
                    // Each selected row's group id and shown names are passed to the modal. A row
                    // without a group simply has no "cergroup" key in its map.
                    DynamicObject cerGroupDy = (DynamicObject)this.getModel().getValue("cergroup", selectRow);
                    if(!Objects.isNull(cerGroupDy)){
                        arrangeInfoMap.put("cergroup", cerGroupDy.getLong("id"));
                    }
                    arrangeInfoMap.put("all_examer_entry", this.getModel().getValue("all_examer_entry", selectRow));
                    arrangeInfoMap.put("all_resoer_entry", this.getModel().getValue("all_resoer_entry", selectRow));
                    arrangeInfoList.add(arrangeInfoMap);
                }
                // The list of maps is serialized to a Base64 string, so the modal must deserialize
                // "entry_info" the same way.
                fsp.setCustomParam("entry_info", SerializationUtils.serializeToBase64(arrangeInfoList));
                this.getView().showForm(fsp);
            }
        }
        // 保存安排
        if("do_save_arrange".equals(operateKey)){
            // The operation itself only runs the checks in beforeDoOperation. The bills are
            // written by saveModifyInfo after the user answers Yes in confirmCallBack.
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                this.getView().showConfirm(
                        ResManager.loadKDString("将保存当前页面所有员工的评审安排，并关闭当前页面，确定继续吗？", "BatchExamArrangeFormPlugin_16", "tdc-tjga-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_confirm", this));
            }
        }
        if("do_start".equals(operateKey)){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                // Starting likewise waits for the Yes answer, which calls startArrangeInfo.
                this.getView().showConfirm(
                        ResManager.loadKDString("将为当前页面所有员工启动评审安排，确定继续吗？", "BatchExamArrangeFormPlugin_8", "tdc-tjga-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("start_confirm", this));
            }
        }
        if("addexamerbtn".equals(operateKey)){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examerentity");
                // Which examiner picker opens depends on the current row: the system-user picker
                // when it has no group, and the group-member picker otherwise. The same rule
                // applies to deciders below.
                DynamicObject groupValue = (DynamicObject)this.getModel().getValue("cergroup", entryCurrentRowIndex);
                if(HRObjectUtils.isEmpty(groupValue)){
                    BasedataEdit bosExaminer = this.getControl("bos_examinermul");
                    bosExaminer.click();
                }else{
                    BasedataEdit examiner = this.getControl("examinermul");
                    examiner.click();
                }
            }
        }

        if("addresoerbtn".equals(operateKey)){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examerentity");
                DynamicObject groupValue = (DynamicObject)this.getModel().getValue("cergroup", entryCurrentRowIndex);
                if(HRObjectUtils.isEmpty(groupValue)) {
                    BasedataEdit bosDecider = this.getControl("bos_decider");
                    bosDecider.click();
                }else{
                    BasedataEdit decider = this.getControl("decider");
                    decider.click();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The result is compared with MessageBoxResult values. The group-change prompt uses
        // OKCancel, and its Cancel button is the only case treated specially.
        int value = messageBoxClosedEvent.getResult().getValue();
        if("changeCerGroup".equals(callBackId)){
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examerentity");
            if(value == MessageBoxResult.Cancel.getValue()){
                IPageCache pageCache = this.getPageCache();
                String cerGroupOldValue = pageCache.get("cerGroupOldValue");
                // isZero is true only when the cached value is "0", and then the group is
                // cleared. Any other cached value, including a missing one, which is null, is
                // passed as it is.
                boolean isZero = !Objects.isNull(cerGroupOldValue) && "0".equals(cerGroupOldValue);
                this.getModel().setValue("cergroup", isZero ? null : cerGroupOldValue, entryCurrentRowIndex);
            }else {
                // Accepting a group change clears every examiner and decider field of the row, for
                // both the member and the system-user variants, because existing picks belong to
                // the old group.
                this.clearFiledValue(this.getModel(), entryCurrentRowIndex, "examinermul", "bos_examinermul", "all_examer_entry", "decider", "bos_decider", "all_resoer_entry");
            }
            // The cached old group is dropped after either answer, so the next pick records a
            // fresh value.
            this.getPageCache().remove("cerGroupOldValue");
        }
        // Only a Yes answer acts; any other answer leaves the bills untouched.
        if("start_confirm".equals(callBackId) && value == MessageBoxResult.Yes.getValue()){
            this.startArrangeInfo();
        }
        if("save_confirm".equals(callBackId) && value == MessageBoxResult.Yes.getValue()){
            this.saveModifyInfo();
        }
    }

    /**
     * 根据评审安排单id，查询安排数据并添加到分录
     * @param billIds
     */
    private void initAndAddEntryData(List<Long> billIds){
        // 查询评审安排单据信息
        DynamicObject[] arrangeBills = this.queryArrangeByIds(billIds);
        // Ids that match no bill add no rows. If none match, nothing is added at all.
        if(HRArrayUtils.isEmpty(arrangeBills)){
            return;
        }
        // The application ids are collected first so every application can be loaded in one query
        // instead of one per bill.
        List<Long> assessApplyIds = Arrays.stream(arrangeBills).map(item -> item.getLong("assessapply.id")).collect(Collectors.toList());
        List<Long> cerGroupIds = Lists.newArrayListWithCapacity(billIds.size());
        Arrays.stream(arrangeBills).forEach(item -> {
            // getLong gives 0 for a bill without a group, so only real group ids are queried.
            long cerGroupId = item.getLong("cergroup.id");
            if(cerGroupId > 0){
                cerGroupIds.add(cerGroupId);
            }
        });

        // 根据认证组id，查询认证组信息
        Map<Long, DynamicObjectCollection> cerGroupIdDyMapping = Maps.newHashMapWithExpectedSize(billIds.size());
        if(HRCollUtil.isNotEmpty(cerGroupIds)){
            CertGroupDomainService cerGroupDomainService = new CertGroupDomainService();
            // Only the certification entry fields needed for matching and display are loaded.
            DynamicObject[] cerGroupDys = cerGroupDomainService.queryByIds(cerGroupIds, "id,certcentry,certcentry.ctteeper," +
                    "certcentry.isemp,certcentry.employee,certcentry.membernumber,certcentry.membername,certcentry.userstatus");
            // Maps each group id to its member entry collection. If duplicate ids are returned,
            // the first is kept.
            cerGroupIdDyMapping = Arrays.stream(cerGroupDys)
                    .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getDynamicObjectCollection("certcentry"), ( v1, v2) -> v1));
        }

        // 根据上级单据id，查询上级单据
        String selectFields = "id,resoluteperson,resoluteuser,resolutemem,reviewevaluateentry," +
                " reviewevaluateentry.employeeid,reviewevaluateentry.examsysuser,reviewevaluateentry.exammem";
        // Applications are loaded with their decider fields and reviewer entry. Each row below
        // uses them to pre-fill examiners and a decider.
        DynamicObject[] assessApplyBills = ApplyBillRepository.queryApplyBillByIds(selectFields, assessApplyIds);
        Map<Long, DynamicObject> assessBillMap = Arrays.stream(assessApplyBills)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));

        IDataModel model = this.getModel();
        model.beginInit();
        // batchCreateNewEntryRow returns the indexes of the appended rows, so bill i fills row
        // newRowIndexes[i]. For example, an entry with 3 rows plus 2 bills gives the indexes {3,4}.
        int[] newRowIndexes = model.batchCreateNewEntryRow("examerentity", arrangeBills.length);

        for(int i = 0; i < newRowIndexes.length; i++){
            model.setValue("arrangeinfo_entry", arrangeBills[i].get("id"), newRowIndexes[i]);

            // 带出评审申请单中的评委信息
            long assessApplyId = arrangeBills[i].getLong("assessapply.id");
            // Every bill is expected to have its application among the loaded ones, since
            // assessBill is used below without a null check.
            DynamicObject assessBill = assessBillMap.get(assessApplyId);
            StringBuilder examUserName = new StringBuilder();
            List<Long> examinerIds = Lists.newArrayList();

            Object cerGroup = arrangeBills[i].get("cergroup");
            // Without a group, the examiners and the decider are taken straight from the
            // application's system-user fields and go into the "bos_" fields.
            if(Objects.isNull(cerGroup)){
                assessBill.getDynamicObjectCollection("reviewevaluateentry").forEach(item -> {
                    examinerIds.add(item.getLong("examsysuser.id"));
                    if(HRStringUtils.isEmpty(examUserName.toString())){
                        examUserName.append(item.getString("examsysuser.name"));
                    }else {
                        examUserName.append(",").append(item.getString("examsysuser.name"));
                    }
                });
                // An empty name list is stored as an empty string, which is what beforeDoOperation
                // treats as missing.
                model.setValue("all_examer_entry", HRStringUtils.isEmpty(examUserName.toString()) ? "" : examUserName.toString(), newRowIndexes[i]);
                model.setValue("bos_examinermul", examinerIds.toArray(), newRowIndexes[i]);
                model.setValue("bos_decider", assessBill.get("resoluteuser"), newRowIndexes[i]);
                String resUserName = assessBill.getString("resoluteuser.name");
                model.setValue("all_resoer_entry", HRStringUtils.isEmpty(resUserName) ? "" : resUserName, newRowIndexes[i]);
            }else {
                long cerGroupId = ((DynamicObject)cerGroup).getLong("id");
                DynamicObjectCollection cerGroupEntry = cerGroupIdDyMapping.get(cerGroupId);
                // 认证组生效人员才可被选择
                cerGroupEntry.removeIf(item -> "0".equals(item.getString("userstatus")));
                assessBill.getDynamicObjectCollection("reviewevaluateentry").forEach(item -> {
                    DynamicObject findCerGroupEntry;
                    // Reviewers are matched to group members by committee member id when the
                    // application has one. Otherwise they are matched by employee id, and
                    // reviewers with neither are skipped. Reviewers with no matching member are
                    // dropped silently.
                    if(item.getLong("exammem.id") != 0){
                        findCerGroupEntry = cerGroupEntry.stream().filter(cerGroupEntryDy ->
                                cerGroupEntryDy.getLong("ctteeper.id") == item.getLong("exammem.id"))
                                .findFirst().orElse(null);
                    }else{
                        if(item.getLong("employeeid.id") == 0){
                            return;
                        }
                        findCerGroupEntry = cerGroupEntry.stream().filter(cerGroupEntryDy ->
                                        cerGroupEntryDy.getLong("employee.id") == item.getLong("employeeid.id"))
                                .findFirst().orElse(null);
                    }
                    if(!Objects.isNull(findCerGroupEntry)){
                        // The value stored is the id of the member entry row, which is what the
                        // "examinermul" field and updateApplyArranged work with.
                        examinerIds.add(findCerGroupEntry.getLong("id"));
                        if(HRStringUtils.isEmpty(examUserName.toString())){
                            examUserName.append(findCerGroupEntry.getString("membername"));
                        }else {
                            examUserName.append(",").append(findCerGroupEntry.getString("membername"));
                        }
                    }
                });
                model.setValue("examinermul", examinerIds.toArray(), newRowIndexes[i]);
                model.setValue("all_examer_entry", HRStringUtils.isEmpty(examUserName.toString()) ? "" : examUserName.toString(), newRowIndexes[i]);

                // 决议评委
                long resoluteMemId = assessBill.getLong("resolutemem.id");
                long perId = assessBill.getLong("resoluteperson.id");
                // The decider is matched by committee member id when the application has one, and
                // otherwise by the employee id of the resolute person. The first matching member
                // wins.
                DynamicObject deciderDy = cerGroupEntry.stream().filter(dy ->{
                    if(resoluteMemId != 0){
                        return dy.getLong("ctteeper.id") == resoluteMemId;
                    }
                    return dy.getLong("employee.id") == perId;
                }).findFirst().orElse(null);

                // If no active member matches the application's decider, the row's decider and its
                // name stay empty, and save will ask for them.
                if(!Objects.isNull(deciderDy)){
                    model.setValue("decider", deciderDy.getLong("id"), newRowIndexes[i]);
                    String resMemName = deciderDy.getString("membername");
                    model.setValue("all_resoer_entry", HRStringUtils.isEmpty(resMemName) ? "" : resMemName, newRowIndexes[i]);
                }

                model.setValue("cergroup", cerGroup, newRowIndexes[i]);
            }
            // The remaining schedule and reference fields are copied from the bill unchanged,
            // whether or not it has a group.
            model.setValue("reviewmode", arrangeBills[i].get("reviewmode"), newRowIndexes[i]);
            model.setValue("reviewstarttime", arrangeBills[i].get("reviewstarttime"), newRowIndexes[i]);
            model.setValue("reviewduration", arrangeBills[i].get("reviewduration"), newRowIndexes[i]);
            model.setValue("reviewvenue", arrangeBills[i].get("reviewvenue"), newRowIndexes[i]);
            model.setValue("assessplan_ipt", arrangeBills[i].get("assessplan"), newRowIndexes[i]);
            model.setValue("employee_ipt", arrangeBills[i].get("employee"), newRowIndexes[i]);
            model.setValue("promoentry", arrangeBills[i].get("promoentry"), newRowIndexes[i]);
            model.setValue("talentfileid", arrangeBills[i].get("talentfileid"), newRowIndexes[i]);
        }
        model.endInit();
    }

    /**
     * 保存
     */
    private void saveModifyInfo(){
        FormCommonService formCommonService = new FormCommonService();
        // Nothing is written when the entry is empty.
        DynamicObjectCollection empCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
        if(HRCollUtil.isNotEmpty(empCollection)){
            int allDataSize = empCollection.size();
            // Maps each bill id to its entry row, which carries the edited values. The ids are
            // taken from the rows, so each bill appears once even if two rows point at it.
            Map<Long, DynamicObject> arrangeInfoMapping = empCollection.stream()
                    .collect(Collectors.toMap(item -> item.getLong("arrangeinfo_entry.id"), item -> item, (v1, v2) -> v1));
            // Bills are reloaded from storage so the status check uses their current status, not
            // the one seen when the rows were built.
            DynamicObject[] arrangeBillDys = ExamArrangeRepository.load(arrangeInfoMapping.keySet().toArray());
            Map<String, List<DynamicObject>> groupByExamStatus = Arrays.stream(arrangeBillDys).collect(Collectors.groupingBy(item -> item.getString("examinestatus")));
            // 待安排
            List<DynamicObject> notArrangeBill = groupByExamStatus.getOrDefault(ExamArrangeStatusEnum.NOT_ARRANGED.getStatus(), Lists.newArrayList());
            // 待启动
            List<DynamicObject> notStartBill = groupByExamStatus.getOrDefault(ExamArrangeStatusEnum.NOT_START.getStatus(), Lists.newArrayList());
            // Only bills that are "not arranged" or "not started" can be saved. For example, 5
            // rows with 3 not arranged, 1 not started and 1 arranged give successSize 4, which is
            // not all 5, so the partial path runs.
            int successSize = notArrangeBill.size() + notStartBill.size();
            // Application updates and bill saves share this transaction. It is committed on the
            // paths below, marked for rollback on any exception, and always closed in finally.
            TXHandle txHandle = TX.required();
            try{
                // When every bill can be saved, all are set to "not started" with the edited
                // values, the applications move to REVIEW_ARRANGE, and the form closes. Clearing
                // the changed flag on the entry before closing keeps the close from seeing unsaved
                // edits.
                if (successSize > 0 && allDataSize == successSize) {
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BatchExamArrangeFormPlugin_2", "tdc-tjga-formplugin", new Object[0]));
                    // 更新申请单评审阶段
                    this.updateApplyArranged(empCollection.toArray(new DynamicObject[0]), AssessNodeEnum.REVIEW_ARRANGE);
                    Arrays.stream(arrangeBillDys).forEach(arrangeBillDy ->
                        this.buildArrangeInfo(arrangeInfoMapping, arrangeBillDy)
                    );
                    ExamArrangeRepository.save(arrangeBillDys);
                    formCommonService.setPropertyNotDataChanged(this.getModel(), new String[]{"examerentity"});
                    txHandle.commit();
                    this.getView().close();
                    // The parent view is sent a form action after the close, so the list the user
                    // came from refreshes.
                    this.getView().sendFormAction(this.getView().getParentView());
                }else{
                    // On a partial result, only the saveable bills are written and their rows'
                    // applications updated. When nothing is saveable, nothing is committed, and
                    // the result form still lists each failed employee.
                    if(successSize > 0){
                        notArrangeBill.addAll(notStartBill);
                        notArrangeBill.forEach(arrangeBillDy -> this.buildArrangeInfo(arrangeInfoMapping, arrangeBillDy));
                        ExamArrangeRepository.save(notArrangeBill.toArray(new DynamicObject[0]));
                        // 更新申请单评审阶段
                        List<DynamicObject> entryColl = Lists.newArrayListWithCapacity(successSize);
                        notArrangeBill.forEach(item -> {
                            DynamicObject dy = arrangeInfoMapping.get(item.getLong("id"));
                            if(!Objects.isNull(dy)){
                                entryColl.add(dy);
                            }
                        });
                        this.updateApplyArranged(entryColl.toArray(new DynamicObject[0]), AssessNodeEnum.REVIEW_ARRANGE);
                        txHandle.commit();
                    }
                    List<String> errorInfo = this.buildSaveTip(groupByExamStatus);
                    FormShowParameter fsp = formCommonService.buildBosDefaultOperationResult(
                            ResManager.loadKDString("共{0}条数据，保存成功{1}条，失败{2}条。", "BatchExamArrangeFormPlugin_5", "tdc-tjga-formplugin", allDataSize, successSize, (allDataSize - successSize)), errorInfo);
                    fsp.setCloseCallBack(new CloseCallBack(this, "confirm_close"));
                    this.getView().showForm(fsp);
                }
            }catch (Exception exception){
                LOG.error(exception);
                // Any failure undoes the application updates and bill saves of this call and is
                // rethrown as KDBizException with the original message.
                txHandle.markRollback();
                throw new KDBizException(exception.getMessage());
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * 编辑保存时更新评审安排信息
     * @param arrangeInfoMapping
     * @param arrangeBillDy
     */
    private void buildArrangeInfo(Map<Long, DynamicObject> arrangeInfoMapping, DynamicObject arrangeBillDy){
        // The status is set to "not started" even when the bill has no matching row. Only the five
        // schedule fields are copied from the row.
        arrangeBillDy.set("examinestatus", ExamArrangeStatusEnum.NOT_START.getStatus());
        DynamicObject currModifyDy = arrangeInfoMapping.get(arrangeBillDy.getLong("id"));
        if(!Objects.isNull(currModifyDy)){
            arrangeBillDy.set("cergroup", currModifyDy.get("cergroup"));
            arrangeBillDy.set("reviewduration", currModifyDy.get("reviewduration"));
            arrangeBillDy.set("reviewmode", currModifyDy.get("reviewmode"));
            arrangeBillDy.set("reviewstarttime", currModifyDy.get("reviewstarttime"));
            arrangeBillDy.set("reviewvenue", currModifyDy.get("reviewvenue"));
            // Called after the copy, so the review time is computed from the edited start time and
            // duration.
            ArrangeService.countReviewTime(arrangeBillDy);
        }
    }

    /**
     * Copies the same fields as buildArrangeInfo but sets the status to "arranged", and saves the
     * bills itself instead of leaving that to the caller.
     */
    private void startExamArrange(DynamicObject[] arrangeBillDys, Map<Long, DynamicObject> arrangeInfoMapping){
        Arrays.stream(arrangeBillDys).forEach(arrangeBillDy -> {
            arrangeBillDy.set("examinestatus", ExamArrangeStatusEnum.ARRANGED.getStatus());
            DynamicObject currModifyDy = arrangeInfoMapping.get(arrangeBillDy.getLong("id"));
            if(!Objects.isNull(currModifyDy)){
                arrangeBillDy.set("cergroup", currModifyDy.get("cergroup"));
                arrangeBillDy.set("reviewduration", currModifyDy.get("reviewduration"));
                arrangeBillDy.set("reviewmode", currModifyDy.get("reviewmode"));
                arrangeBillDy.set("reviewstarttime", currModifyDy.get("reviewstarttime"));
                arrangeBillDy.set("reviewvenue", currModifyDy.get("reviewvenue"));
                ArrangeService.countReviewTime(arrangeBillDy);
            }
        });
        ExamArrangeRepository.save(arrangeBillDys);
    }

    private List<Long> setMulArrangeValue(){
        // Returns the bill ids of the current rows and also writes them into "mulbasearrange", so
        // callers get the not-in list and a synced field from one call.
        List<Long> existsArrangeInforId = new ArrayList<>();
        DynamicObjectCollection empBatchEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
        if(HRCollUtil.isNotEmpty(empBatchEntry)) {
            existsArrangeInforId = empBatchEntry.stream()
                    .map(arr -> arr.getLong("arrangeinfo_entry.id"))
                    .collect(Collectors.toList());
            this.getModel().setValue("mulbasearrange", existsArrangeInforId.toArray());
        }else{
            // With no rows, "mulbasearrange" is cleared and the returned list is empty.
            this.getModel().setValue("mulbasearrange", new Long[0]);
        }
        return existsArrangeInforId;
    }

    private DynamicObject[] queryArrangeByIds(List<Long> billIds){
        // 查询评审测试安排单据
        String billSelectFields = "id,employee," +
                "assessapply,promoentry,talentfileid,cergroup,examinestatus," +
                "reviewmode,reviewstarttime,reviewduration,reviewvenue,assessplan";
        // Returns only the listed bills with the fields that initAndAddEntryData copies into rows.
        QFilter billIdFilter = new QFilter("id", "in", billIds);
        return ExamArrangeRepository.queryExamArranges(billSelectFields, new QFilter[]{billIdFilter});
    }

    /**
     * 构造启动时的错误信息
     * @param groupByExamStatus
     * @return
     */
    private List<String> buildStartTip(Map<String, List<DynamicObject>> groupByExamStatus){
        // Builds one "name number：reason" line per bill that start rejected: arranged, completed
        // or terminated. Bills with any other status produce no line.
        List<String> errorInfo = Lists.newArrayList();
        // 已安排
        List<DynamicObject> arrangedBill = groupByExamStatus.get(ExamArrangeStatusEnum.ARRANGED.getStatus());
        if(HRCollUtil.isNotEmpty(arrangedBill)){
            String tipStr = ResManager.loadKDString("评审流程状态为进行中，仅可启动“待安排/待启动”的数据。", "BatchExamArrangeFormPlugin_9", "tdc-tjga-formplugin", new Object[0]);
            arrangedBill.forEach(dy ->
                errorInfo.add(dy.getString("employee.name") + " " + dy.getString("employee.empnumber") + "：" + tipStr)
            );
        }
        // 已完成
        List<DynamicObject> completeBill = groupByExamStatus.get(ExamArrangeStatusEnum.COMPLETED.getStatus());
        if(HRCollUtil.isNotEmpty(completeBill)){
            String tipStr = ResManager.loadKDString("评审流程状态为已完成，仅可启动“待安排/待启动”的数据。", "BatchExamArrangeFormPlugin_11", "tdc-tjga-formplugin", new Object[0]);
            completeBill.forEach(dy ->
                    errorInfo.add(dy.getString("employee.name") + " " + dy.getString("employee.empnumber") + "：" + tipStr));
        }
        // 已终止
        List<DynamicObject> terminatedBill = groupByExamStatus.get(ExamArrangeStatusEnum.TERMINATED.getStatus());
        if(HRCollUtil.isNotEmpty(terminatedBill)){
            String tipStr = ResManager.loadKDString("评审流程状态为已终止，仅可启动“待安排/待启动”的数据。", "BatchExamArrangeFormPlugin_12", "tdc-tjga-formplugin", new Object[0]);
            terminatedBill.forEach(dy ->
                    errorInfo.add(dy.getString("employee.name") + " " + dy.getString("employee.empnumber") + "：" + tipStr));
        }
        return errorInfo;
    }

    /**
     * 构造保存时的错误信息
     * @param groupByExamStatus
     * @return
     */
    private List<String> buildSaveTip(Map<String, List<DynamicObject>> groupByExamStatus){
        // Same as buildStartTip but with the save wording. It is used only on saveModifyInfo's
        // partial path.
        List<String> errorInfo = Lists.newArrayList();
        // 已安排
        List<DynamicObject> arrangedBill = groupByExamStatus.get(ExamArrangeStatusEnum.ARRANGED.getStatus());
        if(HRCollUtil.isNotEmpty(arrangedBill)){
            String tipStr = ResManager.loadKDString("评审流程状态为进行中，仅可保存“待安排/待启动”的数据。", "BatchExamArrangeFormPlugin_13", "tdc-tjga-formplugin", new Object[0]);
            arrangedBill.forEach(dy ->
                    errorInfo.add(dy.getString("employee.name") + " " + dy.getString("employee.empnumber") + "：" + tipStr));
        }
        // 已完成
        List<DynamicObject> completeBill = groupByExamStatus.get(ExamArrangeStatusEnum.COMPLETED.getStatus());
        if(HRCollUtil.isNotEmpty(completeBill)){
            String tipStr = ResManager.loadKDString("评审流程状态为已完成，仅可保存“待安排/待启动”的数据。", "BatchExamArrangeFormPlugin_14", "tdc-tjga-formplugin", new Object[0]);
            completeBill.forEach(dy ->
                    errorInfo.add(dy.getString("employee.name") + " " + dy.getString("employee.empnumber") + "：" + tipStr));
        }
        // 已终止
        List<DynamicObject> terminatedBill = groupByExamStatus.get(ExamArrangeStatusEnum.TERMINATED.getStatus());
        if(HRCollUtil.isNotEmpty(terminatedBill)){
            String tipStr = ResManager.loadKDString("评审流程状态为已终止，仅可保存“待安排/待启动”的数据。", "BatchExamArrangeFormPlugin_15", "tdc-tjga-formplugin", new Object[0]);
            terminatedBill.forEach(dy ->
                    errorInfo.add(dy.getString("employee.name") + " " + dy.getString("employee.empnumber") + "：" + tipStr));
        }
        return errorInfo;
    }

    /**
     * 快速安排
     * @param returnData
     */
    private void quickArrangeInfo(Map<String, Object> returnData){
        // Changes made between beginInit and endInit do not fire field-change events. The
        // updateView at the end redraws the grid.
        IDataModel model = this.getView().getModel();
        model.beginInit();

        EntryGrid entryGrid = this.getControl("examerentity");
        // The rows are read from the grid's current selection when the modal closes. That should
        // be the set whose values were sent to the modal in afterDoOperation.
        int[] selectRows = entryGrid.getSelectRows();

        Date reviewStartTime = (Date)returnData.get("reviewstarttime");
        Object eachIntervalTime = returnData.get("eachintervaltime");
        Object reviewDuration = returnData.get("reviewduration");
        Object reviewMode = returnData.get("reviewmode");
        Object reviewVenue = returnData.get("reviewvenue");
        Date nextReviewStartTime = reviewStartTime;
        // Absent keys give null, which the checks below treat as "not filled in the modal".
        Long cerGroupId = (Long) returnData.getOrDefault("cergroup", null);
        Long deciderId = (Long)returnData.getOrDefault("decider", null);
        Long bosDeciderId = (Long)returnData.getOrDefault("bos_decider", null);
        Object examiners = returnData.get("examinermul");
        Object bosExaminers = returnData.get("bos_examinermul");
        String allDeciderName = (String)returnData.getOrDefault("all_resoer_entry", "");
        String allExaminerName = (String)returnData.getOrDefault("all_examer_entry", "");
        for (int selectRow : selectRows) {
            // A null value from the modal leaves that field unchanged on every row.
            if(!Objects.isNull(reviewDuration)){
                this.getModel().setValue("reviewduration", reviewDuration, selectRow);
            }
            if(!Objects.isNull(reviewMode)){
                this.getModel().setValue("reviewmode", reviewMode, selectRow);
            }
            if(!Objects.isNull(reviewVenue)){
                this.getModel().setValue("reviewvenue", reviewVenue, selectRow);
            }
            // 字段的赋值逻辑：根据“认证组”、“评审评委”、“决议评委”是否为空判断
            if(!Objects.isNull(cerGroupId) && cerGroupId != 0L){
                if(HRStringUtils.isEmpty(allDeciderName) && HRStringUtils.isEmpty(allExaminerName)){
                    // 字段全部清空
                    this.clearFiledValue(this.getModel(), selectRow, "decider", "bos_decider", "examinermul", "bos_examinermul", "all_resoer_entry", "all_examer_entry");
                }else{
                    DynamicObject cerGroupDy = (DynamicObject)this.getModel().getValue("cergroup", selectRow);
                    // 当前员工认证组与快速安排中的认证组一致，只对填写了的评委赋值
                    if(!Objects.isNull(cerGroupDy) && cerGroupDy.getLong("id") == cerGroupId){
                        if(HRStringUtils.isNotEmpty(allDeciderName)){
                            this.getModel().setValue("decider", deciderId, selectRow);
                            this.getModel().setValue("all_resoer_entry", allDeciderName, selectRow);
                        }
                        if(HRStringUtils.isNotEmpty(allExaminerName)){
                            this.getModel().setValue("examinermul", examiners, selectRow);
                            this.getModel().setValue("all_examer_entry", allExaminerName, selectRow);
                        }
                    }else{
                        this.getModel().setValue("decider", deciderId, selectRow);
                        this.getModel().setValue("bos_decider", bosDeciderId, selectRow);
                        this.getModel().setValue("examinermul", examiners, selectRow);
                        this.getModel().setValue("bos_examinermul", bosExaminers, selectRow);
                        this.getModel().setValue("all_resoer_entry", allDeciderName, selectRow);
                        this.getModel().setValue("all_examer_entry", allExaminerName, selectRow);
                    }
                }
                this.getModel().setValue("cergroup", cerGroupId, selectRow);
            }else{
                // Without a group in the modal, rows change only if some name was given. The given
                // names go into the system-user fields, and a missing name is blanked on rows that
                // had a group. The group, decider and member examiners are then cleared, so the
                // row switches to system users.
                if(HRStringUtils.isNotEmpty(allDeciderName) || HRStringUtils.isNotEmpty(allExaminerName)) {
                    DynamicObject cerGroupDy = (DynamicObject)this.getModel().getValue("cergroup", selectRow);
                    if(HRStringUtils.isNotEmpty(allDeciderName)){
                        this.getModel().setValue("bos_decider", bosDeciderId, selectRow);
                        this.getModel().setValue("all_resoer_entry", allDeciderName, selectRow);
                    }else{
                        // 本员工设置了认证组
                        if(!Objects.isNull(cerGroupDy)) {
                            this.getModel().setValue("all_resoer_entry", allDeciderName, selectRow);
                        }
                    }

                    if(HRStringUtils.isNotEmpty(allExaminerName)){
                        this.getModel().setValue("bos_examinermul", bosExaminers, selectRow);
                        this.getModel().setValue("all_examer_entry", allExaminerName, selectRow);
                    }else{
                        // 本员工设置了认证组
                        if(!Objects.isNull(cerGroupDy)){
                            this.getModel().setValue("all_examer_entry", allExaminerName, selectRow);
                        }
                    }
                    this.getModel().setValue("cergroup", null, selectRow);
                    this.getModel().setValue("decider", null, selectRow);
                    this.getModel().setValue("examinermul", null, selectRow);
                }
            }
            // Rows are given staggered start times when a duration is given. For example, start
            // 09:00, duration 30 and interval 10 give 09:00, 09:40 and 10:20. Without an interval
            // they give 09:00, 09:30 and 10:00. Without a duration every row gets 09:00. Duration
            // and interval must arrive as Integer minutes for the casts.
            if(!Objects.isNull(reviewStartTime)){
                if(Objects.isNull(reviewDuration)){
                    this.getModel().setValue("reviewstarttime", reviewStartTime, selectRow);
                }else{
                    this.getModel().setValue("reviewstarttime", nextReviewStartTime, selectRow);
                    // 计算下轮评审开始时间
                    if(Objects.isNull(eachIntervalTime)){
                        nextReviewStartTime = HRDateTimeUtils.addMinute(nextReviewStartTime, (Integer)reviewDuration);
                    }else{
                        nextReviewStartTime = HRDateTimeUtils.addMinute(nextReviewStartTime, (Integer)reviewDuration);
                        nextReviewStartTime = HRDateTimeUtils.addMinute(nextReviewStartTime, (Integer) eachIntervalTime);
                    }
                }
            }
        }
        model.endInit();
        this.getView().updateView("examerentity");
    }

    /**
     * 批量启动
     */
    private void startArrangeInfo(){
        FormCommonService formCommonService = new FormCommonService();
        ExamArrangeApplicationService examArrangeApplicationService = new ExamArrangeApplicationService();
        // Nothing is started when the entry is empty.
        DynamicObjectCollection empCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
        if(HRCollUtil.isNotEmpty(empCollection)){
            int allDataSize = empCollection.size();
            Map<Long, DynamicObject> arrangeInfoMapping = empCollection.stream()
                    .collect(Collectors.toMap(item -> item.getLong("arrangeinfo_entry.id"), item -> item, (v1, v2) -> v1));
            DynamicObject[] arrangeBillDys = ExamArrangeRepository.load(arrangeInfoMapping.keySet().toArray());
            Map<String, List<DynamicObject>> groupByExamStatus = Arrays.stream(arrangeBillDys)
                    .collect(Collectors.groupingBy(item -> item.getString("examinestatus")));
            List<DynamicObject> notArrangeBill = groupByExamStatus.getOrDefault(ExamArrangeStatusEnum.NOT_ARRANGED.getStatus(), Lists.newArrayList());
            List<DynamicObject> notStartBill = groupByExamStatus.getOrDefault(ExamArrangeStatusEnum.NOT_START.getStatus(), Lists.newArrayList());
            // Only "not arranged" and "not started" bills can be started. The rest are reported by
            // buildStartTip.
            int successSize = notArrangeBill.size() + notStartBill.size();
            List<DynamicObject> beSendMessageList = Lists.newArrayListWithCapacity(successSize);
            TXHandle txHandle = TX.required();
            try {
                // When all bills can start, every bill becomes "arranged", every application moves
                // to the REVIEW node, and assessment records are created for all rows. The bills
                // are also queued for messages before the commit, and the form closes after the
                // parent is refreshed.
                if (successSize > 0 && allDataSize == successSize) {
                    // 将评审安排单中评审状态改为“进行中”
                    this.startExamArrange(arrangeBillDys, arrangeInfoMapping);
                    // 更新申请单评审阶段
                    this.updateApplyArranged(empCollection.toArray(new DynamicObject[0]), AssessNodeEnum.REVIEW);
                    // 生成评审记录
                    this.genExamAndDecider(empCollection.toArray(new DynamicObject[0]), arrangeBillDys);
                    // 启动成功的需发送通知
                    Collections.addAll(beSendMessageList, arrangeBillDys);
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("启动成功。", "BatchExamArrangeFormPlugin_6", "tdc-tjga-formplugin", new Object[0]));
                    txHandle.commit();
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().close();
                }else{
                    // On a partial result, only the startable bills are started. Their rows'
                    // applications are updated with REVIEW and get assessment records. The
                    // full bill array is passed only as the lookup table for copying bill fields.
                    if(successSize > 0){
                        notArrangeBill.addAll(notStartBill);
                        this.startExamArrange(notArrangeBill.toArray(new DynamicObject[0]), arrangeInfoMapping);
                        // 更新申请单评审阶段
                        List<DynamicObject> entryColl = Lists.newArrayListWithCapacity(successSize);
                        notArrangeBill.forEach(item -> {
                            DynamicObject dy = arrangeInfoMapping.get(item.getLong("id"));
                            if(!Objects.isNull(dy)){
                                entryColl.add(dy);
                            }
                        });
                        this.updateApplyArranged(entryColl.toArray(new DynamicObject[0]), AssessNodeEnum.REVIEW);
                        // 生成评审记录
                        this.genExamAndDecider(entryColl.toArray(new DynamicObject[0]), arrangeBillDys);
                        beSendMessageList.addAll(notArrangeBill);
                    }
                    List<String> errorInfo = this.buildStartTip(groupByExamStatus);
                    FormShowParameter fsp = formCommonService.buildBosDefaultOperationResult(
                            ResManager.loadKDString("共{0}条数据，启动成功{1}条，失败{2}条。", "BatchExamArrangeFormPlugin_7", "tdc-tjga-formplugin", allDataSize, successSize, (allDataSize - successSize)), errorInfo);
                    fsp.setCloseCallBack(new CloseCallBack(this, "confirm_close"));
                    this.getView().showForm(fsp);
                    // The commit happens on the partial path too, after the result form is queued.
                    // When nothing was startable, there is nothing to commit.
                    txHandle.commit();
                }
            }catch (Exception exception){
                LOG.error(exception);
                txHandle.markRollback();
                throw new KDBizException(exception.getMessage());
            } finally {
                txHandle.close();
            }
            // Messages go out only after the transaction is closed and only if something started.
            // A failure here is not part of the work the catch block rolls back.
            if(HRCollUtil.isNotEmpty(beSendMessageList)){
                examArrangeApplicationService.startSendMessage(beSendMessageList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 统计评委数是否超过上限
     * @param examNum
     * @return
     */
    private boolean isExceedExamMaxNum(int examNum){
        // The limit includes 20: 20 examiners pass and 21 are rejected with a tip.
        if(examNum > 20){
            this.getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}名评委。", "BatchExamArrangeFormPlugin_3", "tdc-tjga-formplugin", 20));
            return true;
        }
        return false;
    }

    public static void filterExam(Long cerGroupId, ListShowParameter lsp) {
        // Adds to the picker's own list filters. "boid" ties members to the given group, and the
        // second condition admits employees or members linked to a system user.
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        // 认证组为当前员工认证组
        QFilter cerGroupQFilter = new QFilter("boid", "=", cerGroupId);
        // 内部员工或者有系统用户的外部成员
        QFilter isEmployeeQFilter = new QFilter("isemp", "in", "1");
        QFilter linkedOuterMemberFilter = new QFilter("ctteeper.bosuser", "!=", 0L);
        qFilters.addAll(Arrays.asList(cerGroupQFilter, isEmployeeQFilter.or(linkedOuterMemberFilter)));
    }

    /**
     * 根据评审评委生成考评记录
     * @param dys 安排信息分录数组
     * @param arrangeBillDys 安排单
     */
    private void genExamAndDecider(DynamicObject[] dys, DynamicObject[] arrangeBillDys){
        // Indexes the loaded bills by id so each row's record can copy fields from its own bill.
        // If an id repeats, the first bill is kept.
        Map<Long, DynamicObject> idDyMapping = Arrays.stream(arrangeBillDys)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
        List<DynamicObject> examineAssess = formatExamineAssess(dys, idDyMapping);
        // Only the examiner records built by formatExamineAssess are saved here. Deciders get no
        // record in this step.
        ExamArrangeRepository.save(examineAssess.toArray(new DynamicObject[0]));
    }

    /**
     * 生成考评记录
     * @return
     */
    private List<DynamicObject> formatExamineAssess(DynamicObject[] dys, Map<Long, DynamicObject> idDyMapping){
        // Creates one assessment record for each examiner of each row. Every record copies bill
        // fields through the field map and starts in the "waiting" exam status with bill and audit
        // status "A".
        CommOrgApplicationService commOrgApplicationService = new CommOrgApplicationService();

        List<DynamicObject> examAssessBills = Lists.newArrayListWithCapacity(dys.length);
        for(DynamicObject dataEntity : dys){
            DynamicObject cerGroupDy = dataEntity.getDynamicObject("cergroup");
            if(Objects.isNull(cerGroupDy)){
                // Rows without a group take examiners from the system-user field, and each
                // record's "secuser" is that user id.
                List<Long> examinerUserIds = dataEntity.getDynamicObjectCollection("bos_examinermul").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
                List<DynamicObject> dys1 = examinerUserIds.stream().map(row -> {
                    DynamicObject examAssess = ExamineAssessRepository.generateEmptyDynamicObject();
                    DynamicObjectCollection fieldMapCollection = FieldMapMangerApplicationService.getInstance().getFieldCollectionByFieldMap("tjga_examschedule", "tjga_examineassess", 1736348729138714624L);
                    FieldMapMangerApplicationService.getInstance().copyByFieldMap(idDyMapping.get(dataEntity.getLong("arrangeinfo_entry.id")), examAssess, fieldMapCollection);
                    examAssess.set("examinestatus", ExamStatusEnum.WAIT_EXAM.getValue());
                    examAssess.set("billstatus", "A");
                    examAssess.set("secuser", row);
                    examAssess.set("auditstatus", "A");
                    return examAssess;
                }).collect(Collectors.toList());
                examAssessBills.addAll(dys1);
            }else{
                long cerGroupId = cerGroupDy.getLong("id");
                DynamicObjectCollection cerGroupMembers = commOrgApplicationService.getCertificationGroupMember(cerGroupId);
                // Members of the row's current group are indexed by their entry id, which is what
                // "examinermul" stores. If an id repeats, the first member is kept.
                Map<Long, DynamicObject> cerMap = cerGroupMembers.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (k1, k2) -> k1));
                List<Long> examinerCertIds = dataEntity.getDynamicObjectCollection("examinermul").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
                List<DynamicObject> dys2 = examinerCertIds.stream().map(row -> {
                    DynamicObject examAssess = ExamineAssessRepository.generateEmptyDynamicObject();
                    DynamicObjectCollection fieldMapCollection = FieldMapMangerApplicationService.getInstance().getFieldCollectionByFieldMap("tjga_examschedule", "tjga_examineassess", 1736348729138714624L);
                    FieldMapMangerApplicationService.getInstance().copyByFieldMap(idDyMapping.get(dataEntity.getLong("arrangeinfo_entry.id")), examAssess, fieldMapCollection);
                    examAssess.set("examinestatus", ExamStatusEnum.WAIT_EXAM.getValue());
                    examAssess.set("billstatus", "A");
                    examAssess.set("auditstatus", "A");
                    // An examiner no longer in the group still gets a record, but without
                    // employee, user or member values.
                    DynamicObject cerDyn = cerMap.get(row);
                    if (cerDyn != null) {
                        // The examiner's employee comes from the committee member when it has one,
                        // and otherwise from the entry's own employee field.
                        examAssess.set("empresoer", cerDyn.get("ctteeper.employee") == null ? cerDyn.get("employee") : cerDyn.get("ctteeper.employee"));// 评委员工id
                        examAssess.set("secuser", cerDyn.get("ctteeper.bosuser"));   // 评委用户id
                        examAssess.set("cttresoer", cerDyn.get("ctteeper"));   // 评委id
                        // 部分内部员工无用户
                        if(cerDyn.get("ctteeper.bosuser") == null){
                            long empId = examAssess.getLong("empresoer.id");
                            Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(empId));
                            if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                                examAssess.set("secuser", userIdByEmpIdMap.get(empId));
                            }
                        }
                    }
                    return examAssess;
                }).collect(Collectors.toList());
                examAssessBills.addAll(dys2);
            }
        }
        return examAssessBills;
    }
    /**
     * 更新评审申请单的评委安排信息及评审阶段
     * @param dys
     */
    private void updateApplyArranged(DynamicObject[] dys, AssessNodeEnum assessNodeEnum){
        // For each row, builds the decider map and the examiner list in the shape that
        // JobAssessApplicationService.examArranged expects, then updates that row's application to
        // the given node.
        CommOrgApplicationService commOrgApplicationService = new CommOrgApplicationService();
        JobAssessApplicationService jobAssessApplicationService = new JobAssessApplicationService();

        for(DynamicObject dataEntity : dys){
            DynamicObject cerGroupDy = dataEntity.getDynamicObject("cergroup");
            long applyBillId = dataEntity.getLong("arrangeinfo_entry.assessapply.id");
            Map<String, Long> deciderPersonMap = new HashMap<>(16);
            // 评审评委对象
            List<Map<String, Long>> examinerPersons;
            // Without a group, each examiner is given only as "examsysuser". The decider is the
            // system user in "bos_decider", or 0 when it is empty.
            if(Objects.isNull(cerGroupDy)){
                List<Long> examinerUserIds = dataEntity.getDynamicObjectCollection("bos_examinermul").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
                examinerPersons = examinerUserIds.stream().map(row -> {
                    Map<String, Long> map = new HashMap<>(16);
                    map.put("examsysuser", row);
                    return map;
                }).collect(Collectors.toList());

                deciderPersonMap.put("resoluteuser", dataEntity.getLong("bos_decider.id"));
            }else{
                List<Long> examinerCertIds = dataEntity.getDynamicObjectCollection("examinermul").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
                long cerGroupId = cerGroupDy.getLong("id");
                DynamicObjectCollection cerGroupMembers = commOrgApplicationService.getCertificationGroupMember(cerGroupId);
                Map<Long, DynamicObject> cerMap = cerGroupMembers.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (k1, k2) -> k1));
                // Examiner ids that are not members of the row's current group are dropped before
                // the application is updated.
                examinerPersons = examinerCertIds.stream().filter(row -> cerMap.get(row) != null).map(row -> {
                    Map<String,Long> map = new HashMap<>(16);
                    DynamicObject entryDy1 = cerMap.get(row);
                    // Members with "source" "0" are identified by their committee member id, and
                    // their system user, if they have none, is looked up from their employee.
                    // Other members are identified by their own employee, with the user looked up
                    // the same way.
                    if("0".equals(entryDy1.getString("source"))){
                        map.put("exammem", entryDy1.getLong("ctteeper.id"));
                        // 部分内部员工无用户
                        long bosUserId1 = entryDy1.getLong("ctteeper.bosuser.id");
                        if(bosUserId1 == 0){
                            long empId = entryDy1.getLong("ctteeper.employee.id");
                            if (empId != 0L){
                                Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(empId));
                                if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                                    bosUserId1 = userIdByEmpIdMap.get(empId);
                                }
                                map.put("employeeid", empId);
                            }
                        }
                        map.put("examsysuser", bosUserId1);
                    }else{
                        long empId = entryDy1.getLong("employee.id");
                        if(empId != 0L){
                            map.put("employeeid", empId);
                            Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(empId));
                            if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                                map.put("examsysuser", userIdByEmpIdMap.get(empId));
                            }
                        }
                    }
                    return map;
                }).collect(Collectors.toList());

                // The decider is looked up among the same group members. If it is missing or no
                // longer in the group, the decider map stays empty for this row.
                long deciderCertId = dataEntity.getLong("decider.id");
                DynamicObject entryDy = cerMap.get(deciderCertId);
                if(!Objects.isNull(entryDy)) {
                    if ("0".equals(entryDy.getString("source"))) {
                        long perId = entryDy.getLong("ctteeper.employee.id");
                        long bosUserId = entryDy.getLong("ctteeper.bosuser.id");
                        if(bosUserId == 0 && perId != 0L){
                            Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(perId));
                            if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                                bosUserId = userIdByEmpIdMap.get(perId);
                            }
                        }
                        deciderPersonMap.put("resolutemem", entryDy.getLong("ctteeper.id"));
                        deciderPersonMap.put("resoluteuser", bosUserId);
                        deciderPersonMap.put("resoluteperson", perId);
                    }else{
                        long perId = entryDy.getLong("employee.id");
                        Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(perId));
                        if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                            deciderPersonMap.put("resoluteuser", userIdByEmpIdMap.get(perId));
                        }
                        deciderPersonMap.put("resoluteperson", perId);
                    }
                }
            }
            // One call per row, each for a single application id, with that row's node.
            jobAssessApplicationService.examArranged(Lists.newArrayList(applyBillId), deciderPersonMap, examinerPersons, assessNodeEnum);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormCommonService formCommonService = new FormCommonService();
        // Marks the entry and the bill pick fields as not changed, so closing does not treat the
        // page's edits as unsaved data.
        formCommonService.setPropertyNotDataChanged(this.getModel(),
                new String[]{"examerentity", "mulbasearrange", "promoentry", "arrangeinfo_entry", "muladdarrangeemp"});
    }

    public void clearFiledValue(IDataModel model, int entryRow, String... fields){
        // Sets each named field of the given entry row to null, one setValue per field, in the
        // order given.
        Arrays.stream(fields).forEach(field -> model.setValue(field, null, entryRow));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // String.valueOf turns a missing parameter into "null", which does not equal the LEVEL
        // code, so "joblevel" is hidden in that case.
        String basedOn = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        String hiddenField = isBasedOnGrade ? "joblevel" : "jobgrade";
        // Exactly one of "joblevel" and "jobgrade" is hidden: "jobgrade" when the parameter equals
        // the LEVEL code, otherwise "joblevel".
        this.getView().setVisible(Boolean.FALSE, new String[]{hiddenField});
    }
}
