/*
 * Builds and serves the edit form of a job rank application bill. Before binding it fills the
 * self-assessment entry from the chosen rank standard and the material entry from the assessment
 * plan, and after binding it copies attachments from the linked application. When the form opens
 * it sets a caption from the applicant's user name and opens workflow tasks without operation
 * permission checks. The view-details operation gathers the rank standard, the selected reviewer
 * row and the stored scores into one parameter map. It caches that map and shows it in the
 * tjga_evaluation slide preview.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.infrastructure.utils.AttachmentUtils;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;
import kd.tdc.tjga.business.application.service.RankStdService;
import kd.tdc.tjga.business.domain.baseconfig.ReviewModeRepository;
import kd.tdc.tjga.business.domain.baseconfig.service.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.baseconfig.service.IReviewFormDomainService;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.business.domain.examassess.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.business.domain.rankapply.service.IJobRankApplyDomainService;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * @description 职级申报编辑公共插件
 *
 */
public final class JobAssessApplyCommonPlugin extends HRDataBaseEdit implements JobAssessApplyConstants, UploadListener {

    private static final Log LOGGER = LogFactory.getLog(JobAssessApplyCommonPlugin.class);

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        // Subscribes to item clicks on the advcontoolbarap_cpl toolbar so that they reach this
        // plugin.
        this.addItemClickListeners(new String[]{"advcontoolbarap_cpl"});
    }

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 初始自评和申报材料
        this.showSelfAssEntry();
        this.showApplyMaterial();
        // 评审安排预览
        final DynamicObjectCollection reviewEvaluateEntry = this.getModel().getEntryEntity("reviewevaluateentry");
        // The slide preview is opened with no custom parameters and the false flag only when
        // evaluation rows exist; the detailed preview with parameters is built later by
        // showEvaluationDetails.
        if (!CollectionUtils.isEmpty(reviewEvaluateEntry)) {
            ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", null, false);
        }
    }

    @Override
    public void afterBindData(final EventObject evt) {
        super.afterBindData(evt);
        // 附件处理
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Only pages whose entity carries the assessapply property have a linked application to
        // copy attachments from; its attachmentpanel content is moved into this form's
        // attachmentpanelap.
        if (dataEntity.containsProperty("assessapply")) {
            long assessApplyId = dataEntity.getLong("assessapply.id");
            AttachmentUtils.panelDataToOtherPanel(this, "tjga_empapply", assessApplyId, "attachmentpanel", "attachmentpanelap");
        }
    }

    @Override
    public void preOpenForm(final PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The cast assumes every form using this plugin is opened with a BillShowParameter.
        final BillShowParameter showParameter = (BillShowParameter) args.getFormShowParameter();
        if (null != showParameter) {
            final String formId = args.getFormShowParameter().getFormId();
            if ("tjga_empapply".equals(formId) || "tjga_cerapply".equals(formId)) {
                final Object pkIdObj = showParameter.getPkId();
                long pkId;
                // The primary key can arrive as a String or a Long; for example "1001" becomes
                // 1001L, while any other type, including null, becomes 0 and skips the caption
                // lookup.
                if (pkIdObj instanceof String) {
                    pkId = Long.parseLong(String.valueOf(pkIdObj));
                } else if (pkIdObj instanceof Long) {
                    pkId = (Long) pkIdObj;
                } else {
                    pkId = 0;
                }
                if (0 != pkId) {
                    final DynamicObject applyBillDyn = ApplyBillRepository.queryApplyBillById("secuser", pkId);
                    final String applySecUserName = applyBillDyn.getString("secuser.name");
                    // An explicit caption from the caller is kept; the generated caption is used
                    // only when none was given and the applicant's user name is not empty.
                    if (!StringUtils.isEmpty(applySecUserName) && HRStringUtils.isEmpty(showParameter.getCaption())) {
                        String caption = ResManager.loadKDString("职级申报-{0}",
                                "JobAssessApplyCommonPlugin_1", "tdc-tjga-formplugin",
                                new Object[]{applySecUserName});
                        showParameter.setCaption(caption);
                    }
                }
            }
            // 发起审批任务，忽略全部操作权限校验
            if ("wftask".equals(showParameter.getAppId())) {
                // Runs for any form id opened from the wftask app, independent of the caption
                // logic above.
                showParameter.setCustomParam("SOURCE", "WF");
                // 权限对象表单操作项权限
                showParameter.setHasRight(true);
                // 利用不校验单据权限设置接口
                showParameter.setCustomParam("FormOperate_SkipAllOpCheckRight", Boolean.TRUE);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        // The operation key picks the handler, and keys other than these two fall through to the
        // base class only.
        final String operateKey = op.getOperateKey();
        if (StringUtils.equals(operateKey, "viewstdinfo")) {
            RankStdService.viewRankStdInfo(this.getView());
        }
        // 查看评审安排详情
        else if ("viewdetails".equals(operateKey)) {
            showEvaluationDetails();
        }
    }

    // 初始自评
    private void showSelfAssEntry() {
        // Flow: toggle the weight column from the rank standard, stop if self-assessment rows
        // exist, otherwise build one row per ability entry that matches the applied rank, sorted
        // by group.
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        final DynamicObject dataEntity = model.getDataEntity(true);
        final String billNo = dataEntity.getString("billno");
        this.LOGGER.info("showSelfAssEntry-billNo={}", billNo);
        final Object ranksStdId = dataEntity.get("promoentry.rankstd.id");
        this.LOGGER.info("showSelfAssEntry-rankStdId={}", String.valueOf(ranksStdId));
        // With no rank standard on the promotion entry, the method returns before the weight
        // column is toggled, so the column keeps its designed visibility.
        if (null == ranksStdId) {
            // 没选方案时不做处理,权重列显示逻辑卡控
            return;
        }
        final HRBaseServiceHelper rankHelper = new HRBaseServiceHelper("tjga_rankstandardinfo");
        final DynamicObject rankStdDyn = rankHelper.queryOne(ranksStdId);
        final boolean isWeightOn = rankStdDyn.getBoolean("isweighton");
        // The weight column is toggled before the existing-rows check, so saved bills also show or
        // hide it according to the standard's isweighton flag.
        if (isWeightOn) {
            final String[] items = {"weightper"};
            view.setVisible(true, items);
        } else {
            final String[] items = {"weightper"};
            view.setVisible(false, items);
        }
        final DynamicObjectCollection selfAssEntries = model.getEntryEntity("selfassentry");
        // 已有自评分录时不重新生成
        if (!CollectionUtils.isEmpty(selfAssEntries)) {
            return;
        }
        final boolean isBasedOnGrade = this.isBasedOnGrade();
        // Plans based on level match ability entries by joblevel against the applied superior
        // level; every other plan uses jobgrade against the applied superior grade.
        final String rankRevField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        final String supField = isBasedOnGrade ? "promoentry.supjobgrade.id" : "promoentry.supjoblevel.id";

        // Sets the page cache key finished to the string false before the rows are rebuilt.
        this.getPageCache().put("finished", "false");
        final Object supJobGradeId = dataEntity.get(supField);
        this.LOGGER.info("showSelfAssEntry-supJobGradeId={}", String.valueOf(supJobGradeId));
        final DynamicObjectCollection rankStdAblEntries = rankStdDyn.getDynamicObjectCollection("rankstdablentry");
        this.LOGGER.info("showSelfAssEntry-rankStdAblEntries-size={}", rankStdAblEntries.size());
        // 筛选申报职级对应且能力等级非空的能力项
        final List<DynamicObject> supJobGradeAblEntries = new ArrayList<>(10);
        for (final DynamicObject rankStdAblEntry : rankStdAblEntries) {
            final long capRankVId = rankStdAblEntry.getLong("caprankv.id");
            // An entry is kept only when its rank field equals the applied rank id and its
            // caprankv id is not 1234567123456712345L, the same id that
            // formatCapItemEvalParamInfos skips, so both views list the same ability items.
            if (ObjectUtils.nullSafeEquals(rankStdAblEntry.get(rankRevField), supJobGradeId) && capRankVId != 1234567123456712345L) {
                supJobGradeAblEntries.add(rankStdAblEntry);
            }
        }
        // 根据能力项分组和序号排序
        supJobGradeAblEntries.sort((a, b) -> {
            final String aRootNumber = a.getString("rootgroup.number");
            final String bRootNumber = b.getString("rootgroup.number");
            final int diff = aRootNumber.compareTo(bRootNumber);
            // 属于同一个组，以默认序号排序
            return diff == 0 ? a.getInt("seq") - b.getInt("seq") : diff;
        });
        this.LOGGER.info("showSelfAssEntry-supJobGradeAblEntries-size={}", supJobGradeAblEntries.size());
        if (CollectionUtils.isEmpty(supJobGradeAblEntries)) {
            return;
        }
        final int oldEntryRowCount = model.getEntryRowCount("selfassentry");
        // Clears whatever rows the entry currently counts; getIntArray supplies indexes 0 to count
        // minus 1, and a count of 0 deletes nothing.
        model.deleteEntryRows("selfassentry", this.getIntArray(oldEntryRowCount));
        // Resetting the change flag keeps the clearing from marking the form as edited by the
        // user.
        model.setDataChanged(false);
        view.updateView("selfassentry");
        // 批量新增分录行数
        final int newEntryRowCount = supJobGradeAblEntries.size();
        model.batchCreateNewEntryRow("selfassentry", newEntryRowCount);
        // Rows are created in one batch first, then filled inside beginInit and endInit so the
        // setValue calls do not raise field-change events; row i takes the i-th sorted ability
        // entry.
        model.beginInit();
        for (int i = 0; i < supJobGradeAblEntries.size(); i++) {
            final DynamicObject rankStdAblEntry = supJobGradeAblEntries.get(i);
            model.setValue("abilitygroupid", rankStdAblEntry.get("capitemv.group"), i);
            model.setValue("abilityitemid", rankStdAblEntry.get("capitemv"), i);
            model.setValue("abilityrankid", rankStdAblEntry.get("caprankv"), i);
            // 权重值与方案中的权重保持一致
            if (isWeightOn) {
                // Weights are copied only when the standard enables them, leaving the weight field
                // empty otherwise.
                model.setValue("weightper", rankStdAblEntry.get("weight"), i);
            }
        }
        model.endInit();
        model.setDataChanged(false);
        view.updateView("selfassentry");
        final DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("selfassentry");
        // The model-level change flag was reset, yet each generated row is marked biz-changed,
        // dirty and push-changed so the platform still treats it as changed data of the bill.
        entryEntities.forEach(entryEntity -> {
            entryEntity.getDataEntityState().setBizChanged(Boolean.TRUE);
            entryEntity.getDataEntityState().setDirty(Boolean.TRUE);
            entryEntity.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
    }

    // 初始申报材料
    private void showApplyMaterial() {
        // Fills one material row per material line of the assessment plan and, on pages linked to
        // an application, carries over each material's description from that application.
        final IDataModel model = this.getModel();
        final DynamicObjectCollection materialEntries = model.getEntryEntity("applymaterialentry");
        if (!CollectionUtils.isEmpty(materialEntries)) {
            return;
        }
        final DynamicObject assessPlan = this.getModel().getDataEntity(true).getDynamicObject("assessplan");
        // 基本信息是否维护申报材料
        if (null == assessPlan) {
            // With no plan, or a plan with no material lines, the material entry is hidden and
            // left empty.
            this.getView().setVisible(false, "applymaterialentry");
            return;
        }
        final DynamicObjectCollection assMataEntries = assessPlan.getDynamicObjectCollection("assmataentry");
        if (CollectionUtils.isEmpty(assMataEntries)) {
            this.getView().setVisible(false, "applymaterialentry");
            return;
        }
        // 显示并新增分录行数
        this.getView().setVisible(true, "applymaterialentry");
        final int oldEntryRowCount = model.getEntryRowCount("applymaterialentry");
        model.deleteEntryRows("applymaterialentry", this.getIntArray(oldEntryRowCount));
        model.setDataChanged(false);
        this.getView().updateView("applymaterialentry");
        // 新增分录行数
        model.batchCreateNewEntryRow("applymaterialentry", assMataEntries.size());
        final DynamicObject dataEntity = model.getDataEntity();
        // The presence of the assessapply property tells this page apart from one with no linked
        // application, and only that page reloads descriptions.
        final boolean hasLinkedApply = dataEntity.containsProperty("assessapply");
        final Map<Long, String> materialDescriptionMap = new HashMap<>(assMataEntries.size());
        if (hasLinkedApply) {
            final long assessApplyId = dataEntity.getLong("assessapply.id");
            final DynamicObject assessApply = IJobRankApplyDomainService.getInstance().queryOne(
                    String.join(",", "applymaterialentry.materialscmid", "applymaterialentry.description"), assessApplyId);
            final DynamicObjectCollection applyMaterialEntry = assessApply.getDynamicObjectCollection("applymaterialentry");
            // Descriptions are keyed by material id; if a material appears twice, the later row's
            // description wins because HashMap.put replaces the value.
            applyMaterialEntry.forEach(applyMaterial -> {
                materialDescriptionMap.put(applyMaterial.getLong("materialscmid.id"),
                        applyMaterial.getString("description"));
            });
        }
        model.beginInit();
        for (int i = 0; i < assMataEntries.size(); i++) {
            final DynamicObject assMataEntry = assMataEntries.get(i);
            final DynamicObject material = assMataEntry.getDynamicObject("applymaterialid");
            model.setValue("materialscmid", material, i);
            if (hasLinkedApply) {
                // A plan material with no matching row in the linked application gets a null
                // description.
                model.setValue("description", materialDescriptionMap.get(material.getLong("id")), i);
            }
        }
        model.endInit();
        model.setDataChanged(false);
        final DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("applymaterialentry");
        // As in showSelfAssEntry, the generated rows are flagged changed although the model-level
        // flag was reset.
        entryEntities.forEach(entryEntity -> {
            entryEntity.getDataEntityState().setBizChanged(Boolean.TRUE);
            entryEntity.getDataEntityState().setDirty(Boolean.TRUE);
            entryEntity.getDataEntityState().setPushChanged(Boolean.TRUE);
        });
    }

    /**
     * Returns the row indexes 0 to rowCount minus 1, for example 3 gives {0, 1, 2} and 0 gives an
     * empty array.
     */
    private int[] getIntArray(int rowCount) {
        final int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    private boolean isBasedOnGrade() {
        final String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        // Any basedon value other than the LEVEL code, including an empty one, counts as
        // grade-based.
        return !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
    }

    /**
     * 查看所在评审安排评审打分详情
     *
     */
    private void showEvaluationDetails() {
        // Builds the parameter map for the evaluation preview of the selected reviewer row and
        // stops silently when no rank standard is set or no review setting matches the applied
        // rank.
        final long rankStdId = this.getModel().getDataEntity(true).getLong("promoentry.rankstd.id");
        if (rankStdId == 0) {
            return;
        }
        final boolean isBasedOnGrade = this.isBasedOnGrade();
        // Review setting rows store the rank in versioned fields (jobgradev, joblevelv), while
        // ability rows and the promotion entry use plain fields, so three field names are chosen
        // here.
        final String rankStdField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
        final String rankStdAblField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        final String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";
        final Map<String, Object> customParams = new HashMap<>(16);
        final DynamicObject promoEntryDy = this.getModel().getDataEntity().getDynamicObject("promoentry");
        final String caption = ResManager.loadKDString("评审评议", "JobAssessApplyCommonPlugin_0", "tdc-tjga-formplugin", new Object[0]);
        final QFilter qFilter = new QFilter("id", "=", rankStdId);
        // The query filters on a single id and takes element 0 of the result array.
        final DynamicObject rankStdDy = IRankStandardDomainService.getInstance().queryRankStandards("", new QFilter[]{qFilter})[0];
        final long applyJobGradeId = promoEntryDy.getLong(supField);
        final DynamicObjectCollection rankstdrEntryDyCol = rankStdDy.getDynamicObjectCollection("rankstdrentry");
        // Only review setting rows for the applied rank are kept; the first of them supplies
        // issumscore and judgeevalway below.
        final List<DynamicObject> rankstdrEntryDys = rankstdrEntryDyCol.stream().filter((rankstdrEntryDy) -> {
            return rankstdrEntryDy.getLong(rankStdField) == applyJobGradeId;
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(rankstdrEntryDys)) {
            return;
        }

        final DynamicObjectCollection rankstdAblEntryDyCol = rankStdDy.getDynamicObjectCollection("rankstdablentry");
        final List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>(rankstdAblEntryDyCol.size());
        final boolean isweighton = rankStdDy.getBoolean("isweighton");
        // Ability rows for the applied rank become CapItemEvalParamInfo objects, which are
        // serialized for the preview and also weight the total score.
        rankstdAblEntryDyCol.stream().filter((rankstdAblEntryDy) -> {
            return rankstdAblEntryDy.getLong(rankStdAblField) == applyJobGradeId;
        }).forEach((rankstdAblEntryDy) -> {
            this.formatCapItemEvalParamInfos(isweighton, rankstdAblEntryDy, capItemEvalParamInfos);
        });

        customParams.put("caption", caption);
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("isweighton", isweighton);
        customParams.put("issumscore", rankstdrEntryDys.get(0).get("issumscore"));
        customParams.put("reviewformv", promoEntryDy.getString("reviewform.id"));
        customParams.put("judgeevalway", rankstdrEntryDys.get(0).get("judgeevalway"));

        // The current row of reviewevaluateentry chooses the reviewer, result and overall comment;
        // the same index is read again in showHandlerAndTime.
        final int selectRow = this.getModel().getEntryCurrentRowIndex("reviewevaluateentry");
        final Long applyBillId = this.getModel().getDataEntity().getLong("id");
        customParams.put("applyBillId", applyBillId);

        // 评议专家并返回评议专家id
        final long resoerId = getResOerId(selectRow, customParams);
        customParams.put("fromPage", "tjga_evaluation");
        customParams.put("operationStatusView", "1");
        // 如果是岗位晋升，传入评审安排通知信息
        customParams.put("examScheduleInfo", this.cacheExamScheduleInfo());
        // computeTotalScore needs the reviewer id from getResOerId, so it runs after it; allScore
        // is added to the map only when a score total can be computed.
        this.showHandlerAndTime(customParams);
        this.computeTotalScore(resoerId, promoEntryDy, capItemEvalParamInfos, isweighton, customParams);
        final Object examResObj = this.getModel().getValue("examres", selectRow);
        // The pass result maps to radio value "1" and the no-pass result to "2"; any other result
        // leaves radiogroupfield out of the map.
        if (DeciderResultEnum.PASS.getValue().equals(examResObj)) {
            customParams.put("radiogroupfield", "1");
        } else if (DeciderResultEnum.NOPASS.getValue().equals(examResObj)) {
            customParams.put("radiogroupfield", "2");
        }
        final OrmLocaleValue examOverallOlv = (OrmLocaleValue) this.getModel().getValue("examoverall", selectRow);
        if (null != examOverallOlv) {
            customParams.put("textareafield", examOverallOlv.getLocaleValue());
        }
        // The serialized map is cached through the rank standard service before the preview opens,
        // and the same map is also passed to the preview directly.
        IRankStandardApplicationService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));
        ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", customParams, true);
    }

    private String cacheExamScheduleInfo() {
        String entityId = this.getView().getEntityId();
        // 判断出是要申报的普通岗位，返回为空
        if (!HRStringUtils.equals(entityId, "tjga_cerapply")) {
            return null;
        }
        Long id = this.getModel().getDataEntity().getLong("id");
        // The schedule is looked up by this bill's id as the assessment application id.
        DynamicObject examSchedule = ExamArrangeRepository.queryExamArrangeByAssessApplyId(id,
                "id,reviewmode,reviewvenue,reviewduration,reviewtime,reviewstarttime");
        // 判断是否发现实体为null
        if (HRObjectUtils.isEmpty(examSchedule)) {
            return null;
        }

        // Keys are added only for non-empty values, so a duration of 0 or a missing start time is
        // omitted rather than sent as a zero.
        Map<String, Object> scheduleInfo = new HashMap<>(16);
        // 评审安排信息
        String reviewmodeName = examSchedule.getString("reviewmode.name");
        if (HRStringUtils.isNotEmpty(reviewmodeName)) {
            scheduleInfo.put("exammode", reviewmodeName);
        }
        String reviewvenue = examSchedule.getString("reviewvenue");
        if (HRStringUtils.isNotEmpty(reviewvenue)) {
            scheduleInfo.put("examdes", reviewvenue);
        }
        int reviewduration = examSchedule.getInt("reviewduration");
        if (reviewduration != 0) {
            scheduleInfo.put("exampart", reviewduration);
        }
        Date examStartDate = examSchedule.getDate("reviewstarttime");
        if (examStartDate != null) {
            // The start time is sent as epoch milliseconds.
            scheduleInfo.put("examtime", examStartDate.getTime());
        }
        Long reviewModeId = examSchedule.getLong("reviewmode.id");
        // The review process text comes from the review mode record, read separately by the
        // schedule's review mode id.
        DynamicObject reviewMode = ReviewModeRepository.queryReviewModeById("reviewprocess", reviewModeId);
        if (reviewMode != null) {
            scheduleInfo.put("examflow", reviewMode.getString("reviewprocess"));
        }
        return SerializationUtils.toJsonString(scheduleInfo);
    }

    private long getResOerId(int selectRow, Map<String, Object> customParams) {
        // The reviewer is taken from the first filled column in this order: employee, member,
        // system user; the same id goes into both resoerId and empresoerId.
        DynamicObject employeeDyn = (DynamicObject) this.getModel().getValue("employeeid", selectRow);
        DynamicObject memDyn = (DynamicObject) this.getModel().getValue("exammem", selectRow);
        DynamicObject sysDyn = (DynamicObject) this.getModel().getValue("examsysuser", selectRow);
        // When none of the three columns is filled, the map stays untouched and 0 is returned.
        long resoerId = 0;
        if (null != employeeDyn) {
            resoerId = employeeDyn.getLong("id");
            customParams.put("resoerId", resoerId);
            customParams.put("empresoerId", resoerId);
            // 评审考评意见
            customParams.put("examAssessId", this.getExamAssessId(resoerId));
        } else if (null != memDyn) {
            resoerId = memDyn.getLong("id");
            customParams.put("resoerId", resoerId);
            customParams.put("empresoerId", resoerId);
            // 评审考评意见
            customParams.put("examAssessId", this.getExamAssessId(resoerId));
        } else if (null != sysDyn) {
            resoerId = sysDyn.getLong("id");
            customParams.put("resoerId", resoerId);
            customParams.put("empresoerId", resoerId);
            // 评审考评意见
            customParams.put("examAssessId", this.getExamAssessId(resoerId));
        }
        return resoerId;
    }

    /**
     * Adds one evaluation parameter for an ability row, carrying item, root group, rank and
     * weight.
     */
    private void formatCapItemEvalParamInfos(boolean isweighton, DynamicObject rankstdAblEntryDy, List<CapItemEvalParamInfo> capItemEvalParamInfos) {
        final DynamicObject capacityItem = rankstdAblEntryDy.getDynamicObject("capitemv");
        final DynamicObject caprankv = rankstdAblEntryDy.getDynamicObject("caprankv");
        // 不显示能力等级为空的
        if (null != caprankv && caprankv.getLong("id") == 1234567123456712345L) {
            return;
        }
        // 未启用权重时为-1
        final Integer weight = isweighton ? rankstdAblEntryDy.getInt("weight") : -1;
        // 封装能力项评价参数
        capItemEvalParamInfos.add(new CapItemEvalParamInfo(capacityItem.getLong("id"), capacityItem.getString("name"),
                rankstdAblEntryDy.getLong("rootgroup.id"), rankstdAblEntryDy.getString("rootgroup.name"),
                caprankv == null ? 0L : caprankv.getLong("id"), caprankv == null ? "" : caprankv.getString("rankname"),
                caprankv == null ? "" : caprankv.getString("groupsubdefinition"), weight));
    }

    private void showHandlerAndTime(Map<String, Object> customParams) {
        // Fills handler name and time only for rows handled by a system user, for example "name
        // number" and the truncated date of the end time, or "-" when either part is empty.
        final int selectRow = this.getModel().getEntryCurrentRowIndex("reviewevaluateentry");
        final DynamicObject examSysUser = (DynamicObject) this.getModel().getValue("examsysuser", selectRow);
        final Date endTime = (Date) this.getModel().getValue("endtime", selectRow);
        if (null != examSysUser) {
            final String handlerName = examSysUser.getString("name");
            final String handlerNumber = examSysUser.getString("number");
            final String handleTime = HRDateTimeUtils.getTrancateDateFromDate(endTime);
            final String showHandlerName = (StringUtils.isEmpty(handlerName) ? "-" : (handlerName + " " + handlerNumber));
            final String showHandleTime = StringUtils.isEmpty(handleTime) ? "-" : handleTime;
            customParams.put("showHandlerName", showHandlerName);
            customParams.put("showHandleTime", showHandleTime);
        }
    }

    /**
     * Sums the stored scores of the reviewer's sub-entries and puts the total as allScore; review
     * types other than 20 and 40 add nothing.
     */
    private void computeTotalScore(long roserId, DynamicObject promoEntryDy, List<CapItemEvalParamInfo> capItemEvalParamInfos, boolean isweighton, Map<String, Object> customParams) {
        // The bill is reloaded from storage, so the total reflects saved scores, not unsaved edits
        // on screen.
        final DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("", this.getModel().getDataEntity().getLong("id"));
        final DynamicObjectCollection jobExamEntryDyCol = applyBillDy.getDynamicObjectCollection("reviewevaluateentry");
        final List<DynamicObject> jobExamEntryDyLists = jobExamEntryDyCol.stream().filter((jobExamEntryDy) -> {
            // A row matches when any of its three reviewer fields equals the id; only the first
            // match is scored.
            return roserId != 0L && (jobExamEntryDy.getLong("employeeid.id") == roserId || jobExamEntryDy.getLong("exammem.id") == roserId || jobExamEntryDy.getLong("examsysuser.id") == roserId);
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(jobExamEntryDyLists)) {
            return;
        }
        final DynamicObject jobExamEntryDy = jobExamEntryDyLists.get(0);
        final DynamicObjectCollection reviewEvaluateSubEntryDyCol = jobExamEntryDy.getDynamicObjectCollection("reviewevaluatesubentry");
        final long reviewformId = TjgaObjectUtils.getLongValOfObject(promoEntryDy.getLong("reviewform.id"));
        // No review form or no scored sub-entries means no total.
        if (reviewformId == 0L || reviewEvaluateSubEntryDyCol.size() <= 0) {
            return;
        }
        final DynamicObject reviewform = IReviewFormDomainService.getInstance().queryReviewFormById("", reviewformId);
        final String reviewType = reviewform.getString("reviewtype");
        // 评审类型 20：按分值评分，40：按等级评分
        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType()) || HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
            BigDecimal allScore = BigDecimal.ZERO;
            // Items are keyed by capability item id; for duplicate ids the first item is kept.
            final Map<Long, CapItemEvalParamInfo> capItemIdToInfoMaps = capItemEvalParamInfos.stream().collect(Collectors.toMap(CapItemEvalParamInfo::getCapItemId, Function.identity(), (k1, k2) -> {
                return k1;
            }));
            BigDecimal score;
            for (final DynamicObject reviewEvaluateSubEntryDy : reviewEvaluateSubEntryDyCol) {
                if (isweighton) {
                    final CapItemEvalParamInfo capItemEvalParamInfo = capItemIdToInfoMaps.get(reviewEvaluateSubEntryDy.getLong("capitemvid.id"));
                    // Sub-entries without capability info from the rank standard are left out of
                    // the total.
                    if (capItemEvalParamInfo == null) {
                        continue;
                    }
                    final Integer weight = capItemEvalParamInfo.getWeight();
                    if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
                        // Rank scoring: ranknum times the form's scoreweight times the item
                        // weight, over 100, rounded half-up to 2 places; for example 3 × 10 × 30 /
                        // 100 = 9.00.
                        score = reviewEvaluateSubEntryDy.getBigDecimal("ranknum").multiply(new BigDecimal(reviewform.getInt("scoreweight"))).multiply(new BigDecimal(weight)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                    } else {
                        // Score scoring: score times weight over 100, rounded half-up to the scale
                        // named by the form's decimal setting; for example 85 × 40 / 100 = 34.
                        score = reviewEvaluateSubEntryDy.getBigDecimal("score").multiply(new BigDecimal(weight)).divide(new BigDecimal(100), Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(reviewform.getString("decimal"))), RoundingMode.HALF_UP);
                    }
                } else {
                    // Without weights the raw rank number or score is summed as is.
                    score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType()) ? reviewEvaluateSubEntryDy.getBigDecimal("ranknum") : reviewEvaluateSubEntryDy.getBigDecimal("score");
                }
                if (Objects.nonNull(score)) {
                    allScore = allScore.add(score);
                }
            }
            // A total of exactly zero is left out, so the preview cannot tell a zero total from no
            // total.
            if (allScore.compareTo(BigDecimal.ZERO) != 0) {
                customParams.put("allScore", allScore.toString());
            }
        }
    }

    /**
     * Finds the assessment record of this bill for the reviewer id, matching it as employee,
     * member or system user reviewer.
     */
    private String getExamAssessId(long resoerId) {
        long applyBillId = this.getModel().getDataEntity().getLong("id");
        // 查询条件
        final QFilter applyQFilter = new QFilter("assessapply", "=", applyBillId);
        final QFilter roserQFilter = new QFilter("empresoer", "=", resoerId);
        final QFilter memberQFilter = new QFilter("cttresoer", "=", resoerId);
        final QFilter secUserQFilter = new QFilter("secuser", "=", resoerId);
        final DynamicObject dynamicObject = ExamineAssessRepository.queryOneExamineAssess("id",
                new QFilter[]{applyQFilter, roserQFilter.or(memberQFilter).or(secUserQFilter)});
        // Returns the record id as a string, or an empty string when no record matches.
        return dynamicObject == null ? "" : dynamicObject.getString("id");
    }
}
