/*
 * Drives the edit page of a review-assessment bill, where a judge scores one applicant against a
 * rank standard and submits the result. When data is bound, it finds the standard's rows for the
 * applicant's target grade or level and builds the capability items. It also totals any earlier
 * scores and opens an embedded evaluation form, passing everything through custom parameters. The
 * embedded form's page id is kept in the page cache, so that on submit the judge's answers can be
 * read back from it and its sub-views. On submit, the bill's status and judge are also checked
 * again, and the answers are serialized into an operation variable. After a successful submit the
 * page refreshes. When the page opens, the caption gets the applicant's name, and dirty flags on
 * the entries are set after load and cleared before close.
 */
package kd.tdc.tjga.formplugin.web.examineassess;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tjga.business.application.formservice.TjgaFormService;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;
import kd.tdc.tjga.business.application.service.RankStdService;
import kd.tdc.tjga.business.domain.baseconfig.ReviewModeRepository;
import kd.tdc.tjga.business.domain.baseconfig.service.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.baseconfig.service.IReviewFormDomainService;
import kd.tdc.tjga.business.domain.examassess.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.ExamResultEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.JudgeEvalWayEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewStarEntityEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.CollectionUtils;

public final class ExamineAssessBillEdit extends HRDataBaseEdit implements TipsListener {
    private static final Log LOGGER = LogFactory.getLog(ExamineAssessBillEdit.class);

    /**
     * Page-cache key under which beforeBindData stores the embedded evaluation form's page id, so
     * that beforeDoOperation can find that view again.
     */
    private static final String EVALUATION_PAGEID = "evaluation-pageid";

    /**
     * Field key of a radio group; it is read both from the evaluation view (pass/fail result) and
     * from each capability-item view (option answer).
     */
    private static final String RADIO_GROUP_FIELD = "radiogroupfield";

    /**
     * Returns true for every basis other than the level code, including a blank or missing basis,
     * so grade fields are the default. This choice decides which rank-standard columns
     * beforeBindData matches against.
     */
    private boolean isBasedOnGrade() {
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        return !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
    }

    /**
     * Builds all parameters for the embedded evaluation form and shows it in the container, or
     * hides the right-hand area when the standard has no row for the applicant's target grade or
     * level.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        boolean isBasedOnGrade = isBasedOnGrade();
        // The three field paths switch together: on a grade basis the standard rows, the ability
        // rows and the applied-for value are all read from grade columns, and on a level basis all
        // from level columns. Mixing them would make the id comparisons below never match.
        String rankStdField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
        String rankStdAblField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";

        TjgaFormService.showHeadBillCard(this.getView(), "assessapply.billno", "org.name");

        // 设置面板
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_evaluation");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("evaluationpanelap");
        Map<String, Object> customParams = new HashMap<>(16);

        DynamicObject promoEntryDy = this.getModel().getDataEntity().getDynamicObject("promoentry");
        String caption = ResManager.loadKDString("评审评议", "ExamineAssessBillEdit_0", "tdc-tjga-formplugin");

        // Loads the rank standard referenced by the promotion entry and uses the first result of
        // the query.
        DynamicObject rankStdDy =
            IRankStandardDomainService.getInstance().queryRankStandards("", new QFilter[] {new QFilter("id", "=", promoEntryDy.getLong("rankstd.id"))})[0];

        long applyJobGradeId = promoEntryDy.getLong(supField);
        DynamicObjectCollection rankstdrEntryDyCol = rankStdDy.getDynamicObjectCollection("rankstdrentry");
        // Keeps only the standard rows whose grade or level id equals the one the applicant is
        // applying for. The first of these later supplies issumscore and judgeevalway.
        List<DynamicObject> rankstdrEntryDys =
            rankstdrEntryDyCol.stream().filter(rankstdrEntryDy -> rankstdrEntryDy.getLong(rankStdField) == applyJobGradeId).collect(Collectors.toList());
        // With no matching row there is nothing to evaluate, so the evaluation panel is never
        // opened and no parameters are cached.
        if (CollectionUtils.isEmpty(rankstdrEntryDys)) {
            this.getView().setVisible(Boolean.FALSE, "examinerightflexap");
            return;
        }
        DynamicObjectCollection rankstdAblEntryDyCol = rankStdDy.getDynamicObjectCollection("rankstdablentry");
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>(rankstdAblEntryDyCol.size());
        boolean isweighton = rankStdDy.getBoolean("isweighton");
        // Collects one CapItemEvalParamInfo per ability row for the applied grade or level. Rows
        // whose capability rank has one fixed id are left out. A missing rank becomes id 0 and
        // empty strings.
        rankstdAblEntryDyCol.stream().filter(rankstdAblEntryDy -> rankstdAblEntryDy.getLong(rankStdAblField) == applyJobGradeId).forEach(rankstdAblEntryDy -> {
            DynamicObject capacityItem = rankstdAblEntryDy.getDynamicObject("capitemv");
            DynamicObject caprankv = rankstdAblEntryDy.getDynamicObject("caprankv");
            if (caprankv != null && caprankv.getLong("id") == 1234567123456712345L) {
                return;
            }
            // The weight is -1 when weighting is off, so a consumer can tell "no weight" apart
            // from a real weight of 0.
            Integer weight = isweighton ? rankstdAblEntryDy.getInt("weight") : -1;
            capItemEvalParamInfos.add(new CapItemEvalParamInfo(capacityItem.getLong("id"), capacityItem.getString("name"), rankstdAblEntryDy.getLong("rootgroup.id"),
                rankstdAblEntryDy.getString("rootgroup.name"), caprankv == null ? 0L : caprankv.getLong("id"), caprankv == null ? "" : caprankv.getString("rankname"),
                caprankv == null ? "" : caprankv.getString("groupsubdefinition"), weight));
        });
        customParams.put("caption", caption);
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        // 是否启用权重
        customParams.put("isweighton", isweighton);
        customParams.put("issumscore", rankstdrEntryDys.get(0).get("issumscore"));
        // 评分表单
        customParams.put("reviewformv", promoEntryDy.getLong("reviewform.id"));
        // 判定评审方式
        customParams.put("judgeevalway", rankstdrEntryDys.get(0).get("judgeevalway"));
        // 申请单id
        customParams.put("applyBillId", this.getModel().getDataEntity().getDynamicObject("assessapply").getLong("id"));
        // Chooses whose person id identifies the judge. Empresoer is used when set. Otherwise
        // cttresoer is used when its id is non-zero, and secuser is used otherwise. For example,
        // with empresoer empty and cttresoer.id 0, the secuser id is used. The same chain is
        // repeated in beforeDoOperation and must stay identical.
        long empresoerId = this.getModel().getValue("empresoer") == null
            ? (this.getModel().getDataEntity().getLong("cttresoer.id") == 0L ? this.getModel().getDataEntity().getLong("secuser.id")
                : this.getModel().getDataEntity().getLong("cttresoer.id"))
            : this.getModel().getDataEntity().getLong("empresoer.id");
        // 人员所属
        customParams.put("empresoerId", empresoerId);
        // 从哪里打开的面板
        customParams.put("fromPage", "tjga_evaluation");
        // 当前单据id
        customParams.put("examAssessId", this.getModel().getValue("id") + "");

        // 处理人，处理时间
        String handlerName = this.getModel().getDataEntity().getString("handler.name");
        String handlerNumber = this.getModel().getDataEntity().getString("handler.number");
        Date handleTime = this.getModel().getDataEntity().getDate("handletime");
        // Shows "name number" for the handler, or "-" when there is no handler name. The time is
        // formatted with the field settings of this entity's handletime field.
        String showHandlerName = StringUtils.isEmpty(handlerName) ? "-" : (handlerName + " " + handlerNumber);
        String showHandleTime = null == handleTime ? "-"
            : HRInteDateTimeUtil.formatDate(this.getView().getEntityId(), "handletime", handleTime);
        customParams.put("showHandlerName", showHandlerName);
        customParams.put("showHandleTime", showHandleTime);

        // 汇总当前评委已有的评审得分
        DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("", this.getModel().getDataEntity().getDynamicObject("assessapply").getLong("id"));
        DynamicObjectCollection jobExamEntryDyCol = applyBillDy.getDynamicObjectCollection("reviewevaluateentry");
        List<DynamicObject> jobExamEntryDyLists = jobExamEntryDyCol.stream().filter(jobExamEntryDy1 -> jobExamEntryDy1.getLong("employeeid.id") == empresoerId
            || jobExamEntryDy1.getLong("exammem.id") == empresoerId || jobExamEntryDy1.getLong("examsysuser.id") == empresoerId).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(jobExamEntryDyLists)) {
            DynamicObject jobExamEntryDy = jobExamEntryDyLists.get(0);
            DynamicObjectCollection reviewEvaluateSubEntryDyCol = jobExamEntryDy.getDynamicObjectCollection("reviewevaluatesubentry");
            long reviewformId = TjgaObjectUtils.getLongValOfObject(promoEntryDy.getLong("reviewform.id"));
            // Totals are only computed when a review form is set and the judge already has
            // sub-entries. Only review types "20" and "40" are summed, and other types leave
            // allScore unset.
            if (reviewformId != 0L && reviewEvaluateSubEntryDyCol.size() > 0) {
                DynamicObject reviewform = IReviewFormDomainService.getInstance().queryReviewFormById("", reviewformId);
                String reviewType = reviewform.getString("reviewtype");
                if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
                    || HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
                    // Indexes capability items by id. When two share an id the first one is kept,
                    // so duplicate items do not throw.
                    Map<Long, CapItemEvalParamInfo> capItemIdToInfoMaps =
                        capItemEvalParamInfos.stream().collect(Collectors.toMap(CapItemEvalParamInfo::getCapItemId, Function.identity(), (k1, k2) -> k1));

                    BigDecimal allScore = BigDecimal.ZERO;
                    CapItemEvalParamInfo capItemEvalParamInfo;
                    for (int i = 0; i < reviewEvaluateSubEntryDyCol.size(); i++) {
                        DynamicObject reviewEvaluateSubEntryDy = reviewEvaluateSubEntryDyCol.get(i);
                        BigDecimal score;
                        // With weighting on, type "20" uses score × weight / 100, rounded to the
                        // form's configured decimal places. For example, score 80 and weight 30
                        // give 24. Type "40" uses ranknum × scoreweight × weight / 100. For
                        // example, 4 × 20 × 50 / 100 = 40. With weighting off, the raw score or
                        // ranknum is added as it is.
                        if (isweighton) {
                            capItemEvalParamInfo = capItemIdToInfoMaps.get(reviewEvaluateSubEntryDy.getLong("capitemvid.id"));
                            // 能力项无对应的评价信息时不计入总分
                            if (capItemEvalParamInfo == null) {
                                continue;
                            }
                            Integer weight = capItemEvalParamInfo.getWeight();
                            // 评分按评审表单的小数位数计算
                            score =
                                HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
                                    ? reviewEvaluateSubEntryDy.getBigDecimal("score").multiply(new BigDecimal(weight))
                                        .divide(new BigDecimal(100),
                                            Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(reviewform.getString("decimal"))), RoundingMode.HALF_UP)
                                    : reviewEvaluateSubEntryDy.getBigDecimal("ranknum").multiply(new BigDecimal(reviewform.getInt("scoreweight")))
                                        .multiply(new BigDecimal(weight)).divide(new BigDecimal(100));
                        } else {
                            score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ? reviewEvaluateSubEntryDy.getBigDecimal("score")
                                : reviewEvaluateSubEntryDy.getBigDecimal("ranknum");
                        }
                        // Null scores (unanswered items) are skipped rather than added.
                        if (Objects.nonNull(score)) {
                            allScore = allScore.add(score);
                        }
                    }
                    // A total of exactly zero is not passed on, so the evaluation form cannot tell
                    // "no score" from "scored zero". Otherwise the total goes out with two
                    // decimals, rounded half-up; for example, 24.005 becomes "24.01".
                    if (allScore.compareTo(BigDecimal.ZERO) != 0) {
                        customParams.put("allScore", allScore.setScale(2, RoundingMode.HALF_UP).toString());
                    }
                }
            }
        }

        // The parameters are cached as JSON at this point, so operationStatusView and
        // examScheduleInfo, added below, are not part of the cached copy.
        IRankStandardApplicationService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));
        // If the application is broken up, or this review is terminated or already examined, the
        // bill is shown in audit state and submit is hidden. The evaluation form gets
        // operationStatusView "1".
        if (HRStringUtils.equals(this.getModel().getDataEntity().getString("assessapply.assessstatus"), AssessStatusEnum.BREAKUP.getValue())
            || HRStringUtils.equals(this.getModel().getDataEntity().getString("examinestatus"), ExamStatusEnum.ALREADY_TERMINATE.getValue())
            || HRStringUtils.equals(this.getModel().getDataEntity().getString("examinestatus"), ExamStatusEnum.ALREADY_EXAM.getValue())) {
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
            this.getView().setVisible(Boolean.FALSE, "submit");
            customParams.put("operationStatusView", "1");
        }
        customParams.put("examScheduleInfo", this.cacheExamScheduleInfo());
        formShowParameter.setCustomParams(customParams);
        // Stores the evaluation page id before showing the form. beforeDoOperation relies on it to
        // reach the judge's inputs on submit.
        this.getView().getPageCache().put(EVALUATION_PAGEID, formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds a JSON object of the review schedule's mode name, venue, duration, start time (epoch
     * milliseconds) and review process. Each key is only added when its value is non-empty or
     * non-zero. For example, a duration of 0 omits exampart.
     */
    private String cacheExamScheduleInfo() {
        String pageId = this.getView().getPageId();
        DynamicObject examSchedule;
        // On the schedule page itself, the data entity is the schedule. Everywhere else the
        // schedule is reached through the examschedule reference.
        if (HRStringUtils.equals(pageId, "tjga_examschedule")) {
            examSchedule = this.getModel().getDataEntity();
        } else {
            examSchedule = this.getModel().getDataEntity().getDynamicObject("examschedule");
        }
        Map<String, Object> scheduleInfo = new HashMap<>(16);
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
            scheduleInfo.put("examtime", examStartDate.getTime());
        }
        Long reviewModeId = examSchedule.getLong("reviewmode.id");
        // Loads only the reviewprocess field of the review mode. examflow is added only when the
        // mode is found.
        DynamicObject reviewMode = ReviewModeRepository.queryReviewModeById("reviewprocess", reviewModeId);
        if (reviewMode != null) {
            scheduleInfo.put("examflow", reviewMode.getString("reviewprocess"));
        }
        return SerializationUtils.toJsonString(scheduleInfo);
    }

    /**
     * Re-reads this bill from the database just before submit and cancels the operation with a
     * message if it is gone, its status is no longer "10", or its secuser is no longer the current
     * user. The null check must come first, because both later checks read the loaded object.
     */
    private boolean validator(BeforeDoOperationEventArgs args) {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // 失效判断
        QFilter filter = new QFilter("id", "=", pkValue);
        DynamicObject dynamicObject = ExamineAssessRepository.queryOneExamineAssess("examinestatus,secuser", new QFilter[] {filter});
        if (dynamicObject == null) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("您已不是当前单据的处理人，无法操作该单据。", "ExamineAssessBillEdit_7", "tdc-tjga-formplugin"));
            return false;
        }
        // Comparing "10" against the possibly-null status string keeps a blank status from
        // throwing; it simply fails the check.
        if (!ExamStatusEnum.WAIT_EXAM.getValue().equals(dynamicObject.getString("examinestatus"))) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败，该单据评定状态已更新，请重新打开页面。", "ExamineAssessBillEdit_1", "tdc-tjga-formplugin"));
            return false;
        }

        // Compares the current user's id with the judge stored in the database, not with the copy
        // on screen. A judge reassigned after the page opened is therefore caught.
        if (RequestContext.get().getCurrUserId() != dynamicObject.getDynamicObject("secuser").getLong("id")) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败，该单据的评委发生变化，请重新打开页面。", "ExamineAssessBillEdit_2", "tdc-tjga-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 前置打开表单事件
     *
     * @param args
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Derives the bill id from the show parameter: a String is parsed (non-numeric text
        // throws), a Long is used as is, and anything else counts as 0, meaning a new bill. Only
        // an existing bill gets a caption with the applicant's user name, read from its
        // application bill.
        BillShowParameter showParameter = (BillShowParameter)args.getFormShowParameter();
        if (null != showParameter) {
            Object pkIdObj = showParameter.getPkId();
            Long pkId;
            if (pkIdObj instanceof String) {
                pkId = Long.valueOf(String.valueOf(pkIdObj));
            } else if (pkIdObj instanceof Long) {
                pkId = (Long)pkIdObj;
            } else {
                pkId = 0L;
            }
            // 根据单据id是否为0判断是否为新增页面
            if (0L != pkId.longValue()) {
                QFilter qFilter = new QFilter("id", "=", pkId);
                DynamicObject examineAssessDy = ExamineAssessRepository.queryOneExamineAssess("id,assessapply", new QFilter[] {qFilter});
                // 根据申请单id获取用户名称
                DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("secuser", examineAssessDy.get("assessapply.id"));
                String applySecUserName = applyBillDy.getString("secuser.name");
                if (HRStringUtils.isNotEmpty(applySecUserName)) {
                    String caption = ResManager.loadKDString("评审评议-{0}", "ExamineAssessBillEdit_3", "tdc-tjga-formplugin", applySecUserName);
                    showParameter.setCaption(caption);
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
        // Marks every self-assessment and application-material row as changed and dirty. Rows
        // loaded from the database would otherwise be treated as unchanged and not written back on
        // save.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 标记分录已变更，以便保存时生效
        DynamicObjectCollection selfassEntryDyCol = dataEntity.getDynamicObjectCollection("selfassentry");
        selfassEntryDyCol.forEach(selfassEntryDy -> {
            selfassEntryDy.getDataEntityState().setBizChanged(true);
            selfassEntryDy.getDataEntityState().setDirty(true);
            selfassEntryDy.getDataEntityState().setPushChanged(true);
        });
        DynamicObjectCollection applyMaterialEntryDyCol = dataEntity.getDynamicObjectCollection("applymaterialentry");
        applyMaterialEntryDyCol.forEach(applyMaterialEntryDy -> {
            applyMaterialEntryDy.getDataEntityState().setBizChanged(true);
            applyMaterialEntryDy.getDataEntityState().setDirty(true);
            applyMaterialEntryDy.getDataEntityState().setPushChanged(true);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "viewstdinfo")) {
            Long.valueOf(this.getModel().getDataEntity(true).getLong("promoentry.rankstd.id"));
            RankStdService.viewRankStdInfo(this.getView());
        } else if (HRStringUtils.equals(operateKey, "submit")) {
            // 评审意见
            IFormView evaluationView = this.getView().getView(this.getView().getPageCache().get(EVALUATION_PAGEID));
            String opinion = (String)evaluationView.getModel().getValue("textareafield");
            // Opinions longer than 255 characters are rejected before the database checks, so the
            // bill is not re-read for an input that will fail anyway.
            if (StringUtils.isNotEmpty(opinion) && opinion.length() > 255) {
                this.getView().showErrorNotification(ResManager.loadKDString("评审意见输入超过最大长度限制。", "ExamineAssessBillEdit_6", "tdc-tjga-formplugin"));
                args.setCancel(true);
                return;
            }
            //失效判断
            if (!validator(args)) {
                return;
            }

            String assessResult = (String)evaluationView.getModel().getValue(RADIO_GROUP_FIELD);
            // A non-empty radio value of "1" maps to pass and any other non-empty value to
            // no-pass. An empty value is passed on unchanged.
            if (HRStringUtils.isNotEmpty(assessResult)) {
                assessResult = HRStringUtils.equals((String)evaluationView.getModel().getValue(RADIO_GROUP_FIELD), "1") ? ExamResultEnum.PASS.getValue() : ExamResultEnum.NO_PASS.getValue();
            }
            // 指标项评价
            String judgeEvalWay = (String)evaluationView.getFormShowParameter().getCustomParam("judgeevalway");
            List<CapItemEvalParamInfo> capItemEvalParamInfos = TjgaObjectUtils.getObjectsFromJSONStr((String)evaluationView.getFormShowParameter().getCustomParam("capItemEvalParamInfos"), CapItemEvalParamInfo.class);
            // A TreeMap keyed by each item view's seq keeps the collected results in ascending seq
            // order, whatever order the item list has. Two views with the same seq would leave
            // only the last one.
            Map<Integer, Object> capItemViewMaps = new TreeMap<>();
            if (HRStringUtils.equals(judgeEvalWay, JudgeEvalWayEnum.EVALUATION_ITEM_GENERAL.getValue())) {
                // Each capability item's sub-view is found in the evaluation form's page cache
                // under the item id as a string. The item's info object is attached to that view
                // so it can be read back in the result loop.
                capItemEvalParamInfos.forEach(capItemEvalParamInfo -> {
                    String capItemId = capItemEvalParamInfo.getCapItemId().toString();
                    IFormView capItemView = evaluationView.getView(evaluationView.getPageCache().get(capItemId));
                    int seq = Integer.parseInt((String)capItemView.getFormShowParameter().getCustomParam("seq"));
                    capItemView.getFormShowParameter().setCustomParam("capItemEvalParamInfo", capItemEvalParamInfo);
                    capItemViewMaps.put(seq, capItemView);
                });
            }

            // 收集数据
            Map<String, Object> optionParamsMaps = Maps.newHashMapWithExpectedSize(16);
            // 指标项评价方式
            optionParamsMaps.put("judgeevalway", judgeEvalWay);
            // 评审结果
            optionParamsMaps.put("assessResult", assessResult);
            // 评审意见
            optionParamsMaps.put("opinion", opinion);
            // Same judge-id chain as in beforeBindData: empresoer, then a non-zero cttresoer, then
            // secuser.
            long empresoerId = this.getModel().getValue("empresoer") == null
                ? (this.getModel().getDataEntity().getLong("cttresoer.id") == 0L ? this.getModel().getDataEntity().getLong("secuser.id")
                    : this.getModel().getDataEntity().getLong("cttresoer.id"))
                : this.getModel().getDataEntity().getLong("empresoer.id");
            // 人员所属
            optionParamsMaps.put("empresoer.id", empresoerId);
            // Per-item results are only gathered for the item-by-item evaluation way. Otherwise
            // only the overall result, opinion and judge id are sent.
            if (HRStringUtils.equals(judgeEvalWay, JudgeEvalWayEnum.EVALUATION_ITEM_GENERAL.getValue())) {
                DynamicObject reviewformDy = evaluationView.getModel().getDataEntity(true).getDynamicObject("reviewformv");
                String reviewType = reviewformDy.getString("reviewtype");
                // 评审表单id
                optionParamsMaps.put("reviewformv.id", reviewformDy.getLong("id"));
                // 指标项评价数据
                List<Map<String, Object>> capItemViewResultMapLists = Lists.newArrayListWithCapacity(capItemViewMaps.size());
                capItemViewMaps.forEach((seq, capItemView) -> {
                    Map<String, Object> capItemViewResultMap = Maps.newHashMapWithExpectedSize(8);
                    IFormView capItemFinalView = (IFormView)capItemView;
                    CapItemEvalParamInfo capItemEvalParamInfo = (CapItemEvalParamInfo)capItemFinalView.getFormShowParameter().getCustomParam("capItemEvalParamInfo");
                    capItemViewResultMap.put("seq", seq);
                    capItemViewResultMap.put("capgroupvid", capItemEvalParamInfo.getCapacityGroupId());
                    capItemViewResultMap.put("capitemvid", capItemEvalParamInfo.getCapItemId());
                    capItemViewResultMap.put("caprankvid", capItemEvalParamInfo.getCaprankId());
                    capItemViewResultMap.put("capItemName", capItemEvalParamInfo.getCapItemName());
                    capItemViewResultMap.put("caprankName", capItemEvalParamInfo.getCaprankName());
                    //数据按评审表单方式解析
                    switch (reviewType) {
                        // 选项
                        case "10":
                            String radioGroupValue = (String)capItemFinalView.getModel().getValue(RADIO_GROUP_FIELD);
                            capItemViewResultMap.put("option", radioGroupValue);
                            break;
                        // 评分
                        case "20":
                            capItemViewResultMap.put("score", capItemFinalView.getModel().getValue("decimalfield"));
                            break;
                        // 星星评分
                        case "30":
                        case "40":
                            int starnum = reviewformDy.getInt("starnum");
                            ReviewStarEntityEnum starEntity = ReviewStarEntityEnum.getEnumByFormType(reviewType);
                            // 星级数值
                            capItemViewResultMap.put("ranknum", capItemFinalView.getPageCache().get(starEntity.getRateApPrefix() + starnum + "-value"));
                            break;
                        default:
                            break;
                    }
                    capItemViewResultMapLists.add(capItemViewResultMap);
                });
                optionParamsMaps.put("capItemViewResultMapLists", capItemViewResultMapLists);
            }
            // 填充操作所需的参数 & 数据收集
            op.getOption().setVariableValue("fieldsResultMaps", SerializationUtils.toJsonString(optionParamsMaps));

            // 将评审面板的附件上传到评审附件面板
            AttachmentPanel attachmentPanel = evaluationView.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            AttachmentPanel attachmentPanelExam = this.getControl("examattachmentpanel");
            attachmentPanelExam.upload(attachmentData);
        }
    }

    /***
     * 提交成功后刷新页面。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Refresh runs only after a successful submit, so the status, read-only state and totals
        // computed in beforeBindData are rebuilt from the saved data.
        if (HRStringUtils.equals(args.getOperateKey(), "submit") && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
        }
        Map<String, Object> scheduleInfo = new HashMap<>(16);
        scheduleInfo.put("exammode", "xxxmode");
        scheduleInfo.put("examdes", "xxxdes");
        scheduleInfo.put("examflow", "xxxflowe");
        scheduleInfo.put("exampart", "30");
        scheduleInfo.put("examtime", new Date());
        formshowParameter.getCustomParams().put("scheduleinfo", scheduleInfo);
        beforeShowTipsEvent.setFormshowParameter(formshowParameter);
    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormCommonService formCommonService = new FormCommonService();
        formCommonService.setPropertyNotDataChanged(this.getModel(), new String[] {"selfassentry", "entryentity", "deciderentry"});
    }
}
