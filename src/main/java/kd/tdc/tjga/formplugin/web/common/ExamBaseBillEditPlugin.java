/*
 * Provides the shared edit-form behaviour for review bills that link to an assessment application,
 * promotion entry and review-evaluate entry. On load it hides the termination warning panel unless
 * the bill is terminated, and it makes terminated bills other than the review schedule read-only.
 * After binding it appends the linked application's material rows and shows or hides that entry.
 * Before binding it opens an empty side preview form when review rows exist. The "viewdetails"
 * operation builds one parameter map from the rank standard, the selected reviewer's scores,
 * result and schedule data. It caches the map as JSON and slides the "tjga_evaluation" preview
 * open with it.
 */
package kd.tdc.tjga.formplugin.web.common;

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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;
import kd.tdc.tjga.business.domain.baseconfig.ReviewModeRepository;
import kd.tdc.tjga.business.domain.baseconfig.service.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.baseconfig.service.IReviewFormDomainService;
import kd.tdc.tjga.business.domain.examassess.ExamineAssessRepository;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.common.constants.CommonConstants;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * 评审详情基类
 *
 */
public final class ExamBaseBillEditPlugin extends HRDataBaseEdit {

    /**
     * Key of the termination warning panel; it is hidden on load for non-terminated bills and
     * again whenever the closewarn control is clicked.
     */
    private static final String TERMINATEDAP = "terminatedap";

    private static final String CLOSE_WARN = "closewarn";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration click() would never receive events from the closewarn control.
        addClickListeners(CLOSE_WARN);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        String examineStatus = (String) getModel().getValue("examinestatus");
        // Only the TERMINATED status keeps the warning panel visible; any other status, including
        // null, hides it.
        if (!HRStringUtils.equals(examineStatus, ExamArrangeStatusEnum.TERMINATED.getStatus())) {
            getView().setVisible(Boolean.FALSE, TERMINATEDAP);
        } else {
            // The review schedule itself stays editable even when terminated; every other page
            // using this plugin switches to view status.
            if (!"tjga_examschedule".equals(getView().getEntityId())) {
                // 已终止且不是评审安排时，将单据设置为查看态
                getView().setStatus(OperationStatus.VIEW);
            }
        }
        // 重置数据变更标识
        getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The dotted path reads the id of the referenced application; 0 means none is linked, so
        // no query runs and the material entry keeps its loaded rows and visibility.
        long assessApplyId = dataEntity.getLong("assessapply.id");

        if (assessApplyId > 0) {
            // 获取评估申请单记录
            DynamicObject applyBill = ApplyBillRepository.queryApplyBillById("", assessApplyId);
            // 申请材料展示
            formatMaterialEntry(applyBill);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        //关闭预警提示
        if (HRStringUtils.equals(CLOSE_WARN, key)) {
            this.getView().setVisible(Boolean.FALSE, TERMINATEDAP);
        }
    }

    /**
     * 格式化申请材料
     *
     * @param applyBill
     */
    private void formatMaterialEntry(DynamicObject applyBill) {
        // 将资源申请单和评估申请单的申请材料entry进行映射
        formatEntry(applyBill);
        // Visibility is decided after formatEntry has appended rows, so the entry is shown
        // whenever either the form or the application supplied at least one material row.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("applymaterialentry");
        if (CollectionUtils.isEmpty(collection)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"applymaterialentry"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"applymaterialentry"});
        }
    }

    /**
     * 将资源申请单和评估申请单的申请材料entry进行映射
     *
     * @param applyBill
     */
    private void formatEntry(DynamicObject applyBill) {
        // 申请材料分录
        DynamicObjectCollection materialEntry = applyBill.getDynamicObjectCollection("applymaterialentry");
        // 投影到评估申请单的申请材料
        DynamicObjectCollection applyMaterialEntry = this.getModel().getEntryEntity("applymaterialentry");
        // 投影赋值
        materialEntry.forEach(material -> {
            // 新增一行
            DynamicObject dyn = applyMaterialEntry.addNew();
            // 设置评估申请单的申请材料
            for (String field : CommonConstants.MATERIAL_FIELDS_ARR) {
                // Copies by identical field name, so every name in MATERIAL_FIELDS_ARR must exist
                // on both material entries; rows are appended, never replacing rows already
                // present.
                dyn.set(field, material.get(field));
            }
        });
        // 刷新
        this.getModel().updateEntryCache(applyMaterialEntry);
        this.getView().updateView(applyMaterialEntry.getDynamicObjectType().getName());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Runs before data binding, so the side panel is opened without parameters;
        // showEvaluationDetails later reopens it with full parameters.
        initPreviewForm();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("viewdetails".equals(key)) {
            // Only the "viewdetails" operation opens the scoring detail panel; all other
            // operations just run the base behaviour.
            showEvaluationDetails();
        }
    }

    private boolean isBasedOnGrade() {
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        // Any value other than the LEVEL code, including null or empty, counts as grade-based.
        return !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
    }

    /**
     * 查看评分明细
     */
    private void showEvaluationDetails() {
        // A promotion entry without a rank standard yields 0, and then no detail panel is opened.
        long rankStdId = this.getModel().getDataEntity(true).getLong("promoentry.rankstd.id");
        if (rankStdId == 0) {
            return;
        }
        boolean isBasedOnGrade = isBasedOnGrade();
        // 评估模型基于人事职等或者人事职务级别：true表示基于人事职等；false表示基于人事职务级别
        String rankStdField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
        String rankStdAblField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";
        // 传给评估表单的自定义参数
        Map<String, Object> customParams = new HashMap<>(16);
        DynamicObject promoEntry = this.getModel().getDataEntity().getDynamicObject("promoentry");
        // 页面标题
        String caption = ResManager.loadKDString("评审评议", "ExamBaseBillEditPlugin_0", "tdc-tjga-formplugin");

        // 通过评估分录的评估模型ID，获取展示的内容
        QFilter qFilter = new QFilter("id", "=", rankStdId);
        // Only the first returned standard is used; the filter on id is expected to match exactly
        // one record.
        DynamicObject rankStdDy = IRankStandardDomainService.getInstance().queryRankStandards("", new QFilter[]{qFilter})[0];
        // 申请职称
        long applyJobGradeId = promoEntry.getLong(supField);
        // 通过申报标准明细过滤申请职称对应的记录
        DynamicObjectCollection rankstdrEntryDyCol = rankStdDy.getDynamicObjectCollection("rankstdrentry");
        // Keeps the standard's rule rows for the applied target grade or level; the first match
        // supplies issumscore and judgeevalway, and with no match nothing is shown.
        List<DynamicObject> rankstdrEntryDys = rankstdrEntryDyCol.stream()
                .filter(rankstdrEntryDy -> rankstdrEntryDy.getLong(rankStdField) == applyJobGradeId)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(rankstdrEntryDys)) {
            return;
        }

        // 从能力项分录中筛选申请职称对应的评审项
        DynamicObjectCollection rankstdAblEntryDyCol = rankStdDy.getDynamicObjectCollection("rankstdablentry");
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>(rankstdAblEntryDyCol.size());
        boolean isweighton = rankStdDy.getBoolean("isweighton");
        // Capability rows for the same target are converted in order, so the list keeps the
        // standard's row order, minus rows that formatCapItemEvalParamInfos skips.
        rankstdAblEntryDyCol.stream()
                .filter(rankstdAblEntryDy -> rankstdAblEntryDy.getLong(rankStdAblField) == applyJobGradeId)
                .forEach(rankstdAblEntryDy -> formatCapItemEvalParamInfos(isweighton, rankstdAblEntryDy, capItemEvalParamInfos));

        customParams.put("caption", caption);
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("isweighton", isweighton);
        customParams.put("issumscore", rankstdrEntryDys.get(0).get("issumscore"));
        customParams.put("reviewformv", promoEntry.getString("reviewform.id"));
        customParams.put("judgeevalway", rankstdrEntryDys.get(0).get("judgeevalway"));
        // 获取评审评议分录的当前行 拿到当前行的评审结果
        int index = ((EntryGrid) this.getControl("reviewevaluateentry")).getSelectRows()[0];
        DynamicObject examEntryRow = this.getModel().getEntryEntity("reviewevaluateentry").get(index);
        // 根据不同专家类型取相应的人员id
        long roserId = examEntryRow.get("employeeid") == null ? (examEntryRow.getLong("exammem.id") == 0L ? examEntryRow.getLong("examsysuser.id") : examEntryRow.getLong("exammem.id")) : examEntryRow.getLong("employeeid.id");
        computeTotalScore(roserId, promoEntry, capItemEvalParamInfos, isweighton, customParams);

        // 评审结果与总体评价
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("reviewevaluateentry");
        Object examResObj = this.getModel().getValue("examres", currentRowIndex);
        OrmLocaleValue examOverallOlv = (OrmLocaleValue) this.getModel().getValue("examoverall", currentRowIndex);
        if (null != examOverallOlv) {
            customParams.put("textareafield", examOverallOlv.getLocaleValue());
        }
        // Pass maps to "1" and not-pass to "2"; any other result puts no radio value.
        if (DeciderResultEnum.PASS.getValue().equals(examResObj)) {
            customParams.put("radiogroupfield", "1");
        } else if (DeciderResultEnum.NOPASS.getValue().equals(examResObj)) {
            customParams.put("radiogroupfield", "2");
        }
        // 资源申请单ID
        customParams.put("applyBillId", this.getModel().getDataEntity().get("assessapply.id"));
        // The same reviewer id is sent under both keys, whatever kind of reviewer it came from.
        customParams.put("resoerId", roserId);
        customParams.put("empresoerId", roserId);
        customParams.put("fromPage", "tjga_evaluation");
        customParams.put("operationStatusView", "1");
        customParams.put("examAssessId", getExamAssessId(roserId));
        customParams.put("examScheduleInfo", cacheExamScheduleInfo());
        // 格式化评审时间和评审人
        formatHandlerAndTime(customParams);

        // 放入缓存，进行显示
        IRankStandardApplicationService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));
        // 侧边弹出表单
        ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", customParams, true);
    }


    private String cacheExamScheduleInfo() {
        // The schedule source depends on the page: the schedule bill uses its own data, other
        // bills use their linked examschedule reference.
        String entityId = this.getView().getEntityId();
        DynamicObject examSchedule;
        // 评审安排使用自己的数据，其他评审使用关联的评审安排
        if (HRStringUtils.equals(entityId, "tjga_examschedule")) {
            examSchedule = this.getModel().getDataEntity();
        } else {
            examSchedule = this.getModel().getDataEntity().getDynamicObject("examschedule");
        }
        // Only non-empty values are added, under the preview's own key names, so absent keys mean
        // the preview has no value to show.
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
        // A zero duration is treated as unset and omitted.
        if (reviewduration != 0) {
            scheduleInfo.put("exampart", reviewduration);
        }
        Date examStartDate = examSchedule.getDate("reviewstarttime");
        if (examStartDate != null) {
            // The start time is sent as epoch milliseconds, not as a formatted date.
            scheduleInfo.put("examtime", examStartDate.getTime());
        }
        Long reviewModeId = examSchedule.getLong("reviewmode.id");
        // The query loads only the reviewprocess field of the review mode; if nothing is found the
        // examflow key is left out.
        DynamicObject reviewMode = ReviewModeRepository.queryReviewModeById("reviewprocess", reviewModeId);
        if (reviewMode != null) {
            scheduleInfo.put("examflow", reviewMode.getString("reviewprocess"));
        }
        return SerializationUtils.toJsonString(scheduleInfo);
    }

    /**
     * 封装capItemEvalParamInfos
     *
     * @param isWeightOn             是否开启权重？
     * @param rankstdAblEntryDy      申报标准明细动态实体
     * @param capItemEvalParamInfos  封装返回值
     */
    private void formatCapItemEvalParamInfos(boolean isWeightOn, DynamicObject rankstdAblEntryDy, List<CapItemEvalParamInfo> capItemEvalParamInfos) {
        // Maps one capability row of the rank standard to a CapItemEvalParamInfo and appends it to
        // the caller's list.
        DynamicObject capacityItem = rankstdAblEntryDy.getDynamicObject("capitemv");
        DynamicObject caprankv = rankstdAblEntryDy.getDynamicObject("caprankv");
        // 跳过特定ID的能力等级
        if (caprankv != null && caprankv.getLong("id") == 1234567123456712345L) {
            return;
        }
        // 权重，如果开启了权重就取权重值，否则都是-1
        Integer weight = isWeightOn ? rankstdAblEntryDy.getInt("weight") : -1;
        // 封装返回值
        capItemEvalParamInfos.add(new CapItemEvalParamInfo(
                capacityItem.getLong("id"),
                capacityItem.getString("name"),
                rankstdAblEntryDy.getLong("rootgroup.id"),
                rankstdAblEntryDy.getString("rootgroup.name"),
                caprankv == null ? 0L : caprankv.getLong("id"),
                caprankv == null ? "" : caprankv.getString("rankname"),
                caprankv == null ? "" : caprankv.getString("groupsubdefinition"),
                weight));
    }

    /**
     * 计算当前专家的评分总分，作为客观得分传给预览页面
     */
    private void computeTotalScore(long roserId,
                                   DynamicObject promoEntryDy,
                                   List<CapItemEvalParamInfo> capItemEvalParamInfos,
                                   boolean isweighton,
                                   Map<String, Object> customParams) {

        // 获取评估申请
        DynamicObject applyBillDy = ApplyBillRepository.queryApplyBillById("",
                this.getModel().getDataEntity().getDynamicObject("assessapply").getLong("id"));
        // 所有评审专家评审明细分录
        DynamicObjectCollection jobExamEntryDyCol = applyBillDy.getDynamicObjectCollection("reviewevaluateentry");
        // 根据当前roserId找到相关的职称评审评审明细分录
        List<DynamicObject> jobExamEntryDyLists = jobExamEntryDyCol.stream()
                .filter(jobExamEntryDy1 -> roserId != 0L
                        && (jobExamEntryDy1.getLong("employeeid.id") == roserId
                                || jobExamEntryDy1.getLong("exammem.id") == roserId
                                || jobExamEntryDy1.getLong("examsysuser.id") == roserId)
                ).collect(Collectors.toList());
        // Matching mirrors the reviewer id fallback: a row counts if any of its three reviewer ids
        // equals roserId, and only the first match is used; a row without a reviewer matches none.
        if (CollectionUtils.isEmpty(jobExamEntryDyLists)) {
            return;
        }
        // 获得当前专家的职称评审评审明细分录
        DynamicObject jobExamEntryDy = jobExamEntryDyLists.get(0);
        // 评估明细
        DynamicObjectCollection reviewEvaluateSubEntryDyCol = jobExamEntryDy.getDynamicObjectCollection("reviewevaluatesubentry");
        // 从晋升分录获取评审表单ID
        long reviewformId = TjgaObjectUtils.getLongValOfObject(promoEntryDy.getLong("reviewform.id"));
        // A missing review form or an empty sub-entry gives no total, so allScore is never put.
        if (reviewformId == 0 || reviewEvaluateSubEntryDyCol.size() <= 0) {
            return;
        }
        // 查询评审表单
        DynamicObject reviewform = IReviewFormDomainService.getInstance().queryReviewFormById("", reviewformId);
        // 获得评分类型
        String reviewType = reviewform.getString("reviewtype");
        // 仅评分类型为20或40时计算总分
        if (!HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) && !HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
            // Only review types "20" (numeric score) and "40" (rank number) are totalled; other
            // types leave allScore absent.
            return;
        }
        // 总分
        BigDecimal allScore = BigDecimal.ZERO;
        // 以capItemId 为key构建map
        Map<Long, CapItemEvalParamInfo> capItemIdToInfoMaps = capItemEvalParamInfos.stream()
                .collect(
                        Collectors.toMap(CapItemEvalParamInfo::getCapItemId, Function.identity(), (k1, k2) -> k1)
                );
        // 各项得分与权重的乘积除以100后累加
        for (DynamicObject reviewEvaluateSubEntryDy : reviewEvaluateSubEntryDyCol) {
            BigDecimal score;
            if (isweighton) {
                // 只有开启了权重以后才需要去计算权重后的得分
                // 取capItemId对应的权重
                CapItemEvalParamInfo capItemEvalParamInfo = capItemIdToInfoMaps.get(reviewEvaluateSubEntryDy.getLong("capitemvid.id"));
                // Sub-entries whose capitemvid has no matching capability info from the rank
                // standard are left out of the total.
                if (capItemEvalParamInfo == null) {
                    continue;
                }
                Integer weight = capItemEvalParamInfo.getWeight();
                // 评分类型为20时取分数字段score，否则取评分级别分字段ranknum
                score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
                        ? reviewEvaluateSubEntryDy.getBigDecimal("score").multiply(new BigDecimal(weight)).divide(new BigDecimal(100), Integer.parseInt(ReviewDecimalScaleEnum.getNameByValue(reviewform.getString("decimal"))), RoundingMode.HALF_UP) :
                        reviewEvaluateSubEntryDy.getBigDecimal("ranknum").multiply(new BigDecimal(reviewform.getInt("scoreweight"))).multiply(new BigDecimal(weight)).divide(new BigDecimal(100));
            } else {
                // 不开启权重的情况，直接拿各个评分项得分的总和
                score = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
                        ? reviewEvaluateSubEntryDy.getBigDecimal("score")
                        : reviewEvaluateSubEntryDy.getBigDecimal("ranknum");
            }
            // 评分结果不为空，就进行累加
            if (Objects.nonNull(score)) {
                // Null scores are skipped rather than counted as zero.
                allScore = allScore.add(score);
            }
        }

        // 将allScore作为自定义参数传递给预览页面，用于作为客观得分
        if (allScore.compareTo(BigDecimal.ZERO) != 0) {
            // A total of exactly zero is not sent; others are rounded half-up to two decimals,
            // e.g. 24.125 becomes "24.13".
            customParams.put("allScore", allScore.setScale(2, RoundingMode.HALF_UP).toString());
        }
    }

    // 格式化评审时间和评审人
    private void formatHandlerAndTime(Map<String, Object> customParams) {
        // 获取评审评议分录的当前行
        int selectRow = this.getModel().getEntryCurrentRowIndex("reviewevaluateentry");
        // 评审人员
        DynamicObject examSysUser = (DynamicObject) this.getModel().getValue("examsysuser", selectRow);
        // 评审结束时间
        Date endTime = (Date) this.getModel().getValue("endtime", selectRow);
        // Handler and time keys are set only when the current row has a system user reviewer. An
        // empty name shows "-", otherwise "name number".
        if (null != examSysUser) {
            String handlerName = examSysUser.getString("name");
            String handlerNumber = examSysUser.getString("number");
            String handleTime = HRDateTimeUtils.getTrancateDateFromDate(endTime);
            // 格式化操作人显示
            String showHandlerName = StringUtils.isEmpty(handlerName) ? "-" : handlerName + " " + handlerNumber;
            // 格式化评审日期显示
            String showHandleTime = StringUtils.isEmpty(handleTime) ? "-" : handleTime;
            customParams.put("showHandlerName", showHandlerName);
            customParams.put("showHandleTime", showHandleTime);

        }
    }

    private String getExamAssessId(long roserId) {
        long applyBillId = this.getModel().getDataEntity().getLong("assessapply.id");
        QFilter applyQFilter = new QFilter("assessapply", "=", applyBillId);
        QFilter roserQFilter = new QFilter("empresoer", "=", roserId);
        QFilter memberQFilter = new QFilter("cttresoer", "=", roserId);
        QFilter secUserQFilter = new QFilter("secuser", "=", roserId);
        // Finds the assessment record for this application whose employee, system user or member
        // reviewer equals roserId; an empty string is returned when none exists.
        DynamicObject dynamicObject = ExamineAssessRepository.queryOneExamineAssess("id", new QFilter[]{applyQFilter, roserQFilter.or(secUserQFilter).or(memberQFilter)});
        return dynamicObject == null ? "" : dynamicObject.getString("id");
    }

    /**
     * 初始化侧边预览表单
     */
    private void initPreviewForm() {
        String entityId = this.getView().getEntityId();
        // 评审安排和专家评审中，如果有专家的评审分录，则显示评审详情
        if ("tjga_examschedule".equals(entityId) || "tjga_deciderassess".equals(entityId)) {
            DynamicObjectCollection reviewEvaluateEntry = this.getModel().getEntryEntity("reviewevaluateentry");
            if (!CollectionUtils.isEmpty(reviewEvaluateEntry)) {
                ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", null, false);
            }
        }
    }

    /**
     * 关闭窗口前，相关属性重置为不设置脏数据
     *
     * @param e BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormCommonService FORM_COMMON_SERVICE = new FormCommonService();
        // 自评总分和申请材料不设置为脏数据
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"selfsum", "selfsumviewlabel", "applymaterialentry"});
    }
}
