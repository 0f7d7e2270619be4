/*
 * Shows a rank-assessment result notice in one of two modes, chosen in beforeBindData by the
 * "templateNumber" custom parameter. In leader mode it reads application ids from a message-center
 * message and fills an entry grid with the applications whose first promotion-review handler is
 * the current user. In staff mode it loads the single application named by "empApplyId" and fills
 * the staff panel with the plan, the result, the job and grade or level, and the review comments.
 * preOpenForm cancels opening beforehand when "empApplyId" or "templateNumber" is empty, so both
 * modes need both parameters. Result codes "10", "20" and "30" drive text colours through
 * COLOR_MAP and which result panels are hidden.
 */
package kd.tdc.tjga.formplugin.web.resultnotice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tjga.business.application.service.ResultNoticeApplicationService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * description: 结果通知详情插件
 */
public final class ResultNoticeEdit extends HRDynamicFormBasePlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    /**
     * 日志记录
     */
    private static final Log LOGGER = LogFactory.getLog(ResultNoticeEdit.class);
    /**
     * 职工信息面板
     */
    public static final String STAFF_FLEX = "staffflexpanelap";
    /**
     * 部门负责人面板
     */
    public static final String LEADER_FLEX = "leaderflexpanelap";
    /**
     * 失败面板
     */
    public static final String FAIL_RESULT = "failresult";
    /**
     * 不予认定面板
     */
    public static final String INVALID_RESULT = "invalidresult";
    /**
     * 成功面板
     */
    public static final String SUCCESS_RESULT = "successresult";

    /**
     * 申请单录入
     */
    public static final String APPLY_ENTITY = "applyentity";
    /**
     * 职工录入_职工姓名
     */
    public static final String ENTITY_STAFF_NAME = "entitystaffname";
    /**
     * 职工录入_职工工号
     */
    public static final String ENTITY_STAFF_NUMBER = "entitystaffnumber";
    /**
     * 职工录入_所属组织
     */
    public static final String ENTITY_STAFF_EMP = "entitystaffemp";
    /**
     * 职工录入_申报职务名称
     */
    public static final String ENTITY_SUPJOB_NAME = "entitysupjobname";
    /**
     * 职工录入_申报职级名称
     */
    public static final String ENTITY_SUPJOB_GRADE_NAME = "entitysupjobgradename";
    /**
     * 职工录入_申报等级名称
     */
    public static final String ENTITY_SUPJOB_LEVEL_NAME = "entitysupjoblevelname";
    /**
     * 部门负责人通知_审核结果
     */
    public static final String ENTITY_ASSESS_RESULT = "entityassessresult";
    /**
     * 职工通知_生效时间
     */
    public static final String STAFF_EFFECT_TIME = "staffeffecttime";

    /**
     * 结果
     */
    public static final String APPLY_RESULT = "applyresult";

    /**
     * Maps an assessment result code to the font colour of the result cell: "10" is green, and
     * "20" and "30" are red. Any other code, or a null code, looks up null, and that null is
     * passed on to setForeColor.
     */
    private static final Map<String, String> COLOR_MAP = ImmutableMapUtil.of("10", "green", "20", "red", "30", "red");

    /**
     * Hooks this plugin to the grid for staff-name hyperlink clicks and row binding; the null
     * check skips both when the form has no control with key APPLY_ENTITY.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid entry = this.getControl(APPLY_ENTITY);
        if (entry != null) {
            entry.addHyperClickListener(this);
            entry.addDataBindListener(this);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        // Re-applies the result colour each time the grid binds data, reading every row of the
        // model's entry. Each row gets its own one-element style list keyed by its index, so row 2
        // with result "20" gets a red ENTITY_ASSESS_RESULT cell.
        EntryGridBindDataListener.super.entryGridBindData(entryGridBindDataEvent);
        EntryGrid grid = this.getView().getControl(APPLY_ENTITY);
        DynamicObjectCollection applyDatas = this.getView().getModel().getEntryEntity(APPLY_ENTITY);
        for (int i = 0; i < applyDatas.size(); i++) {
            DynamicObject applyData = applyDatas.get(i);
            String color = COLOR_MAP.get(applyData.getString(ENTITY_ASSESS_RESULT));
            List<CellStyle> csList = new ArrayList<>(10);
            CellStyle cs = new CellStyle();
            cs.setForeColor(color);
            cs.setFieldKey(ENTITY_ASSESS_RESULT);
            cs.setRow(i);
            csList.add(cs);
            grid.setCellStyle(csList);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        ResultNoticeApplicationService resultNoticeApplicationService = new ResultNoticeApplicationService();
        // 获取上个页面传来的模板值。决定后续的流程
        String templateNumber = (String) this.getView().getFormShowParameter().getCustomParam("templateNumber");
        // Only the exact value "tjga_resultnotice_leader" selects leader mode; any other template
        // number falls through to staff mode.
        if (HRStringUtils.equals(templateNumber, "tjga_resultnotice_leader")) {
            // 部门负责人通知
            // 评审计划
            Long planId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("evalPlanId"));
            // 获取参数
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            String msgId = (String) map.get("msgId");
            LOGGER.info("ResultNoticeEdit-showleaderinfo:planId={},msgId={}", String.valueOf(planId), msgId);
            // 如果消息中心的id为空，则直接返回
            if (HRStringUtils.isEmpty(msgId)) {
                // Each early return in this branch skips showLeaderFlexPanelAp, so neither panel's
                // visibility nor any field is set and the form keeps its default layout.
                return;
            }
            // 消息中心的内容
            Map<String, Object> msgMap = MessageCenterServiceHelper.getMessageById(Collections.singletonList(Long.parseLong(msgId)));
            if (null == msgMap) {
                return;
            }
            List<MessageInfo> list = (List<MessageInfo>) msgMap.get("messageInfos");
            // 消息中心没有消息
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            MessageInfo msg = list.get(0);
            if (null == msg) {
                return;
            }
            Map<String, Object> param = msg.getParams();
            // The message parameters carry the ids of the applications the notice covers, under
            // "empApplyIds".
            List<Long> applyIds = (List<Long>) param.get("empApplyIds");
            if (CollectionUtils.isEmpty(applyIds)) {
                return;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("tjga_empapply");
            // 查询申请单
            DynamicObject[] applyDatas = helper.query("id,"
                            + "assessresult,assessplan,"
                            + "adminorghis,promotionid,promoentry,employee",
                    new QFilter[]{new QFilter("assessplan", QCP.equals, planId),
                            new QFilter("id", QCP.in, applyIds)});
            if (applyDatas == null || applyDatas.length == 0) {
                return;
            }
            this.showLeaderFlexPanelAp(applyDatas);
        } else {
            // 获取上个界面传来的参数:申报单id。根据这个来展示面板
            long applyId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("empApplyId"));
            LOGGER.info("ResultNoticeEdit-showleaderinfo-applyId={}", String.valueOf(applyId));
            // 获取申报单数据
            DynamicObject[] applyDatas = resultNoticeApplicationService.getApplyDatas(Collections.singletonList(applyId));
            // Expects the service to return at least one record for the id; only the first element
            // is displayed.
            this.showStaffFlexPanelAp(applyDatas[0]);
        }
    }

    /**
     * 展示职工通知的面板
     *
     * @param dyn 申报人信息
     */
    private void showStaffFlexPanelAp(DynamicObject dyn) {
        this.getView().setVisible(Boolean.FALSE, LEADER_FLEX);
        this.getView().setVisible(Boolean.TRUE, STAFF_FLEX);
        // 评分计划名称
        String planName = dyn.getDynamicObject("assessplan").getString("name");
        // Inserts the plan name into the localized sentence; Locale.ROOT keeps the formatting
        // independent of the server locale.
        String staffPlanName = String.format(Locale.ROOT, ResManager.loadKDString("在%s中，您的职级评定结果如下", "ResultNoticeEdit_3", "tdc-tjga-formplugin", new Object[0]), planName);
        this.getModel().setValue("staffplanname", staffPlanName);
        // 判断结果给面板赋值
        String assessResultNumber = dyn.getString("assessresult");
        // APPLY_RESULT receives the raw code such as "10", and the form field is expected to
        // render it.
        this.getModel().setValue(APPLY_RESULT, assessResultNumber);
        // 申报生效时间
        Date staffEffectTime = dyn.getDynamicObject("assessplan").getDate("effecttime");
        this.getModel().setValue(STAFF_EFFECT_TIME, staffEffectTime);
        // Result "10" colours the result #1BA854 and hides the invalid and fail panels. "20" hides
        // the success, invalid and date panels. Every other code, including "30" or null, hides
        // fail, success, date and the comment flex, which leaves only the invalid panel.
        if ("10".equals(assessResultNumber)) {
            HashMap<String, Object> itemMap = new HashMap<>(1);
            itemMap.put("fc", "#1BA854");
            this.getView().updateControlMetadata(APPLY_RESULT, itemMap);
            // 根据结果，显示不同功能面板
            this.getView().setVisible(Boolean.FALSE, INVALID_RESULT, FAIL_RESULT);
        } else if ("20".equals(assessResultNumber)) {
            // 根据结果，显示不同功能面板
            this.getView().setVisible(Boolean.FALSE, SUCCESS_RESULT, INVALID_RESULT, "flexdateap");
        } else {
            // 根据结果，显示不同功能面板
            this.getView().setVisible(Boolean.FALSE, FAIL_RESULT, SUCCESS_RESULT, "flexdateap", "examoverallflex");
        }
        // 给面板的评审意见赋值
        DynamicObjectCollection dynamicObjectCollection = dyn.getDynamicObjectCollection("reviewevaluateentry");
        // Builds one label per non-blank review comment and numbers only the labels actually
        // added. For comments "A", "" and "B" the labels read "1. A" and "2. B". The same LabelAp
        // is reconfigured before each createControl call.
        if (0 < dynamicObjectCollection.size()) {
            Container container = this.getView().getControl("examoverall");
            LabelAp label = new LabelAp();
            List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(dynamicObjectCollection.size());
            int index = 1;
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String examOverAll = dynamicObject.getString("examoverall");
                if (HRStringUtils.isNotEmpty(examOverAll)) {
                    label.setKey(dynamicObject.getString("id"));
                    label.setName(new LocaleString(index + ". " + examOverAll));
                    label.setLineHeight("1.7");
                    items.add(label.createControl());
                    index++;
                }
            }
            // All labels are added to the "examoverall" container in one call after the loop.
            container.addControls(items);
        }
        // 职工名称赋值
        String staffName = dyn.getDynamicObject("employee").getString("name");
        this.getModel().setValue("staffname", staffName);
        // 取出晋升申请只有相应的职务、职级、职级
        DynamicObject promoEntry = dyn.getDynamicObject("promoentry");
        // Both names stay empty strings when the application has no promotion entry, so the fields
        // are cleared rather than left unset.
        String jobName = "";
        String jobGradeName = "";

        //根据评估计划的基于职级/等级基于的维度，赋值
        String basedOn = dyn.getString("assessplan.basedon");
        // 基于维度 true:职级 false 职等
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
        String supName = isBasedOnGrade ? "supjobgradename" : "supjoblevelname";
        String currField = isBasedOnGrade ? "currjobgrade" : "currjoblevel";
        String hiddenFlex = isBasedOnGrade ? "flexlevel" : "flexgrade";

        if (!HRObjectUtils.isEmpty(promoEntry)) {
            // A successful result "10" shows the target job and grade or level applied for. Any
            // other result shows the current job and grade or level recorded at application time.
            if ("10".equals(assessResultNumber)) {
                jobGradeName = promoEntry.getDynamicObject(supField).getString("name");
                jobName = promoEntry.getDynamicObject("supjob").getString("name");
            } else {  // 根据评分的等级，来判断不同显示
                // 显示申请时的
                jobGradeName = promoEntry.getDynamicObject(currField).getString("name");
                jobName = promoEntry.getDynamicObject("currjob").getString("name");
            }
        }
        // 赋值职务及职级名称，并隐藏不相关的维度面板
        this.getModel().setValue("supjobname", jobName);
        this.getModel().setValue(supName, jobGradeName);
        // Hides the flex panel of the dimension the plan does not use, so only one of grade or
        // level is visible.
        this.getView().setVisible(Boolean.FALSE, hiddenFlex);
    }

    /**
     * 展示部门负责人通知的面板
     *
     * @param applyDatas 申报信息
     *                   动态属性赋值：
     *                   部门负责人对职工信息的展示
     */
    private void showLeaderFlexPanelAp(DynamicObject[] applyDatas) {
        this.getView().setVisible(Boolean.FALSE, STAFF_FLEX);
        this.getView().setVisible(Boolean.TRUE, LEADER_FLEX);
        // 评定计划
        String planName = applyDatas[0].getDynamicObject("assessplan").getString("name");
        String leaderPlanName = String.format(Locale.ROOT, ResManager.loadKDString("在%s中，您部门员工的职级评定结果如下", "ResultNoticeEdit_2", "tdc-tjga-formplugin", new Object[0]), planName);
        this.getModel().setValue("leaderplanname", leaderPlanName);

        String basedOn = applyDatas[0].getString("assessplan.basedon");
        // 基于维度 true:职级 false 职等
        boolean isBasedOnGrade = !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
        // Picks the grid column of the unused dimension, which is hidden at the end whether or not
        // any rows were filled.
        String hiddenEntryField = isBasedOnGrade ? ENTITY_SUPJOB_LEVEL_NAME : ENTITY_SUPJOB_GRADE_NAME;

        // 筛选出晋升审核第一条节点的处理人为当前登录人的申报单
        DynamicObjectCollection currApplyDatas = new DynamicObjectCollection();
        // 取出所有申报的人员晋升审核部分的entry表
        for (DynamicObject applyData : applyDatas) {
            // Keeps an application only when its promotion's first review entry names a handler
            // whose id equals the current user id. Applications with no promotion or no handler
            // are skipped. An existing but empty entry collection would make get(0) throw.
            DynamicObject promotion = applyData.getDynamicObject("promotionid");
            if (!HRObjectUtils.isEmpty(promotion) && null != promotion.getDynamicObjectCollection("entryentity")) {
                DynamicObjectCollection entryEntitys = promotion.getDynamicObjectCollection("entryentity");
                DynamicObject dynamicObject = entryEntitys.get(0);
                if (null == dynamicObject.getDynamicObject("prohandlersys")) {
                    continue;
                }
                if (RequestContext.get().getCurrUserId() == dynamicObject.getDynamicObject("prohandlersys").getLong("id")) {
                    currApplyDatas.add(applyData);
                }
            }
        }
        // When no application matches the current user, the leader name and grid are left
        // unfilled.
        if (0 != currApplyDatas.size()) {
            DynamicObject promotion = currApplyDatas.get(0).getDynamicObject("promotionid");
            DynamicObject dynamicObject = promotion.getDynamicObjectCollection("entryentity").get(0);
            // The handler id of the first kept record always equals the current user id, because
            // that comparison was the filter.
            Long id = dynamicObject.getDynamicObject("prohandlersys").getLong("id");
            // 给面板基础资料字段赋值
            this.getModel().setValue("basedatafield", id);
            // 读取基础资料
            DynamicObject baseDataField = (DynamicObject) this.getModel().getValue("basedatafield");
            String name = baseDataField.getString("name");
            // 给面板名称赋值
            this.getModel().setValue("leadername", name);
            // 赋值分录
            this.setApplyentity(currApplyDatas, isBasedOnGrade);
        }
        this.getView().setVisible(Boolean.FALSE, hiddenEntryField);
    }


    /**
     * 赋值申报单数据到录入中
     *
     * @param applyDatas   所有申报的人数
     * @param isBasedOnGrade 是否基于职级
     */
    private void setApplyentity(DynamicObjectCollection applyDatas, boolean isBasedOnGrade) {
        // supField selects the promotion entry property for the target grade or level, matching
        // the column added as the sixth field.
        String supField = isBasedOnGrade ? "supjobgrade" : "supjoblevel";
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are removed first, so calling this again replaces the grid contents
        // instead of appending to them.
        model.deleteEntryData(APPLY_ENTITY);
        // beginInit and endInit bracket the batch row creation; the rows are created in one call
        // after the loop.
        model.beginInit();
        // 创建行数据的动态容器
        TableValueSetter setter = new TableValueSetter();
        // Fields are added in the same order as the values in each addRow array, and the two must
        // stay aligned.
        setter.addField("applyid");
        setter.addField(ENTITY_STAFF_NAME);
        setter.addField(ENTITY_STAFF_NUMBER);
        setter.addField(ENTITY_STAFF_EMP);
        setter.addField(ENTITY_SUPJOB_NAME);
        setter.addField(isBasedOnGrade ? ENTITY_SUPJOB_GRADE_NAME : ENTITY_SUPJOB_LEVEL_NAME);
        setter.addField(ENTITY_ASSESS_RESULT);
        EntryGrid grid = this.getView().getControl(APPLY_ENTITY);
        for (int i = 0; i < applyDatas.size(); i++) {
            DynamicObject applyData = applyDatas.get(i);
            // 职工的信息
            DynamicObject adminOrgHis = applyData.getDynamicObject("adminorghis");
            DynamicObject promoEntry = applyData.getDynamicObject("promoentry");
            // Organization, target job and target grade or level fall back to null when missing,
            // but employee is read without a check and must be present.
            setter.addRow(new Object[]{applyData.getLong("id"),
                    applyData.getDynamicObject("employee").getString("name"),
                    applyData.getDynamicObject("employee").getString("empnumber"),
                    // 可能不存在，防止赋值异常
                    HRObjectUtils.isEmpty(adminOrgHis) ? null : adminOrgHis.getString("name"),
                    HRObjectUtils.isEmpty(promoEntry) ? null : HRObjectUtils.isEmpty(promoEntry.getDynamicObject("supjob")) ? null : promoEntry.getDynamicObject("supjob").getString("name"),
                    HRObjectUtils.isEmpty(promoEntry) ? null : HRObjectUtils.isEmpty(promoEntry.getDynamicObject(supField)) ? null : promoEntry.getDynamicObject(supField).getString("name"),
                    applyData.getString("assessresult")
            });
            // Colours each result cell at the time of filling, using the same per-row rule as
            // entryGridBindData.
            String color = COLOR_MAP.get(applyData.getString("assessresult"));
            List<CellStyle> csList = new ArrayList<>(10);
            CellStyle cs = new CellStyle();
            cs.setForeColor(color);
            cs.setFieldKey(ENTITY_ASSESS_RESULT);
            cs.setRow(i);
            csList.add(cs);
            grid.setCellStyle(csList);
        }
        model.batchCreateNewEntryRow(APPLY_ENTITY, setter);
        model.endInit();
        // Refreshes the grid so the rows created during init appear on the client.
        this.getView().updateView(APPLY_ENTITY);

    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        super.preOpenForm(preOpenFormEventArgs);
        FormShowParameter formShowParameter = (FormShowParameter) preOpenFormEventArgs.getSource();
        Object applyId = formShowParameter.getCustomParam("empApplyId");
        String templateNumber = (String) formShowParameter.getCustomParam("templateNumber");
        // Opening is cancelled with the "link expired" message when either parameter is empty, and
        // this applies in leader mode too, even though that mode reads its ids from the message.
        if (HRObjectUtils.isEmpty(applyId) || HRStringUtils.isEmpty(templateNumber)) {
            preOpenFormEventArgs.setCancelMessage(ResManager.loadKDString("当前单据状态已变更，访问链接已失效。", "ResultNoticeEdit_0", "tdc-tjga-formplugin", new Object[0]));
            preOpenFormEventArgs.setCancel(true);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        final String fieldName = evt.getFieldName();
        // Only hyperlinks in the staff-name column open the application; clicks on other columns
        // are ignored.
        if (ENTITY_STAFF_NAME.equals(fieldName)) {
            this.showApplyBill();
        }
    }

    /**
     * 跳转至申报详情界面
     */
    private void showApplyBill() {
        // 当前选中行
        int rowIndex = this.getModel().getEntryCurrentRowIndex(APPLY_ENTITY);
        // Uses the row currently selected in the grid, and reads the hidden applyid column as the
        // primary key of the bill to open.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(APPLY_ENTITY, rowIndex);
        Object pkId = entryRowEntity.get("applyid");
        BillShowParameter parameter = new BillShowParameter();
        // Derives a page id from the form id, the primary key and the parent view's root page id;
        // the parent view must exist. An empty result leaves the page id unset.
        String pageId = TjgaObjectUtils.getUniquePageId("tjga_nopermapproval", pkId,
                this.getView().getParentView().getFormShowParameter().getRootPageId());
        // 设置页面id
        if (HRStringUtils.isNotEmpty(pageId)) {
            parameter.setPageId(pageId);
        }
        //设置单据主键
        parameter.setPkId(pkId);
        // 设置表单标识
        parameter.setFormId("tjga_nopermapproval");
        // 显示单据面板状态
        parameter.setStatus(OperationStatus.VIEW);
        // Substitutes the clicked row's staff name for {0} in the tab caption, and the bill opens
        // read-only in a new main tab.
        parameter.setCaption(ResManager.loadKDString("职级申报-{0}", "ResultNoticeEdit_1", "tdc-tjga-formplugin", new Object[]{entryRowEntity.getString(ENTITY_STAFF_NAME)}));
        //打开列表的方式
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
