/*
 * Drives the edit form of a review arrangement and fills its reviewer grids from the linked
 * assessment application. On opening it titles the form with the applicant's name. On loading it
 * shows either an editable arrangement tab or a read-only review-record tab, depending on the
 * arrangement status. Users add panel examiners and deciders through F7 pickers; the choices
 * return through closedCallBack and are written into the entry grids by setDataForEntry. Replacing
 * a reviewer runs cacheCurrExaminer, then a picker, then certMemSelected, a confirm dialog, and
 * confirmChangeExam or confirmChangeDecider. The page cache carries the state between these steps,
 * and whether a certification group is set decides between committee-member pickers and plain
 * system-user pickers.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tdcs.bussiness.domain.certgroup.service.CertGroupDomainService;
import kd.tdc.tdcs.bussiness.infrastructure.client.activity.service.IActiveService;
import kd.tdc.tdcs.bussiness.infrastructure.client.user.BosQueryHelper;
import kd.tdc.tjga.business.application.formservice.ExamArrangeFormService;
import kd.tdc.tjga.business.application.formservice.TjgaFormService;
import kd.tdc.tjga.business.application.service.BizTaskService;
import kd.tdc.tjga.business.application.service.ExamAssessApplicationService;
import kd.tdc.tjga.business.application.service.JobAssessApplicationService;
import kd.tdc.tjga.business.application.service.RankStdService;
import kd.tdc.tjga.business.domain.baseconfig.MsgMaintainRepository;
import kd.tdc.tjga.business.domain.deciderassess.DeciderAssessRepository;
import kd.tdc.tjga.business.domain.deciderassess.service.IDeciderAssessDomainService;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.examassess.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.common.constants.ExamArrangeConstants;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;
import kd.tdc.tjga.formplugin.formservice.arrange.ArrangeService;

/**
 * 评审安排编辑界面插件
 */
public final class ExamArrangeEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, ExamArrangeConstants {
    /**
     * Used only by addExaminer, to log the employee ids sent to the user lookup and each employee
     * id it maps.
     */
    private final static Log LOG = LogFactory.getLog(ExamArrangeEditPlugin.class);

    /**
     * Sets the form caption to the arrangement title plus the applicant's user name before the
     * form opens, so the title names whose application is being arranged; nothing changes for a
     * new bill or when any lookup comes back empty.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The cast assumes the form is always opened as a bill; the null check only guards an
        // absent parameter, not a different parameter type.
        BillShowParameter showParameter = ((BillShowParameter) args.getFormShowParameter());
        if (null != showParameter) {
            Object pkIdObj = showParameter.getPkId();
            Long pkId;
            // The primary key may arrive as a String or a Long depending on how the form was
            // opened; any other type, including null, is treated as 0 so that no lookup is done. A
            // non-numeric string makes Long.valueOf throw.
            if (pkIdObj instanceof String) {
                pkId = Long.valueOf(String.valueOf(pkIdObj));
            } else if (pkIdObj instanceof Long) {
                pkId = (Long) pkIdObj;
            } else {
                pkId = 0L;
            }
            // A pkId of 0 means an unsaved bill with no linked application yet, so the caption is
            // left at its default.
            if (0 != pkId) {
                DynamicObject examineScheduleDy = ExamArrangeRepository.queryExamArrangeById("id,assessapply", pkId);
                if (HRObjectUtils.isEmpty(examineScheduleDy)) {
                    return;
                }
                // Goes from the arrangement to its assessment application to reach the
                // application's user; either query returning empty ends the method with the
                // default caption.
                DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("secuser", examineScheduleDy.get("assessapply.id"));
                if (HRObjectUtils.isEmpty(applyBillDy)) {
                    return;
                }
                String applySecUserName = applyBillDy.getString("secuser.name");
                // An application whose user has no name keeps the default caption rather than
                // showing a trailing dash.
                if (HRStringUtils.isNotEmpty(applySecUserName)) {
                    // 标题格式：评审安排-申请人姓名
                    String caption = ResManager.loadKDString("评审安排-{0}", "ExamArrangeEditPlugin_0", "tdc-tjga-formplugin", new Object[]{applySecUserName});
                    showParameter.setCaption(caption);
                }
            }
        }
    }

    /**
     * Registers this plugin as the before-F7 listener for every picker it filters or wires a close
     * callback on, and as click listener for the "add examiner" and "add decider" widgets. Without
     * the F7 registration, beforeF7Select would not run for that field and its selection would
     * never reach closedCallBack.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // certmember and bos_user_f7 are the pickers used when replacing a single reviewer on an
        // existing row; the others serve the arrangement grids.
        BasedataEdit certMemberEdit = this.getControl("certmember");
        certMemberEdit.addBeforeF7SelectListener(this);
        BasedataEdit bosUserF7 = this.getControl("bos_user_f7");
        bosUserF7.addBeforeF7SelectListener(this);

        BasedataEdit examinerMul = this.getControl("examinermul");
        examinerMul.addBeforeF7SelectListener(this);

        BasedataEdit decider = this.getControl("decider");
        decider.addBeforeF7SelectListener(this);

        BasedataEdit bosExaminerMul = this.getControl("bos_examinermul");
        bosExaminerMul.addBeforeF7SelectListener(this);

        BasedataEdit bosDecider = this.getControl("bos_decider");
        bosDecider.addBeforeF7SelectListener(this);

        BasedataEdit cerGroup = this.getControl("cergroup");
        cerGroup.addBeforeF7SelectListener(this);

        BasedataEdit reviewMode = this.getControl("reviewmode");
        reviewMode.addBeforeF7SelectListener(this);

        //评委评审
        Container addexamer = this.getView().getControl("add_examiner_flex");
        //决策评委
        Container addresoer = this.getView().getControl("add_decider_flex");

        Vector examerVector = this.getView().getControl("examiner_vector");
        Vector resoerVector = this.getView().getControl("decider_vector");

        //添加评委
        Label addExamerLabel = this.getView().getControl("add_examiner_label");
        //添加决策评委
        Label addResoerLabel = this.getView().getControl("add_decider_label");

        // Each "add" area has three clickable parts (flex container, vector icon, label); all six
        // are registered so click() opens the same picker whichever part is hit.
        addexamer.addClickListener(this);
        addresoer.addClickListener(this);

        examerVector.addClickListener(this);
        resoerVector.addClickListener(this);

        addExamerLabel.addClickListener(this);
        addResoerLabel.addClickListener(this);

    }

    /**
     * Hooks row-level visibility rules onto both read-only grids before the base initialization
     * runs. The same helper is used for the review-evaluation grid and the decider grid, each with
     * its own status column, operation column and operation keys.
     */
    @Override
    public void initialize() {
        //评审安排评审明细单据配置
        initEntryOption("reviewevaluateentry", "examstatus", "operate", "viewdetails", "do_changeexaminer");
        //评审安排决策评委配置
        initEntryOption("deciderentry", "deciderstatus", "operatedecider", "do_viewdecider", "do_changedecider");
        super.initialize();
    }

    /**
     * Both afterLoadData and afterBindData call showLoadData, so the tab, status and button layout
     * is rebuilt after every load and every rebind.
     */
    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        showLoadData();
    }

    /**
     * Lays out the form from the arrangement status. Not-arranged and not-started bills get the
     * editable arrangement tab with reviewer grids rebuilt from the application. Every other
     * status gets a read-only view with the review record tab and the arrangement review info. The
     * modify-arrangement buttons appear only for the arranged status.
     */
    private void showLoadData() {
        //隐藏右侧面板
        this.getView().setVisible(Boolean.FALSE, "rightflexap");

        String arrangeStatus = (String) this.getModel().getValue("examinestatus");
        //安排状态为“已安排”，“已完成”时，需以此显示“评审安排和评审评估”选项卡
        boolean arrangedAndCompleted = ExamArrangeStatusEnum.ARRANGED.getStatus().equals(arrangeStatus)
                || ExamArrangeStatusEnum.COMPLETED.getStatus().equals(arrangeStatus);
        // The review-record tab is shown only for arranged or completed bills; any other status
        // hides it.
        this.getView().setVisible(arrangedAndCompleted, "assrecord");

        //安排状态为“未安排”，“未启动”时，需以此显示评审安排选项卡
        boolean beArrangeOrStart = ExamArrangeStatusEnum.NOT_ARRANGED.getStatus().equals(arrangeStatus) ||
                ExamArrangeStatusEnum.NOT_START.getStatus().equals(arrangeStatus);
        this.getView().setVisible(beArrangeOrStart, "arrangeinfotabpage");

        Tab tab = this.getControl("tabap");

        // Any status outside not-arranged and not-started, including an empty one, falls into the
        // read-only branch and hides both save buttons.
        if (!beArrangeOrStart) {
            //1.不可修改状态
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "savepage", "saveandstart");
            Long assessApplyId = this.getModel().getDataEntity().getLong("assessapply.id");
            // Loads the review info of the linked application into the flex panel named
            // arrangereviewflex; an application id of 0 is passed through unchanged.
            new ExamArrangeFormService().showArrangeReviewInfo(this, assessApplyId, "arrangereviewflex");
            tab.activeTab("assrecord");
        } else {
            //2.可修改状态
            tab.activeTab("arrangeinfotabpage");
            this.getView().setStatus(OperationStatus.EDIT);
            // Fills the examiner and decider pickers and entry grids from the application; this
            // must run after the status is set to EDIT so the grids are writable.
            setExaminerInfo();
        }

        //根据申请单据显示单据头卡片信息
        TjgaFormService.showHeadBillCard(this.getView(), "assessapply.billno", "org.name");

        if (ExamArrangeStatusEnum.ARRANGED.getStatus().equals(arrangeStatus)) {
            // Fetches every examine-assessment row created for this arrangement, matched on its
            // id, to see whether any reviewer has started.
            DynamicObject[] examineAssess = ExamineAssessRepository.queryExamineAssess("id,examinestatus", new QFilter[]{new QFilter("examschedule", "=", this.getModel().getValue("id"))});
            // Modification is allowed only while every assessment row still has examinestatus
            // "10". With no rows, allMatch yields true, so the modify button shows. For example,
            // statuses "10","10","20" give false: the modify button is hidden and the submit
            // button is shown instead.
            boolean canModify = Arrays.stream(examineAssess).allMatch(dyn -> ExamStatusEnum.WAIT_EXAM.getValue().equals(dyn.getString("examinestatus")));
            //评审安排状态为“已安排”，且评委的评审评议状态均未变化时可修改安排
            this.getView().setVisible(canModify, "bar_modify_arrange");
            this.getView().setVisible(!canModify, "bar_mdfarrsubmit");
        } else {
            // Outside the arranged status neither modify button applies, so both are hidden
            // together.
            this.getView().setVisible(false, "bar_modify_arrange", "bar_mdfarrsubmit");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showLoadData();
        initApplyAttachment();
    }

    /**
     * 初始化申请人的附件,附加到附件卡片上
     */
    private void initApplyAttachment() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The containsProperty check keeps the lookup from failing on a data entity that lacks the
        // assessapply field; an id of 0 means no application is linked, so no copy is attempted.
        if (dataEntity.containsProperty("assessapply")) {
            long assessApplyId = dataEntity.getLong("assessapply.id");
            if (assessApplyId != 0) {
                new AttachmentUtils().panelDataToOtherPanel(this, "tjga_empapply", assessApplyId, "attachmentpanel", "attachmentpanelap");
            }
        }
    }

    /**
     * Routes clicks on the "add examiner" and "add decider" widgets to the matching picker. With a
     * certification group chosen (non-zero id) the committee-member picker opens; otherwise the
     * system-user picker opens. Clicks are ignored when the control is locked for the current
     * status, unless modify-arrangement mode is on.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        String clickKey = sControl.getKey();
        // isLock is true when the control's lock setting mentions the current operation status
        // text, compared ignoring case; a missing status leaves opStatus empty.
        String lock = sControl.getLock();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String opStatus = "";
        boolean isLock = false;
        if (!HRObjectUtils.isEmpty(operationStatus)) {
            opStatus = operationStatus.toString();
        }
        if (StringUtils.containsIgnoreCase(lock, opStatus)) {
            isLock = true;
        }
        // modifyArrange stores "1" under modify_arrange, which lets these clicks through even
        // though the control is locked in the current status. The successful modify submit in
        // afterDoOperation resets it to "0".
        String modifyArrange = this.getView().getPageCache().get("modify_arrange");
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("cergroup");

        //评委评审添加评委按钮
        if (("add_examiner_flex".equals(clickKey) || "examiner_vector".equals(clickKey) || "add_examiner_label".equals(clickKey))
                && (!isLock || "1".equals(modifyArrange))) {
            // A cergroup reference whose id is 0 is treated the same as no group, so the
            // system-user picker opens.
            if (!Objects.isNull(dynamicObject) && dynamicObject.getLong("id") != 0L) {
                BasedataEdit cttExamer = this.getView().getControl("examinermul");
                // Calling click() on the basedata edit opens its F7 list, which then passes
                // through beforeF7Select before it is shown.
                cttExamer.click();
            } else {
                BasedataEdit bosExamer = this.getView().getControl("bos_examinermul");
                bosExamer.click();
            }
        }

        //决策评委添加评委按钮
        if (("add_decider_flex".equals(clickKey) || "decider_vector".equals(clickKey) || "add_decider_label".equals(clickKey))
                && (!isLock || "1".equals(modifyArrange))) {
            if (!Objects.isNull(dynamicObject) && dynamicObject.getLong("id") != 0L) {
                BasedataEdit cttResoer = this.getView().getControl("decider");
                cttResoer.click();
            } else {
                BasedataEdit bosResoer = this.getView().getControl("bos_decider");
                bosResoer.click();
            }
        }
    }

    /**
     * Adds filters and close callbacks to each picker before it opens. cergroup and reviewmode are
     * matched by property name and get the base-data filter of the current user's organisation.
     * The rest are matched by control key; each gets a CloseCallBack whose action id is the key,
     * which closedCallBack uses to choose the handler.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if ("cergroup".equals(fieldName)) {
            // getBaseDataFilter limits the certification-group list to base data visible to the
            // request's organisation; the same is done for review modes on the next step.
            QFilter cerGroupFilter = BaseDataServiceHelper.getBaseDataFilter("tdcs_certificationgroup", RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(cerGroupFilter);
        }

        if ("reviewmode".equals(fieldName)) {
            QFilter reviewModeFilter = BaseDataServiceHelper.getBaseDataFilter("tjga_reviewmode", RequestContext.get().getOrgId());
            beforeF7SelectEvent.addCustomQFilter(reviewModeFilter);
        }

        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String field = basedataEdit.getKey();

        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("examinermul".equals(field)) {
            // setCustomQFilters replaces any filters already present with the ArrangeService
            // filter for committee members, unlike the addCustomQFilter calls above, which add to
            // them.
            beforeF7SelectEvent.setCustomQFilters(ArrangeService.filterCertMemberNotIncludeCurr(this.getView()));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }
        if ("decider".equals(field)) {
            beforeF7SelectEvent.setCustomQFilters(ArrangeService.filterCertMemberNotIncludeCurr(this.getView()));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }
        // The system-user pickers get no extra filter, only the callback, so their selection
        // reaches addBosExaminer or addBosDecider.
        if ("bos_examinermul".equals(field) || "bos_decider".equals(field)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }

        //设置选择系统人员的过滤条件
        if ("bos_user_f7".equals(field)) {
            // Used when replacing a reviewer without a certification group; users already in the
            // grid being changed are excluded.
            setUserIdsFilter(beforeF7SelectEvent);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }
        //设置选择任职资格人员的过滤条件
        if ("certmember".equals(field)) {
            // Used when replacing a reviewer under a certification group; the list is narrowed to
            // eligible group member rows.
            buildIdQFilter(beforeF7SelectEvent);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, field));
        }
    }

    /**
     * Restricts the replacement picker to member rows of the current certification group that are
     * not already in the grid being changed. It relies on cacheCurrExaminer having stored the grid
     * key under cacheCurrEntry. With no group chosen it returns without setting any filter.
     */
    private void buildIdQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject cerGroup = (DynamicObject) this.getModel().getValue("cergroup");
        if (Objects.isNull(cerGroup)) {
            return;
        }
        List<QFilter> customQFilters = Lists.newArrayList();
        long cerGroupId = cerGroup.getLong("id");
        // boid ties each member row to its group; this filter alone would list every member of the
        // group.
        QFilter cerGroupQFilter = new QFilter("boid", "=", cerGroupId);
        customQFilters.add(cerGroupQFilter);

        // The grid key decides which three columns hold the employee, member and system-user ids
        // of the reviewers already chosen.
        String cacheCurrEntry = this.getPageCache().get("cacheCurrEntry");
        //获取先前选择的人员
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection(cacheCurrEntry);
        //雇员ID
        List<Long> perIds;
        //任职资格人员ID
        List<Long> memIds;
        //系统用户ID
        List<Long> userIds;
        // Only ids above 0 are collected, so empty reference columns do not exclude anyone.
        if ("reviewevaluateentry".equals(cacheCurrEntry)) {
            //评委评审
            perIds = collection.stream()
                    .filter(item -> item.getLong("employeeid.id") > 0L)
                    .map(item -> item.getLong("employeeid.id"))
                    .collect(Collectors.toList());
            memIds = collection.stream()
                    .filter(item -> item.getLong("exammem.id") > 0L)
                    .map(item -> item.getLong("exammem.id"))
                    .collect(Collectors.toList());
            userIds = collection.stream()
                    .filter(item -> item.getLong("examsysuser.id") > 0L)
                    .map(item -> item.getLong("examsysuser.id"))
                    .collect(Collectors.toList());
        } else {
            //决策评委
            perIds = collection.stream()
                    .filter(item -> item.getLong("decideremp.id") > 0L)
                    .map(item -> item.getLong("decideremp.id"))
                    .collect(Collectors.toList());
            memIds = collection.stream()
                    .filter(item -> item.getLong("decidermem.id") > 0L)
                    .map(item -> item.getLong("decidermem.id"))
                    .collect(Collectors.toList());
            userIds = collection.stream()
                    .filter(item -> item.getLong("decidersysuser.id") > 0L)
                    .map(item -> item.getLong("decidersysuser.id"))
                    .collect(Collectors.toList());
        }
        CertGroupDomainService certGroupDomainService = new CertGroupDomainService();
        DynamicObject queryCerGroupDy = certGroupDomainService.queryOne(cerGroupId);
        if (!Objects.isNull(queryCerGroupDy)) {
            DynamicObjectCollection cerTcEntry = queryCerGroupDy.getDynamicObjectCollection("certcentry");
            // Member rows whose userstatus is "0" are dropped before matching; removeIf changes
            // the collection just queried, not anything saved.
            cerTcEntry.removeIf(item -> "0".equals(item.getString("userstatus")));
            //过滤掉已选择的人员，取认证组成员条目ID
            List<Long> examinerIds = cerTcEntry.stream()
                    .filter(entryDy -> {
                        // A member is excluded if its member id, its own employee id, or its
                        // member record's employee id is already chosen, or if its member record's
                        // system user is already chosen.
                        if (HRCollUtil.isNotEmpty(memIds) && memIds.contains(entryDy.getLong("ctteeper.id"))) {
                            return false;
                        }
                        if (HRCollUtil.isNotEmpty(perIds)) {
                            if (perIds.contains(entryDy.getLong("employee.id"))) {
                                return false;
                            }
                            if (perIds.contains(entryDy.getLong("ctteeper.employee.id"))) {
                                return false;
                            }
                        }
                        if (HRCollUtil.isNotEmpty(userIds) && userIds.contains(entryDy.getLong("ctteeper.bosuser.id"))) {
                            return false;
                        }
                        //非员工时需关联系统用户
                        return !"0".equals(entryDy.getString("isemp"))
                                || entryDy.getLong("ctteeper.bosuser.id") != 0;
                    })
                    .map(entryDy -> entryDy.getLong("id"))
                    .collect(Collectors.toList());

            // The picker keys on member row id, so the surviving row ids become an "in" filter
            // added to the group filter.
            customQFilters.add(new QFilter("id", "in", examinerIds));
        }

        // Replaces any filters already on the event with the group filter and, when the group was
        // found, the id filter.
        beforeF7SelectEvent.setCustomQFilters(customQFilters);
    }

    /**
     * Excludes system users already present in the grid being changed, reading their ids from
     * examsysuser or decidersysuser depending on the cached grid key. When nobody is selected yet,
     * no filter is set and every user is listed.
     */
    private void setUserIdsFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        String cacheCurrEntry = this.getPageCache().get("cacheCurrEntry");
        //获取先前选择的用户ID
        DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection(cacheCurrEntry);
        //系统用户ID
        List<Long> userIds;
        if ("reviewevaluateentry".equals(cacheCurrEntry)) {
            //评委评审
            userIds = collection.stream()
                    .filter(item -> item.getLong("examsysuser.id") > 0)
                    .map(item -> item.getLong("examsysuser.id"))
                    .collect(Collectors.toList());
        } else {
            //决策评委
            userIds = collection.stream()
                    .filter(item -> item.getLong("decidersysuser.id") > 0)
                    .map(item -> item.getLong("decidersysuser.id"))
                    .collect(Collectors.toList());
        }
        if (HRCollUtil.isNotEmpty(userIds)) {
            beforeF7SelectEvent.setCustomQFilters(Lists.newArrayList(new QFilter("id", "not in", userIds)));
        }
    }


    /**
     * Asks for confirmation when the certification group changes after reviewers have been
     * entered, because the reviewer fields depend on the group. Only the first entry of the change
     * set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String changeName = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];

        if ("cergroup".equals(changeName)) {
            IPageCache pageCache = this.getPageCache();
            // changeCerGroup is the rollback marker: confirmCallBack sets it to "false" just
            // before restoring the old group on cancel. The property change that the restore
            // itself raises is then recognised here, the marker is reset to "true", and no second
            // dialog is shown.
            String changeCerGroup = pageCache.get("changeCerGroup");
            //做一个标记，判断为取消调整
            boolean isRollBack = !Objects.isNull(changeCerGroup) && changeCerGroup.equals("false");
            if (isRollBack) {
                pageCache.put("changeCerGroup", "true");
            } else {
                //已录入评审评议、决策评委时，确认后清除
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection deciderEntry = dataEntity.getDynamicObjectCollection("decider_entry");
                DynamicObjectCollection examinerEntry = dataEntity.getDynamicObjectCollection("examiner_entry");
                // With both grids empty the new group is accepted silently; there is nothing to
                // clear.
                if (HRCollUtil.isNotEmpty(deciderEntry) || HRCollUtil.isNotEmpty(examinerEntry)) {
                    String msg = ResManager.loadKDString("调整认证组后，将清空已选择的评议评委、决议评委信息，是否确认继续？", "ExamArrangeEditPlugin_12",
                            "tdc-tjga-formplugin");
                    Object oldValue = changeData.getOldValue();
                    // Keeps the previous group id as a string so that a cancel can restore it; "0"
                    // stands for no previous group. For example, changing group 101 to 202 stores
                    // "101".
                    String value = Objects.isNull(oldValue) ? "0" : String.valueOf(((DynamicObject) oldValue).getLong("id"));
                    pageCache.put("cerGroupOldValue", value);
                    // The answer arrives in confirmCallBack under the id changeCerGroup; OK clears
                    // the reviewers and Cancel restores the old group.
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeCerGroup", this));
                }
            }
        }
    }

    /**
     * Post-processes form operations. The modify-submit handling runs first, whatever the outcome.
     * A failed operation otherwise stops here, refreshing the page only for modify_arrange.
     * Successful operations then go through the switch.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        //修改安排提交
        if ("modify_arrange_submit".equals(operateKey)) {
            FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
            // The operation can put error_status_changed into its options; "1" ends modify mode
            // and refreshes even when the result is not a success, so the form reloads with the
            // latest status.
            String error_status_changed = source.getOption().getVariableValue("error_status_changed", "0");
            if ("1".equals(error_status_changed) || (operationResult != null && operationResult.isSuccess())) {
                getView().getPageCache().put("modify_arrange", "0");
                getView().invokeOperation("refresh");
            }
        }

        // A null result is treated as success and falls through to the switch; only an explicit
        // failure returns early.
        if (operationResult != null && !operationResult.isSuccess()) {
            if ("modify_arrange".equals(operateKey)) {
                this.getView().invokeOperation("refresh");
            }
            return;
        }

        switch (operateKey) {
            case "do_changeexaminer":
                // Row operations on the read-only grids: the key names which grid's selected row
                // is being replaced, and cacheCurrExaminer then opens the right picker.
                cacheCurrExaminer("reviewevaluateentry");
                return;
            case "do_changedecider":
                cacheCurrExaminer("deciderentry");
                return;
            case "delereso":
                // After a delete, the matching picker fields are resynchronised with what remains
                // in the grid.
                deleteDecider();
                return;
            case "deleexam":
                deleteExaminer();
                return;
            case "viewstdinfo":
                RankStdService.viewRankStdInfo(getView());
                break;
            case "savepage":
            case "consent":
                //刷新页面
                this.getView().invokeOperation("refresh");
                break;
            case "modify_arrange":
                //修改安排
                modifyArrange();
                break;
            default:
                break;
        }
    }

    /**
     * Switches an arranged bill back to the editable layout: it hides the record tab and save
     * buttons, shows the arrangement tab and the modify-submit button, rebuilds the reviewer
     * grids, and sets the view and bill status to edit. The modify_arrange flag it stores lets
     * click() open pickers on locked controls and is cleared after the submit.
     */
    private void modifyArrange() {
        this.getView().setVisible(false, "assrecord", "savepage", "saveandstart", "bar_modify_arrange");
        this.getView().setVisible(true, "arrangeinfotabpage", "bar_mdfarrsubmit");
        Tab tab = this.getControl("tabap");
        tab.activeTab("arrangeinfotabpage");

        setExaminerInfo();
        this.getView().setStatus(OperationStatus.EDIT);
        ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
        getView().getPageCache().put("modify_arrange", "1");
    }

    /**
     * Handles the answers to the three confirm dialogs this plugin raises. Cancel matters only for
     * the certification-group change, which is rolled back. OK on a reviewer grid key applies the
     * replacement and refreshes the form; OK on changeCerGroup clears all reviewer data.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int value = messageBoxClosedEvent.getResult().getValue();

        // Cancelling a reviewer replacement needs no undo, since nothing was changed before the
        // dialog; only the group change has already been written to the model.
        if (value == MessageBoxResult.Cancel.getValue()) {
            //判断为修改认证组
            if ("changeCerGroup".equals(callBackId)) {
                IPageCache pageCache = this.getPageCache();
                String cerGroupOldValue = pageCache.get("cerGroupOldValue");
                //回显信息
                pageCache.put("changeCerGroup", "false");
                // A stored "0" or a missing value restores an empty group; any other value is set
                // as the group's id string.
                this.getModel().setValue("cergroup", Objects.isNull(cerGroupOldValue) || "0".equals(cerGroupOldValue) ? null : cerGroupOldValue);
            }
            return;
        }

        // certMemSelected uses the grid key as the dialog callback id, so the key tells which
        // confirm method applies.
        switch (callBackId) {
            case "reviewevaluateentry":
                boolean res = confirmChangeExam();
                if (res) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ExamArrangeEditPlugin_11",
                        "tdc-tjga-formplugin"));
                }
                // The refresh runs whether or not the change succeeded, so the grids always show
                // the stored state; the success toast appears only on true.
                this.getView().invokeOperation("refresh");
                break;
            case "deciderentry":
                boolean resDecider = confirmChangeDecider();
                if (resDecider) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ExamArrangeEditPlugin_11",
                        "tdc-tjga-formplugin"));
                }
                this.getView().invokeOperation("refresh");
                break;
            case "changeCerGroup":
                //清除决议评委、评议评委信息及对应分录
                clearFiledValue(this.getModel(), "examinermul", "bos_examinermul", "decider", "bos_decider");
                this.getModel().deleteEntryData("decider_entry");
                this.getModel().deleteEntryData("examiner_entry");
                setAddLapView();
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches a picker's close to its handler by the action id that beforeF7Select set on the
     * callback. Both replacement pickers share certMemSelected, which branches on the action id
     * itself. Unknown action ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Consumer<ClosedCallBackEvent>> actionMap = Maps.newHashMap();
        //任职资格人员F7选中行数据处理
        actionMap.put("certmember", this::certMemSelected);
        //系统用户F7选中行数据处理
        actionMap.put("bos_user_f7", this::certMemSelected);
        //评议评委选中行数据处理
        actionMap.put("examinermul", this::addExaminer);
        //评议评委选中行数据处理（系统用户）
        actionMap.put("bos_examinermul", this::addBosExaminer);
        //决策评委选中行数据处理
        actionMap.put("decider", this::addDecider);
        //决策评委选中行数据处理（系统用户）
        actionMap.put("bos_decider", this::addBosDecider);

        Consumer<ClosedCallBackEvent> consumer = actionMap.get(actionId);
        if (!Objects.isNull(consumer)) {
            consumer.accept(closedCallBackEvent);
        }
    }

    /**
     * 设置文本控件的值
     *
     * @param matchItemEntry 值来源的分录
     * @param updateControlName  文本控件名
     * @param selectControlName  分录中取值的字段
     */
    private void updateEntryMaterials(DynamicObjectCollection matchItemEntry, String updateControlName, String selectControlName) {
        List<Long> list = matchItemEntry.stream().map(item -> item.getLong(selectControlName)).collect(Collectors.toList());
        Long[] ids = HRCollUtil.isEmpty(list) ? null : list.toArray(new Long[0]);
        this.getModel().setValue(updateControlName, ids);
    }

    /**
     * 缓存当前变更的分录行并打开人员选择
     *
     * @param entry 分录名字
     */
    private void cacheCurrExaminer(String entry) {
        this.getPageCache().put("cacheCurrEntry", entry);
        int index = ((EntryGrid) this.getControl(entry)).getSelectRows()[0];
        this.getPageCache().put("cacheCurrIndex", String.valueOf(index));

        Object cerGroup = getModelVal("cergroup");
        if (Objects.isNull(cerGroup)) {
            BasedataEdit bosUserF7 = this.getControl("bos_user_f7");
            bosUserF7.click();
        } else {
            BasedataEdit certMember = this.getControl("certmember");
            certMember.click();
        }
    }

    /**
     * 取出评委信息显示在评委信息展示分录中
     */
    private void setExaminerInfo() {
        long assessApplyId = this.getModel().getDataEntity().getLong("assessapply.id");
        // Selects only the decider references and the review-evaluation rows' user, member and
        // employee columns; those are all the fields read below.
        String selectFields = "resoluteuser,resolutemem,resoluteperson,reviewevaluateentry,reviewevaluateentry.examsysuser,reviewevaluateentry.exammem,reviewevaluateentry.employeeid";
        DynamicObject assessApplyBIll = ApplyBillRepository.queryApplyBillById(selectFields, assessApplyId);
        DynamicObjectCollection reviewEvaluateEntry = assessApplyBIll.getDynamicObjectCollection("reviewevaluateentry");
        Object cerGroup = this.getModelVal("cergroup");

        if (Objects.isNull(cerGroup)) {
            long resoluteUserId = assessApplyBIll.getLong("resoluteuser.id");
            // System-user mode: the decider picker gets the application's resolving user, and the
            // examiner picker gets every row's user id, in row order.
            this.setModelVal("bos_decider", resoluteUserId);
            Object[] ids = reviewEvaluateEntry.stream().map(dy -> dy.getLong("examsysuser.id")).toArray();
            this.setModelVal("bos_examinermul", ids);
            buildDeciderEntry(assessApplyBIll.getDynamicObject("resoluteuser"));
            buildExaminerEntry(reviewEvaluateEntry, "examsysuser");
        } else {
            DynamicObject cerGroupDy = (DynamicObject) cerGroup;
            CertGroupDomainService certGroupDomainService = new CertGroupDomainService();
            DynamicObject queryCerGroupDy = certGroupDomainService.queryOne(cerGroupDy.getLong("id"));
            if (!Objects.isNull(queryCerGroupDy)) {
                DynamicObjectCollection cerTcEntry = queryCerGroupDy.getDynamicObjectCollection("certcentry");
                // Only active member rows can match, so inactive members chosen on the application
                // are not restored; userstatus "0" rows are dropped as in buildIdQFilter.
                cerTcEntry.removeIf(item -> "0".equals(item.getString("userstatus")));
                long resoluteMemId = assessApplyBIll.getLong("resolutemem.id");
                long perId = assessApplyBIll.getLong("resoluteperson.id");
                List<Map<String, Object>> examinerInfoList = Lists.newArrayList();
                List<Map<String, Object>> deciderInfoList = Lists.newArrayList();
                DynamicObject deciderDy = cerTcEntry.stream()
                        .filter(dy -> {
                            // For example, with resolutemem 0 and resoluteperson 55, the first
                            // member row whose employee id is 55 becomes the decider; with
                            // resolutemem 7, only the member row whose member id is 7 can match.
                            if (resoluteMemId != 0) {  //优先按任职资格人员匹配，否则按雇员匹配
                                return dy.getLong("ctteeper.id") == resoluteMemId;
                            } else {
                                return dy.getLong("employee.id") == perId;
                            }
                        })
                        .findFirst()
                        .orElse(null);
                if (!Objects.isNull(deciderDy)) {
                    // The decider picker keys on the member row id, and emp_decider keeps that
                    // row's employee.
                    this.setModelVal("decider", deciderDy.getLong("id"));
                    Long employeeId = deciderDy.getLong("employee.id");
                    this.getModel().setValue("emp_decider", employeeId);
                    Map<String, Object> deciderInfoMap = new HashMap<>(16);
                    deciderInfoMap.put("decider_ctteeper", deciderDy.get("ctteeper.id"));
                    deciderInfoMap.put("decider_cer_id", deciderDy.get("id"));
                    deciderInfoMap.put("decider_name", deciderDy.get("membername"));
                    deciderInfoMap.put("decider_number", deciderDy.get("membernumber"));
                    deciderInfoMap.put("decider_employee", employeeId);
                    deciderInfoMap.put("decider_is_emp", deciderDy.get("isemp"));
                    //默认取任职资格人员的系统用户，有雇员时通过外部接口获取
                    deciderInfoMap.put("decider_user", deciderDy.get("ctteeper.bosuser.id"));

                    if (employeeId != 0L) {
                        Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(employeeId));
                        Long sysId = userIdByEmpIdMap.get(employeeId);
                        deciderInfoMap.put("decider_user", sysId);
                    }
                    deciderInfoList.add(deciderInfoMap);
                }

                List<Long> perIds = Lists.newArrayList();
                List<Long> examMenIds = Lists.newArrayList();
                // Each application row counts once: by member id when it has one, otherwise by
                // employee id; rows with neither are skipped.
                reviewEvaluateEntry.forEach(dy -> {
                    if (dy.getLong("exammem.id") != 0) {
                        examMenIds.add(dy.getLong("exammem.id"));
                    } else if (dy.getLong("employeeid.id") != 0) {
                        perIds.add(dy.getLong("employeeid.id"));
                    }
                });
                List<Long> cerGroupEmpIds = Lists.newArrayListWithExpectedSize(reviewEvaluateEntry.size());
                if (HRCollUtil.isNotEmpty(perIds) || HRCollUtil.isNotEmpty(examMenIds)) {
                    // One lookup maps all collected employees to system users for the
                    // employee-matched rows below.
                    Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(perIds);
                    for (DynamicObject examinerDy : cerTcEntry) {
                        Map<String, Object> examinerInfoMap = new HashMap<>(16);
                        // A member row whose member id is on the application wins over a match by
                        // employee, and then takes its user from the member record instead of from
                        // the lookup.
                        if (examMenIds.contains(examinerDy.getLong("ctteeper.id"))) {
                            long cerGroupEmpId = examinerDy.getLong("id");
                            cerGroupEmpIds.add(cerGroupEmpId);
                            examinerInfoMap.put("examiner_cer_id", cerGroupEmpId);
                            examinerInfoMap.put("examiner_ctteeper", examinerDy.get("ctteeper.id"));
                            examinerInfoMap.put("examiner_employee", examinerDy.get("employee.id"));
                            examinerInfoMap.put("examiner_is_emp", examinerDy.get("isemp"));
                            examinerInfoMap.put("examiner_name", examinerDy.get("membername"));
                            examinerInfoMap.put("examiner_number", examinerDy.get("membernumber"));
                            examinerInfoMap.put("examiner_user", examinerDy.get("ctteeper.bosuser.id"));
                        } else if (perIds.contains(examinerDy.getLong("employee.id"))) {
                            long cerGroupEmpId = examinerDy.getLong("id");
                            cerGroupEmpIds.add(cerGroupEmpId);
                            examinerInfoMap.put("examiner_cer_id", cerGroupEmpId);
                            examinerInfoMap.put("examiner_name", examinerDy.get("membername"));
                            examinerInfoMap.put("examiner_number", examinerDy.get("membernumber"));
                            examinerInfoMap.put("examiner_employee", examinerDy.get("employee.id"));
                            Long sysId = userIdByEmpIdMap.get(examinerDy.getLong("employee.id"));
                            //根据雇员取对应的系统用户
                            examinerInfoMap.put("examiner_user", sysId);
                            examinerInfoMap.put("examiner_is_emp", examinerDy.get("isemp"));
                        } else {
                            // Group members not chosen on the application get no grid row.
                            continue;
                        }
                        examinerInfoList.add(examinerInfoMap);
                    }
                    // examinermul receives the member row ids in the order of the group's rows,
                    // not the application's.
                    this.setModelVal("examinermul", cerGroupEmpIds.toArray());
                }
                // A grid is rewritten only when something matched; with no matches its existing
                // rows stay as they were.
                if (HRCollUtil.isNotEmpty(examinerInfoList)) {
                    setDataForEntry(this.getView(), "examiner_entry", new String[]{"examiner_cer_id", "examiner_employee", "examiner_ctteeper", "examiner_name", "examiner_number", "examiner_is_emp", "examiner_user"}, examinerInfoList);
                    this.setAddLapView();
                }
                if (HRCollUtil.isNotEmpty(deciderInfoList)) {
                    setDataForEntry(this.getView(), "decider_entry", new String[]{"decider_cer_id", "decider_employee", "decider_ctteeper", "decider_name", "decider_number", "decider_is_emp", "decider_user"}, deciderInfoList);
                }
            }
        }
    }

    /**
     * Shows one system user as the only decider row, filling just name, number and user. A null
     * user leaves the grid untouched.
     */
    private void buildDeciderEntry(DynamicObject deciderDy) {
        if (!Objects.isNull(deciderDy)) {
            List<Map<String, Object>> deciderList = new ArrayList<>(8);
            Map<String, Object> deciderInfoMap = new HashMap<>(3);
            deciderInfoMap.put("decider_name", deciderDy.getString("name"));
            deciderInfoMap.put("decider_number", deciderDy.getString("number"));
            deciderInfoMap.put("decider_user", deciderDy.getLong("id"));
            deciderList.add(deciderInfoMap);
            setDataForEntry(this.getView(), "decider_entry", new String[]{"decider_name", "decider_number", "decider_user"}, deciderList);
        }
    }

    /**
     * Turns each row's system-user reference into an examiner grid row. userField names the
     * reference on each row: examsysuser for application rows, fbasedataid for the rows of the
     * multi-select field. An empty input leaves the grid and the add icon as they were.
     */
    private void buildExaminerEntry(DynamicObjectCollection bosExaminerColl, String userField) {
        List<Map<String, Object>> newExaminerList = new ArrayList<>(8);
        for (DynamicObject dynamicObject : bosExaminerColl) {
            Map<String, Object> examinerInfoMap = new HashMap<>(3);
            DynamicObject bosUserDy = dynamicObject.getDynamicObject(userField);
            examinerInfoMap.put("examiner_user", bosUserDy.getLong("id"));
            examinerInfoMap.put("examiner_name", bosUserDy.getString("name"));
            examinerInfoMap.put("examiner_number", bosUserDy.getString("number"));
            newExaminerList.add(examinerInfoMap);
        }
        if (HRCollUtil.isNotEmpty(newExaminerList)) {
            setDataForEntry(this.getView(), "examiner_entry", new String[]{"examiner_name", "examiner_number", "examiner_user"}, newExaminerList);
            this.setAddLapView();
        }
    }

    /**
     * Clears both decider pickers and the decider employee, then empties the decider grid, so no
     * stale reference survives the delete.
     */
    private void deleteDecider() {
        clearFiledValue(this.getModel(), "decider", "bos_decider", "emp_decider");
        this.getModel().deleteEntryData("decider_entry");
    }

    /**
     * Refreshes the add icon, then rewrites the examiner picker from the rows that examiner_entry
     * still holds. With a group, the member row ids go into examinermul; without one, the user ids
     * go into bos_examinermul.
     */
    private void deleteExaminer() {
        this.setAddLapView();
        DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examiner_entry");
        long groupId = this.getModel().getDataEntity().getLong("cergroup.id");
        if (groupId != 0) {
            updateEntryMaterials(matchItemEntry, "examinermul", "examiner_cer_id.id");
        } else {
            updateEntryMaterials(matchItemEntry, "bos_examinermul", "examiner_user.id");
        }
    }

    /**
     * Applies the system-user decider picker. A null return means the picker was closed without a
     * result, and nothing changes. An empty selection clears the decider. Otherwise only the first
     * selected user is kept, since there is a single decider.
     */
    private void addBosDecider(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData == null) return;
        List<Object> primaryIds = returnData.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());

        if (HRCollUtil.isEmpty(primaryIds)) {
            getView().getModel().deleteEntryData("decider_entry");
            this.getModel().setValue("bos_decider", null);
            return;
        }

        this.getModel().setValue("bos_decider", primaryIds.get(0));
        // The basedata object is read back from the model after setValue, so the grid row gets the
        // user's name and number.
        this.buildDeciderEntry(this.getModel().getDataEntity().getDynamicObject("bos_decider"));
    }

    /**
     * Applies the committee-member decider picker, whose return map carries the button pressed,
     * separate employee and member lists, and pkIds. Only "btnok" proceeds. Employee and member
     * ids are gathered first so that a single external call maps them to system users.
     */
    private void addDecider(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
            return;
        }
        List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
        List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");

        List<Map<String, Object>> newDeciderList = new ArrayList<>();

        List<Long> employeeIds = employeeList.stream().filter(item -> item.get("employee") != null).map(item -> Long.valueOf(item.get("employee"))).collect(Collectors.toList());
        // Members that have their own employee contribute that employee id to the same lookup.
        List<Long> memberEmployeeIds = ctteeperList.stream().filter(item -> HRStringUtils.isNotEmpty(item.get("ctteeperEmpId"))).map(item -> Long.valueOf(item.get("ctteeperEmpId"))).collect(Collectors.toList());
        employeeIds.addAll(memberEmployeeIds);

        Map<Long, Long> userIdByEmpIdMap = Maps.newHashMapWithExpectedSize(16);
        if (HRCollUtil.isNotEmpty(employeeIds)) {
            userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(employeeIds);
        }

        // The first employee becomes a decider row; a missing employee id becomes "0", and an
        // unmapped one gets user 0 through getOrDefault.
        if (!HRCollUtil.isEmpty(employeeList)) {
            Map<String, Object> map = new HashMap<>(16);
            String employeeId = null == employeeList.get(0).get("employee") ? "0" : employeeList.get(0).get("employee");
            map.put("decider_employee", employeeId);
            Long sysId = userIdByEmpIdMap.getOrDefault(Long.valueOf(employeeId), 0L);
            map.put("decider_user", sysId);
            map.put("decider_name", employeeList.get(0).get("empLoyeeName"));
            map.put("decider_number", employeeList.get(0).get("empLoyeeNum"));
            map.put("decider_cer_id", employeeList.get(0).get("entryid"));
            map.put("decider_is_emp", "1");
            this.getModel().setValue("emp_decider", employeeId);
            newDeciderList.add(map);
        }

        // The first member also becomes a row. If both lists have entries, two rows are written,
        // and emp_decider and decider end up holding the member's values.
        if (!HRCollUtil.isEmpty(ctteeperList)) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("decider_ctteeper", ctteeperList.get(0).get("ctteeper"));
            map.put("decider_name", ctteeperList.get(0).get("ctteeperName"));
            map.put("decider_number", ctteeperList.get(0).get("ctteeperNum"));
            map.put("decider_cer_id", ctteeperList.get(0).get("entryid"));
            String ctteePerEmpId = ctteeperList.get(0).get("ctteeperEmpId");
            // A member with an employee is treated as an employee and gets the user mapped from
            // that employee; otherwise it keeps the member's own system user and is marked isemp
            // "0".
            if (HRStringUtils.isNotEmpty(ctteePerEmpId)) {
                map.put("decider_is_emp", "1");
                map.put("decider_employee", ctteePerEmpId);
                Long sysId = userIdByEmpIdMap.getOrDefault(Long.valueOf(ctteePerEmpId), 0L);
                map.put("decider_user", sysId);
                this.getModel().setValue("emp_decider", ctteePerEmpId);
            } else {
                map.put("decider_is_emp", "0");
                map.put("decider_user", ctteeperList.get(0).get("ctteeperBosUserId"));
            }
            this.getModel().setValue("decider", ctteeperList.get(0).get("entryid"));
            newDeciderList.add(map);
        }


        // When pkIds are returned, their first element overrides whatever decider id was set
        // above.
        Object[] pkIdArray = (Object[]) returnData.get("pkIds");
        if (!ArrayUtils.isEmpty(pkIdArray)) {
            this.getModel().setValue("decider", pkIdArray[0]);
        }
        // With both lists empty the grid is still rewritten, which leaves it empty.
        setDataForEntry(this.getView(), "decider_entry", new String[]{"decider_cer_id", "decider_employee", "decider_ctteeper", "decider_name", "decider_number", "decider_is_emp", "decider_user"}, newDeciderList);
    }

    /**
     * Applies the system-user examiner picker. Null means no result and empty clears the
     * examiners. More than 20 selections are rejected with a tip and the current picks left as
     * they were; for example, 21 users are refused while 20 are accepted.
     */
    private void addBosExaminer(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData == null) return;
        List<Object> primaryIds = returnData.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());

        if (HRCollUtil.isEmpty(primaryIds)) {
            getView().getModel().deleteEntryData("examiner_entry");
            this.getModel().setValue("bos_examinermul", null);
            return;
        }

        if (primaryIds.size() > 20) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}名评委。", "ExamArrangeEditPlugin_10",
                    "tdc-tjga-formplugin", 20));
            return;
        }

        // Setting the multi-select field first lets the entries be built from its stored basedata
        // rows instead of from raw ids.
        this.getView().getModel().setValue("bos_examinermul", primaryIds.toArray(new Object[0]));
        DynamicObjectCollection bosExaminerColl = this.getModel().getDataEntity().getDynamicObjectCollection("bos_examinermul");

        buildExaminerEntry(bosExaminerColl, "fbasedataid");
    }

    /**
     * Applies the committee-member examiner picker. Employees and members are merged into one list
     * of examiner rows, with system users resolved through one external lookup over all employee
     * ids. The whole selection is refused when it yields more than 20 rows.
     */
    private void addExaminer(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null || !"btnok".equals(returnData.get("btn"))) {
            return;
        }

        List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
        List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");

        //循环组装评委信息
        List<Map<String, Object>> examinerList = new ArrayList<>();

        List<Long> employeeIds = employeeList.stream().filter(item -> item.get("employee") != null).map(item -> Long.valueOf(item.get("employee"))).collect(Collectors.toList());
        List<Long> memberEmployeeIds = ctteeperList.stream().filter(item -> HRStringUtils.isNotEmpty(item.get("ctteeperEmpId"))).map(item -> Long.valueOf(item.get("ctteeperEmpId"))).collect(Collectors.toList());

        employeeIds.addAll(memberEmployeeIds);

        LOG.info("getUserIdByPersonInfo(idMaps) param: {}", employeeIds);
        Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(employeeIds);
        employeeList.forEach(employee -> {
            Map<String, Object> map = new HashMap<>(16);
            //获取员工id后查询对应系统用户
            String employeeId = employee.get("employee");
            map.put("examiner_employee", employeeId);
            LOG.info("employeeId: {}", employeeId);
            // A null entry in the map yields a null examiner_user rather than a default.
            Long sysId = employeeId == null ? null : userIdByEmpIdMap.get(Long.valueOf(employeeId));
            map.put("examiner_user", sysId);
            map.put("examiner_name", employee.get("empLoyeeName"));
            map.put("examiner_number", employee.get("empLoyeeNum"));
            map.put("examiner_cer_id", employee.get("entryid"));
            map.put("examiner_is_emp", "1");
            examinerList.add(map);
        });

        ctteeperList.forEach(ctteeper -> {
            Map<String, Object> map = new HashMap<>();
            map.put("examiner_ctteeper", ctteeper.get("ctteeper"));
            map.put("examiner_name", ctteeper.get("ctteeperName"));
            map.put("examiner_number", ctteeper.get("ctteeperNum"));
            map.put("examiner_cer_id", ctteeper.get("entryid"));
            //如果有员工，优先设置员工为评委
            String ctteePerEmpId = ctteeper.get("ctteeperEmpId");
            // As for deciders, a member with an employee is recorded as that employee, with the
            // mapped user; otherwise it is marked isemp "0" and keeps the member's own system
            // user.
            if (HRStringUtils.isNotEmpty(ctteePerEmpId)) {
                map.put("examiner_is_emp", "1");
                map.put("examiner_employee", ctteePerEmpId);
                Long sysId = userIdByEmpIdMap.get(Long.valueOf(ctteePerEmpId));
                map.put("examiner_user", sysId);
            } else {
                map.put("examiner_is_emp", "0");
                map.put("examiner_user", ctteeper.get("ctteeperBosUserId"));
            }
            examinerList.add(map);
        });

        // The cap counts rows from both lists together; for example, 15 employees and 6 members
        // give 21 rows and are rejected.
        if (examinerList.size() > 20) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可以选择{0}名评委。", "ExamArrangeEditPlugin_10",
                    "tdc-tjga-formplugin", 20));
            return;
        }
        List<String> employeeNames = employeeList.stream().filter(emp -> !HRStringUtils.isEmpty(emp.get("empLoyeeName"))).map(ctteeper -> ctteeper.get("empLoyeeName")).collect(Collectors.toList());
        List<String> memberNames = ctteeperList.stream().filter(ctt -> !HRStringUtils.isEmpty(ctt.get("ctteeperName"))).map(ctteeper -> ctteeper.get("ctteeperName")).collect(Collectors.toList());
        employeeNames.addAll(memberNames);

        // pkIds holds the selected member row ids that the examinermul picker stores.
        this.getView().getModel().setValue("examinermul", returnData.get("pkIds"));
        setDataForEntry(this.getView(), "examiner_entry", new String[]{"examiner_cer_id", "examiner_employee", "examiner_ctteeper", "examiner_name", "examiner_number", "examiner_is_emp", "examiner_user"}, examinerList);
        this.setAddLapView();
    }

    /**
     * 动态属性数据
     *
     * @param view       视图
     * @param entryName  分录名称
     * @param fields     字段
     * @param mapList    根据字段动态字段，每个map，数据个数要跟字段名称匹配（map的值有多的，则跳过）
     */
    public void setDataForEntry(IFormView view, String entryName, String[] fields, List<Map<String, Object>> mapList) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        //删除分录原有数据
        model.deleteEntryData(entryName);
        //分录初始化
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);
        mapList.forEach(stringObjectMap -> vs.addRow(Stream.of(fields).map(stringObjectMap::get).toArray()));
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        // updateView pushes the rebuilt entry to the client grid.
        view.updateView(entryName);
    }

    /**
     * 设置加号显示与否的界面
     */
    private void setAddLapView() {
        //获取评议评委的信息设置加号图标是否显示
        DynamicObjectCollection personColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("examiner_entry");
        if (!HRCollUtil.isEmpty(personColl) && personColl.size() >= 20) {
            this.getView().setVisible(Boolean.FALSE, "add_examiner_info");
        } else {
            this.getView().setVisible(Boolean.TRUE, "add_examiner_info");
        }
    }

    /**
     * 变更评委
     * @return 是否变更成功
     */
    private boolean confirmChangeExam() {
        ExamAssessApplicationService EXAM_ASSESS_APPLICATION_SERVICE = new ExamAssessApplicationService();
        JobAssessApplicationService JOB_ASSESS_APPLICATION_SERVICE = new JobAssessApplicationService();

        // A missing cache key counts as 0, and the next check turns 0 into an early false.
        long oldId = Objects.isNull(this.getPageCache().get("oldId")) ? 0 : Long.parseLong(this.getPageCache().get("oldId"));
        long newId = Objects.isNull(this.getPageCache().get("newId")) ? 0 : Long.parseLong(this.getPageCache().get("newId"));

        //都不存在直接return即可
        if (oldId == 0 || newId == 0) {
            return false;
        }
        long applyBillId = ((DynamicObject) this.getModel().getValue("assessapply")).getLong("id");
        //获取任职资格人员、雇员和系统用户的id

        long memId = Objects.isNull(this.getPageCache().get("memId")) ? 0L : Long.parseLong(this.getPageCache().get("memId"));
        long perId = Objects.isNull(this.getPageCache().get("perId")) ? 0L : Long.parseLong(this.getPageCache().get("perId"));
        long empId = Objects.isNull(this.getPageCache().get("empId")) ? 0L : Long.parseLong(this.getPageCache().get("empId"));
        long userId = Objects.isNull(this.getPageCache().get("userId")) ? 0L : Long.parseLong(this.getPageCache().get("userId"));
        //记录变化行数
        int index = Integer.parseInt(this.getPageCache().get("cacheCurrIndex"));
        //查询评审评议申请
        String selectFields = "examinestatus,empresoer,secuser,secuser.id,cttresoer,assessapply.billno,assessapply.employee.name";
        List<QFilter> qFilters = Lists.newArrayList(new QFilter("assessapply", "=", applyBillId));
        Object cerGroup = this.getModelVal("cergroup");
        String oldIdType = this.getPageCache().get("oldIdType");
        // Without a group, the old id is a system user and the new id is the new system user, so
        // userId is taken from newId.
        if (Objects.isNull(cerGroup)) {
            qFilters.add(new QFilter("secuser", "=", oldId));
            userId = newId;
        } else {
            // With a group, the old reviewer is found by member id or, for a perId type, by
            // employee, as recorded by cacheOldPersonOrUserId.
            if ("memId".equals(oldIdType)) {
                qFilters.add(new QFilter("cttresoer", "=", oldId));
            } else {
                qFilters.add(new QFilter("empresoer.id", "=", oldId));
            }
        }
        DynamicObject dyn = ExamineAssessRepository.queryOneExamineAssess(selectFields, qFilters.toArray(new QFilter[0]));

        if (dyn == null) {
            return false;
        }

        // A reviewer who has already reviewed cannot be swapped; the message names the old
        // reviewer from the row at the cached index.
        if (HRStringUtils.equals(dyn.getString("examinestatus"), ExamStatusEnum.ALREADY_EXAM.getValue())) {
            //输出信息并阻止更换
            String errorInfo = ResManager.loadKDString("评委变更失败，“%s”已评议。", "ExamArrangeEditPlugin_5",
                    "tdc-tjga-formplugin");
            String oldPerson = this.getModel().getEntryEntity("reviewevaluateentry").get(index).getString("examername");
            this.getView().showErrorNotification(String.format(Locale.ROOT, errorInfo, oldPerson));
            return false;
        }

        if (HRStringUtils.equals(dyn.getString("examinestatus"), ExamStatusEnum.ALREADY_TERMINATE.getValue())) {
            String errorInfo = ResManager.loadKDString("评委变更失败，单据已终止。", "ExamArrangeEditPlugin_9",
                    "tdc-tjga-formplugin");
            this.getView().showErrorNotification(errorInfo);
            return false;
        }

        // When no system user is known yet, it is resolved from the employee; for example, a
        // member picked without a user but with employee 77 gets the user mapped to 77, or 0 if
        // none exists.
        if (userId == 0L) {
            Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(perId));
            userId = userIdByEmpIdMap.getOrDefault(perId, 0L);
        }

        long billId = dyn.getLong("id");
        //原处理人，需在变更前取出
        long oldSecUserId = dyn.getLong("secuser.id");
        // Both updates share one transaction; an exception marks it for rollback and is rethrown,
        // so neither record keeps a partial change.
        try (TXHandle txHandle = TX.required()) {
            try {
                //修改评委评审安排
                JOB_ASSESS_APPLICATION_SERVICE.changeExaminer(applyBillId, oldId, oldIdType, perId, empId, userId, memId);
                //变更评审评议申请
                EXAM_ASSESS_APPLICATION_SERVICE.changeExaminer(dyn, perId, empId, userId, memId);
            } catch (Exception exception) {
                txHandle.markRollback();
                throw exception;
            }
        }
        // With no system user resolved, the records have been changed but no task can be moved, so
        // the result is false.
        if (userId == 0L) {
            return false;
        }

        // An existing message record for this assessment means a task exists; it is transferred
        // from the old user to the new one. Otherwise a new task is created and recorded with
        // status "10".
        DynamicObject oldMsg = MsgMaintainRepository.queryMsg("tjga_examineassess", billId);

        if (!Objects.isNull(oldMsg)) {
            long oldTaskId = oldMsg.getLong("msgid");//原待办
            BizTaskService.transferExaminerTask(oldTaskId, oldSecUserId, userId);
        } else {
            String billNo = dyn.getString("assessapply.billno");
            String employeeName = dyn.getString("assessapply.employee.name");
            long taskId = BizTaskService.createExaminerTask(billId, userId, employeeName, billNo);
            if (taskId != 0L) {
                DynamicObject newMsg = MsgMaintainRepository.generateEmptyDynamicObject();
                newMsg.set("msgid", taskId);
                newMsg.set("billid", billId);
                newMsg.set("entityname", "tjga_examineassess");
                newMsg.set("status", "10");
                MsgMaintainRepository.save(new DynamicObject[]{newMsg});
            }
        }

        return true;
    }

    /**
     * 变更决策评委
     * @return 是否变更成功
     */
    private boolean confirmChangeDecider() {
        JobAssessApplicationService JOB_ASSESS_APPLICATION_SERVICE = new JobAssessApplicationService();
        long oldId = Objects.isNull(this.getPageCache().get("oldId")) ? 0 : Long.parseLong(this.getPageCache().get("oldId"));
        long newId = Objects.isNull(this.getPageCache().get("newId")) ? 0 : Long.parseLong(this.getPageCache().get("newId"));

        if (oldId == 0 || newId == 0) {
            return false;
        }
        long applyBillId = ((DynamicObject) this.getModel().getValue("assessapply")).getLong("id");
        String selectFields = "examinestatus,resoer,secuser,empresoer,cttresoer";
        QFilter applyQFilter = new QFilter("assessapply", "=", applyBillId);
        // Only the application filter is used, so the first decider assessment of the application
        // is the one checked.
        DynamicObject dyn = DeciderAssessRepository.queryOne(selectFields, new QFilter[]{applyQFilter});

        if (dyn == null) {
            return false;
        }

        if (HRStringUtils.equals(dyn.getString("examinestatus"), ExamStatusEnum.ALREADY_EXAM.getValue())) {
            //输出信息并阻止更换
            String errorInfo = ResManager.loadKDString("评委变更失败，“%s”已决议。", "ExamArrangeEditPlugin_6",
                    "tdc-tjga-formplugin");
            // The blocking message names the decider shown in the first row of the decider grid.
            String deciderName = this.getModel().getEntryEntity("deciderentry").get(0).getString("decidername");
            this.getView().showErrorNotification(String.format(Locale.ROOT, errorInfo, deciderName));
            return false;
        }

        if (HRStringUtils.equals(dyn.getString("examinestatus"), ExamStatusEnum.ALREADY_TERMINATE.getValue())) {
            String errorInfo = ResManager.loadKDString("评委变更失败，单据已终止。", "ExamArrangeEditPlugin_9",
                    "tdc-tjga-formplugin");
            this.getView().showErrorNotification(errorInfo);
            return false;
        }

            //获取任职资格人员、雇员和系统用户的id
            long memId = Objects.isNull(this.getPageCache().get("memId")) ? 0L : Long.parseLong(this.getPageCache().get("memId"));
            long perId = Objects.isNull(this.getPageCache().get("perId")) ? 0L : Long.parseLong(this.getPageCache().get("perId"));
            long empId = Objects.isNull(this.getPageCache().get("empId")) ? 0L : Long.parseLong(this.getPageCache().get("empId"));
            long userId = Objects.isNull(this.getPageCache().get("userId")) ? 0L : Long.parseLong(this.getPageCache().get("userId"));
            // Without a group, the new id is itself the system user, as in confirmChangeExam.
            if (Objects.isNull(this.getModelVal("cergroup"))) {
                userId = newId;
            }

            if (userId == 0) {
                Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(perId));
                userId = userIdByEmpIdMap.getOrDefault(perId, 0L);
            }


            // requiresNew runs the change in a separate transaction from any surrounding one; an
            // exception rolls it back and is rethrown.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    JOB_ASSESS_APPLICATION_SERVICE.changeDecider(applyBillId, perId, userId, memId);
                } catch (Exception exception) {
                    txHandle.markRollback();
                    throw exception;
                }
            }

            if (userId == 0L) {
                return false;
            }

            //变更节点审批人  ： 审批申请
            DynamicObject deciderAssess = IDeciderAssessDomainService.getInstance().queryByAssessApplyId(applyBillId, "activityins.id");
            long activityInsId = deciderAssess.getLong("activityins.id");
            IActiveService.getInstance().assignTask(activityInsId, Lists.newArrayList(userId), null);

        return true;
    }


    /**
     * 撤回消息
     */
    private void recallMessage(long newMessageId, long billId, String entity) {
        DynamicObject oldMsg = MsgMaintainRepository.queryMsg(entity, billId);
        if (!Objects.isNull(oldMsg)) {
            MessageCenterServiceHelper.retractMessage(oldMsg.getLong("msgid"));
            DynamicObject newMsg = MsgMaintainRepository.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(oldMsg, newMsg);
            newMsg.set("msgid", newMessageId);
            oldMsg.set("status", "20");
            MsgMaintainRepository.save(new DynamicObject[]{oldMsg, newMsg});
        } else {
            DynamicObject newMsg = MsgMaintainRepository.generateEmptyDynamicObject();
            newMsg.set("msgid", newMessageId);
            newMsg.set("billid", billId);
            newMsg.set("entityname", entity);
            newMsg.set("status", "10");
            MsgMaintainRepository.save(new DynamicObject[]{newMsg});
        }
    }

    /**
     * F7选择任职资格或系统人员返回数据处理
     */
    private void certMemSelected(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object dataReturned = closedCallBackEvent.getReturnData();
        String newPersonName;
        if ("certmember".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) dataReturned;
            if (returnData == null) {
                return;
            }
            String btn = (String) returnData.get("btn");
            List<Map<String, String>> allMembers = (List<Map<String, String>>) returnData.get("allMembers");
            // Anything but "btnok", or an empty member list, ends the flow with no dialog and
            // nothing cached.
            if (!"btnok".equals(btn) || HRCollUtil.isEmpty(allMembers)) {
                return;
            }
            Map<String, String> selectedMember = allMembers.get(0);
            this.getPageCache().put("perId", selectedMember.get("employeeId"));
            this.getPageCache().put("empId", selectedMember.get("employee"));
            this.getPageCache().put("memId", selectedMember.get("ctteeper"));
            this.getPageCache().put("userId", selectedMember.get("ctteeperBosUserId"));
            this.getPageCache().put("newId", selectedMember.get("entryid"));
            newPersonName = selectedMember.getOrDefault("memberName", "");
        } else {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            List<Object> primaryIds = returnData.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }

            //从系统人员档案中取出用户id
            DynamicObject bosUserDy = BosQueryHelper.queryBosUser(primaryIds.get(0));
            // An unknown user leaves the name empty and newId null, so the later confirm method
            // returns false.
            newPersonName = Objects.isNull(bosUserDy) ? "" : bosUserDy.getString("name");
            this.getPageCache().put("newId", Objects.isNull(bosUserDy) ? null : String.valueOf(bosUserDy.getLong("id")));
        }

        String entry = this.getPageCache().get("cacheCurrEntry");
        int index = Integer.parseInt(this.getPageCache().get("cacheCurrIndex"));
        // The review grid's old name is read from examername and the decider grid's from
        // decidername, both at the cached row.
        if (HRStringUtils.equals(entry, "reviewevaluateentry")) {
            String oldPerson = this.getModel().getEntryEntity(entry).get(index).getString("examername");
            cacheOldPersonOrUserId(entry, index, "examsysuser.id", "exammem.id", "employeeId.id");
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("变更后，将取消%1$s的评审评议处理权限，并向%2$s推送评审评议待处理消息，确认变更吗？", "ExamArrangeEditPlugin_2",
                    "tdc-tjga-formplugin"), oldPerson, newPersonName);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(entry, this));
        } else {
            String oldPerson = this.getModel().getEntryEntity(entry).get(index).getString("decidername");
            cacheOldPersonOrUserId(entry, index, "decidersysuser.id", "decidermem.id", "decideremp.id");
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("变更后，将取消%1$s的结果决议处理权限，并向%2$s推送结果决议待处理消息，确认变更吗？", "ExamArrangeEditPlugin_3",
                    "tdc-tjga-formplugin"), oldPerson, newPersonName);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(entry, this));
        }
    }

    /**
     * Stores the replaced reviewer's id and what kind of id it is. Without a group, the id is the
     * system user and the type is userId. With a group, the member id is preferred (type memId);
     * an empty or "0" member id falls back to the employee id (type perId). For example, member
     * "0" and employee "88" store oldId "88" with type perId.
     */
    private void cacheOldPersonOrUserId(String entry, int index, String userIdField, String memIdField, String employeeIdField) {
        DynamicObject entryRow = this.getModel().getEntryEntity(entry).get(index);
        Object cerGroupDy = this.getModelVal("cergroup");
        String oldId;
        if (Objects.isNull(cerGroupDy)) {
            oldId = entryRow.getString(userIdField);
            this.getPageCache().put("oldIdType", "userId");
        } else {
            oldId = entryRow.getString(memIdField);
            if (HRStringUtils.isEmpty(oldId) || "0".equals(oldId)) {
                oldId = entryRow.getString(employeeIdField);
                this.getPageCache().put("oldIdType", "perId");
            } else {
                this.getPageCache().put("oldIdType", "memId");
            }
        }
        this.getPageCache().put("oldId", oldId);
    }


    /**
     * 初始化单据选项
     *
     * @param entry   单据体名称
     * @param examStatus  评审状态标识
     * @param operate 操作列
     * @param viewDetail     查看操作
     * @param change 变更评委/评审
     */
    private void initEntryOption(String entry, String examStatus, String operate, String viewDetail, String change) {
        EntryGrid entryGrid = this.getControl(entry);
        entryGrid.addPackageDataListener(pkEvent -> {
            String rowStatus = (String) pkEvent.getRowData().get(examStatus);
            // Only cells of the named operation column are touched; operation keys are compared
            // ignoring case.
            if (pkEvent.getSource() instanceof OperationColumn) {
                if (operate.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        if (viewDetail.equalsIgnoreCase(operationColItem.getOperationKey())) {//查看明细
                            if (!HRStringUtils.equals(rowStatus, ExamArrangeStatusEnum.ARRANGED.getStatus())) {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                        if (change.equalsIgnoreCase(operationColItem.getOperationKey())) {//变更评委
                            if (!HRStringUtils.equals(rowStatus, ExamArrangeStatusEnum.NOT_ARRANGED.getStatus())) {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Before the form closes, passes the picker fields, display fields and entries this plugin
     * fills by itself to setPropertyNotDataChanged.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

        FormCommonService FORM_COMMON_SERVICE = new FormCommonService();
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"bos_examinermul", "examinermul", "bos_decider", "decider", "emp_decider", "reviewvenue_show",
                "empresoer", "secuser", "cttresoer", "reviewmode_show", "examiner_entry", "decider_entry", "reviewevaluateentry", "deciderentry"});
    }

    /**
     * Sets each named field to null in the given order; every setValue goes through the model like
     * a user edit, and no field names means no change.
     */
    public void clearFiledValue(IDataModel model, String... fields) {
        Arrays.stream(fields).forEach(field -> model.setValue(field, null));
    }
}
