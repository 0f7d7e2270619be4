/*
 * Drives the edit page for an assessment bill: it fills the page from the linked apply bill,
 * builds a browsable menu of capability items, shows the self-assessment for the selected item and
 * adds up scores for the panel title. afterLoadData builds the card header and copies the self,
 * evaluator and decider entries. It also writes reviewFormId, reviewType and scoreRange to the
 * page cache. afterBindData reads those keys to build the menu cache ("data"), the per-item detail
 * cache ("itemCache") and the prev/next ring ("capItemDtoMap"). Menu clicks, the prev/next
 * operations and the guide/list switch all go through the current item keys "currItemId" and
 * "currRootGroupId".
 */
package kd.tdc.tjga.formplugin.web.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tjga.business.domain.baseconfig.HbssRepository;
import kd.tdc.tjga.business.domain.baseconfig.RankStandardRepository;
import kd.tdc.tjga.business.domain.baseconfig.ReviewFormRepository;
import kd.tdc.tjga.business.domain.baseconfig.service.IApplyMaterialDomainService;
import kd.tdc.tjga.business.domain.baseconfig.service.IRankStandardDomainService;
import kd.tdc.tjga.business.domain.deciderassess.service.IDeciderAssessDomainService;
import kd.tdc.tjga.business.domain.examarrange.service.IExamScheduleDomainService;
import kd.tdc.tjga.business.domain.rankapply.ApplyBillRepository;
import kd.tdc.tjga.business.dto.CapItemDto;
import kd.tdc.tjga.common.constants.ApplyBaseConstants;
import kd.tdc.tjga.common.constants.CommonConstants;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.enums.DeciderResultEnum;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.enums.ExamStatusEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 共同基础界面插件
 *
 */
public final class AssessBaseBillEditPlugin extends HRDataBaseEdit implements HyperLinkClickListener, TipsListener {

    /**
     * Logger for the score-summing trace and for failed performance-result queries on the card
     * header.
     */
    private static final Log LOG = LogFactory.getLog(AssessBaseBillEditPlugin.class);

    /**
     * When the form is opened from the app whose id is "wftask", marks the source as WF, grants
     * view right and sets the flag that skips right checks on every operation, so the bill can be
     * opened and worked on from that app.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        if ("wftask".equals(formShowParameter.getAppId())) {
            formShowParameter.setCustomParam("SOURCE", "WF");
            formShowParameter.setHasRight(true);
            formShowParameter.setCustomParam("FormOperate_SkipAllOpCheckRight", Boolean.TRUE);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid materialEntry = this.getView().getControl("applymaterialentry");
        // 材料分录添加超链接
        materialEntry.addHyperClickListener(this);
        // The label's tips listener triggers beforeShowTips, which copies the parameters cached by
        // showEvaluationDetails into the tip form.
        Label label = this.getControl("selfmustlabel");
        label.addTipsListener(this);
    }

    /**
     * The card header comes first, then the bill entries. initBillInfo writes reviewFormId,
     * reviewType and scoreRange to the page cache, and afterBindData needs those keys later, so
     * this hook must run before it.
     */
    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        initCardHeadPersonInfo();
        initBillInfo();
    }

    /**
     * Maps operation keys to view changes: switching between the guide and list layouts, stepping
     * to the previous or next capability item in the cached ring, or refreshing the score total
     * shown in the panel title.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch(key){
            case "changelist":
                guide2List();
                break;
            case "changeguide":
                list2Guide();
                break;
            case "previtem":
                changeMenuToAppointed(Boolean.FALSE);
                break;
            case "nextitem":
                changeMenuToAppointed(Boolean.TRUE);
                break;
            case "updateself":
                updatePanelName();
                break;
            default:
                break;
        }
    }

    private void guide2List(){
        this.getView().setVisible(Boolean.FALSE, "selfguide", "guide", "list");
        this.getView().setVisible(Boolean.TRUE, "selflist", "guide1", "list1");
        showSelfEntryView();
        // flexName tells updatePanelName which panel caption to rewrite, so it has to be cached
        // before that call.
        this.getPageCache().put("flexName", "selflist");
        updatePanelName();
        reloadApplyMaterialAttachment();
    }

    private void list2Guide(){
        this.getView().setVisible(Boolean.FALSE, "selflist", "guide1", "list1");
        this.getView().setVisible(Boolean.TRUE, "selfguide", "guide", "list");
        // Rebuilds the single-item detail for currItemId, because the guide panel shows only one
        // capability item at a time.
        showCapItemDetailFromCache();
        this.getPageCache().put("flexName", "selfguide");
        updatePanelName();
        reloadApplyMaterialAttachment();
    }

    /**
     * 切换界面后重新加载申请材料附件
     */
    private void reloadApplyMaterialAttachment(){
        // Copies the attachments of the linked tjga_empapply bill into the panel keyed
        // attachmentpanel. It returns at once when the entity has no assessapply field or the link
        // is unset (id 0).
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if(!dataEntity.containsProperty("assessapply")) {
            return;
        }
        long assessApplyId = dataEntity.getLong("assessapply.id");
        if(assessApplyId == 0){
            return;
        }
        new AttachmentUtils().panelDataToOtherPanel(this,
            "tjga_empapply",assessApplyId,
            "attachmentpanel", "attachmentpanelap");
    }

    /**
     * 动态更新员工自评标签名称
     */
    private void updatePanelName(){
        // Only a cached isSumScore of "10" shows a total. computeScoreSum fills scoreSum and
        // scoreTotal first. With a sum of 8.70 and a total of 10.00, the caption becomes the
        // localized text with "8.70/10.00" put in.
        String isSumScore = this.getPageCache().get("isSumScore");
        // 如果不是总分原则的就不显示总分
        if(!HRStringUtils.equals(isSumScore, IsSumScoreEnum.SUM_SCORE_YES.getValue())){
            return;
        }
        // 计算总分与评估得分
        computeScoreSum();

        String total = this.getPageCache().get("scoreTotal");
        String sum = this.getPageCache().get("scoreSum");
        String title = String.format(ResManager.loadKDString("员工自评（总分：%1$s/%2$s）",
            "AssessBaseBillEditPlugin_5", "tdc-tjga-formplugin", new Object[0]), sum, total);
        Map<String, Object> props = new HashMap<>(2);
        props.put("text", new LocaleString(title));
        // The panel key comes from guide2List or list2Guide, so the caption always changes on the
        // layout that is currently shown.
        String flexName = this.getPageCache().get("flexName");
        this.getView().updateControlMetadata(flexName, props);
    }

    /**
     * 计算总分与评估总分
     */
    private void computeScoreSum(){
        // 如果已经存在（总分），就不再重复计算了
        if(HRStringUtils.isNotEmpty(this.getPageCache().get("scoreSum"))){
            return;
        }
        // 获取评估表ID
        String reviewFormId = this.getPageCache().get("reviewFormId");
        // A non-empty scoreSum is returned as it is, so the first computed result is reused on
        // every later call. Without a cached reviewFormId, set by fillSelfAssByReviewForm, nothing
        // is computed and the cache keys stay unset.
        if(HRStringUtils.isEmpty(reviewFormId)){
            return;
        }
        String selectFieldsReviewForm = "reviewtype, decimal, scoreweight, starnum, scoreweight";
        DynamicObject reviewForm = ReviewFormRepository.queryReviewFormById(
            selectFieldsReviewForm, Long.parseLong(reviewFormId));
        String reviewType = reviewForm.getString("reviewtype");
        // itemCache is the JSON map of item id to detail built by initCapItemDetailCache. Its
        // "value", "valueIndex" and "weight" entries are what the summing methods read.
        String itemCache = this.getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemMap =
            SerializationUtils.fromJsonString(itemCache, Map.class);
        // 判断是否为输入得分方式
        if(HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())){
            computeInputScoreSum(itemMap, reviewForm);
        }else if(HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())){
            computeStarScoreSum(itemMap, reviewForm);
        }
    }

    /**
     * 计算输入得分方式自评、评估总分
     */
    private void computeInputScoreSum(Map<String, Map<String, Object>> itemMap, DynamicObject reviewForm){
        // scoreRange is the "low-high" text cached only for the input-score type, for example
        // "0.00-10.00", so high is 10.00 here.
        String scoreRange = this.getPageCache().get("scoreRange");
        if(HRStringUtils.isEmpty(scoreRange)){
            return;
        }
        String lowStr = scoreRange.split("-")[0];
        if(HRStringUtils.isEmpty(lowStr)){
            return;
        }
        BigDecimal high = new BigDecimal(scoreRange.split("-")[1]);
        String decimalScaleStr = reviewForm.getString("decimal");
        String decimalScale = ReviewDecimalScaleEnum.getNameByValue(decimalScaleStr);
        // The decimal scale name is only used as a gate. A review form whose scale has no enum
        // name produces no sums.
        if( HRStringUtils.isEmpty(decimalScale)){
            return;
        }
        // 判断是否启用权重，构建总分的计算字符串
        String isWeightOn = this.getPageCache().get("isWeightOn");
        // Without weighting, each item can reach high, so the total is high × item count: 10.00 ×
        // 4 items = 40.00. With weighting the percentage weights share one maximum, so the total
        // is high itself, 10.00. A missing isWeightOn cache entry is not "false", so it takes the
        // weighted branch.
        BigDecimal total = high.multiply(HRStringUtils.equals(isWeightOn, String.valueOf(Boolean.FALSE))
            ? new BigDecimal(itemMap.size()) : new BigDecimal(1)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal sum = new BigDecimal(0).setScale(2, RoundingMode.HALF_UP);
        for(Map<String, Object> itemDetail : itemMap.values()){
            String value = MapUtils.getString(itemDetail, "value");
            LOG.info("computeInputScoreSum, value: {}", value);
            // Items with no stored self value add nothing to the sum, but they still count toward
            // the unweighted total.
            if(HRStringUtils.isEmpty(value)){
                continue;
            }
            if(!value.contains(".")){
                value += ".00";
            }
            String weightPer = MapUtils.getString(itemDetail, "weight");
            LOG.info("computeInputScoreSum, weightPer: {}", weightPer);
            // "weight" is cached only when weighting is on, so a missing weight counts as 100,
            // meaning the full value. Example: value 8 with weight 30 gives 2.4, and value 9 with
            // weight 70 gives 6.3, so the sum is 8.70.
            int weight = HRStringUtils.isEmpty(weightPer) ? 100 : Integer.parseInt(weightPer);
            LOG.info("computeInputScoreSum, weight: {}, value: {}", weight, value);
            // Dividing by 100 always ends in a finite decimal, so BigDecimal.divide without a
            // scale cannot throw here.
            sum = sum.add(new BigDecimal(value).multiply(new BigDecimal(weight)).divide(new BigDecimal(100)));
            LOG.info("computeInputScoreSum, sum: {}", sum);
        }
        sum = sum.setScale(2, RoundingMode.HALF_UP);
        this.getPageCache().put("scoreTotal", total.toString());
        this.getPageCache().put("scoreSum", sum.toString());
    }

    /**
     * 计算星级评分方式自评、评估总分
     */
    private void computeStarScoreSum(Map<String, Map<String, Object>> itemMap, DynamicObject reviewForm){
        // Star totals use the review form's star count and per-star score weight. scoreweight is
        // padded to two decimals, for example "2" becomes "2.00", before it is cached and used.
        String starNum = reviewForm.getString("starnum");
        String scoreWeight = reviewForm.getString("scoreweight");
        if(!HRStringUtils.isEmpty(scoreWeight) && !scoreWeight.contains(".")){
            scoreWeight += ".00";
        }
        this.getPageCache().put("scoreweight", scoreWeight);
        String isWeightOn = this.getPageCache().get("isWeightOn");
        // Total = starnum × scoreweight, multiplied by the item count when weighting is off.
        // Example: 5 stars × 2.00 × 3 items = 30.00. With weighting on it is 5 × 2.00 = 10.00.
        BigDecimal total = new BigDecimal(starNum).multiply(new BigDecimal(scoreWeight))
            .multiply(HRStringUtils.equals(isWeightOn, String.valueOf(Boolean.FALSE))
                ? new BigDecimal(itemMap.size()) : new BigDecimal(1)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal sum = new BigDecimal(0);
        for(Map<String, Object> itemDetail : itemMap.values()){
            String value = MapUtils.getString(itemDetail, "valueIndex");
            if(HRStringUtils.isEmpty(value)){
                continue;
            }
            if(!value.contains(".")){
                value += ".00";
            }
            String weightPer = MapUtils.getString(itemDetail, "weight");
            int weight =  HRStringUtils.isEmpty(weightPer) ? 100 : Integer.parseInt(weightPer);
            // valueIndex is the seq of the chosen star option, and each term is seq × scoreweight
            // × weight. With weights off (100 each) and seqs 4, 5 and 3 at 2.00, the terms add up
            // to 2400.
            sum = sum.add(new BigDecimal(value).multiply(new BigDecimal(scoreWeight)).multiply(new BigDecimal(weight)));
        }
        // The single division by 100 turns the accumulated percentages into points: 2400 / 100
        // gives 24.00 out of the 30.00 total.
        sum = sum.divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
        this.getPageCache().put("scoreTotal", total.toString());
        this.getPageCache().put("scoreSum", sum.toString());
    }

    /**
     * Order matters. initData builds the "data", "itemCache" and current-item cache keys that
     * showCapItemDetailFromCache and list2Guide read. showEvaluationDetails caches the tip
     * parameters. setFlexShowAndHide runs last so its view-mode overrides and its reset of the
     * data-changed flag win.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        initAttach();
        initData();
        showCapItemDetailFromCache();
        list2Guide();
        showEvaluationDetails();
        setFlexShowAndHide();
    }

    private void setFlexShowAndHide() {
        int selfListStatus = getSelfListStatus();
        // In view mode the editable selfsum field is swapped for a read-only label that shows "-"
        // when empty. Resetting data-changed keeps the programmatic label write from being treated
        // as an unsaved edit. Attachments are disabled as well.
        if (selfListStatus == OperationStatus.VIEW.getValue()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"selfsum"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"selfsumviewflex"});
            String selfSum = getModel().getDataEntity().getString("selfsum");
            String selfSumViewLabelValue = HRStringUtils.isEmpty(selfSum) ? "-" : selfSum;
            ControlUtil.setValueNoChangedEvent(this.getView(), "selfsumviewlabel", selfSumViewLabelValue);
            getModel().setDataChanged(Boolean.FALSE);
            this.getView().setEnable(Boolean.FALSE, new String[]{"attachmentap"});
        } else {
            this.getView().setVisible(false, new String[]{"selfsumviewflex"});
        }
    }

    /**
     * 加载附件参数
     */
    private void initAttach() {
        // 待评状态和未晋升申请单状态的附件直接不容赋值
        String formId = this.getView().getFormShowParameter().getFormId();
        // On tjga_cerapply, no attachments are loaded while the assess status is the waiting
        // value, or while it is the break-up value with bill status "A".
        if (HRStringUtils.equals(formId, "tjga_cerapply")) {
            String assessStatus = (String)this.getModel().getValue("assessstatus");
            if (HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue())) {
                return;
            }
            String billStatus = (String)this.getModel().getValue("billstatus");
            if (HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) &&
                HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode())) {
                return;
            }
        }
        // 非 tjga_empapply 界面从申请单获取附件并绑定到附件面板
        if (!HRStringUtils.equals(this.getView().getEntityId(), "tjga_empapply")) {
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            // An entity without an assessapply field is read with its own id, so it is treated as
            // the apply bill itself.
            long applyBillId = this.getModel().getDataEntity().getLong(properties.get("assessapply") == null ? "id" : "assessapply.id");
            List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments("tjga_empapply", applyBillId + "", "attachmentpanel");
            atts.forEach(att -> {
                // Keeps only the part of each attachment URL before the first "&", dropping any
                // query parameters that follow it.
                String url = ((String)att.get("url")).split("&")[0];
                att.put("url", url);
            });
            AttachmentPanel panel = this.getControl("attachmentpanel");
            panel.bindData(atts);
            // The bound list is also cached under "TampAttCache" plus the page id, keyed by panel,
            // in the same JSON shape.
            Map<String, Object> attachmentInfo = new HashMap(4);
            attachmentInfo.put("attachmentpanel", atts);
            this.getPageCache().put("TampAttCache" + this.getView().getPageId(),
                SerializationUtils.toJsonString(attachmentInfo));
        }
    }


    private void initBillInfo() {
        // initCollectionData must fill the self entry before the next two steps read it. Resetting
        // data-changed at the end keeps these programmatic fills from counting as user edits.
        initCollectionData();
        initPersonSelfAssEntry();
        initExamEntry();
        initMaterialEntry();
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    private void initMaterialEntry() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("applymaterialentry");
        // The material grid is hidden when it has no rows. The reset that follows then runs over
        // an empty collection.
        if(CollectionUtils.isEmpty(collection)){
            this.getView().setVisible(Boolean.FALSE, "applymaterialentry");
        }
        String formId = this.getView().getFormShowParameter().getFormId();
        if(HRStringUtils.equals(formId,"tjga_cerapply")){
            String assessStatus = (String)this.getModel().getValue("assessstatus");
            String billStatus = (String)this.getModel().getValue("billstatus");
            // On tjga_cerapply, in the waiting state or in break-up with bill status "A", every
            // material description is blanked.
            if(HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue()) ||
                (HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) &&
                    HRStringUtils.equals(billStatus,AuditStatusEnum.STATUS_SAVE.getCode()))) {
                collection.forEach(row -> {
                    row.set("description", new LocaleString(""));
                });
            }
        }
    }

    private void initExamEntry() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("reviewevaluateentry");
        // The evaluator count is shown even when it is zero, but the percentage labels are only
        // set for a non-zero count, which avoids dividing by zero.
        int sum = collection.size();
        Label label = this.getControl("examernum");
        label.setText(String.valueOf(sum));
        if(0 < sum){
            long finishSum = collection.stream().filter(row -> {
                return HRStringUtils.equals(row.getString("examstatus"),ExamStatusEnum.ALREADY_EXAM.getValue());
            }).count();
            // Rows whose examstatus is "20" count as finished. Example: 2 of 3 rows gives 66.666…
            // which rounds HALF_UP to 66.7.
            BigDecimal finishPer = BigDecimal.valueOf((double) finishSum / sum * 100)
                .setScale(1, RoundingMode.HALF_UP);
            label = this.getControl("finishpercent");
            label.setText(String.valueOf(finishPer));

            // Rows whose examres is "10" are counted into passSum, and the pass percentage is
            // derived the same way as the finished percentage.
            long passSum = collection.stream().filter(row -> {
                return HRStringUtils.equals(row.getString("examres"),DeciderResultEnum.PASS.getValue());
            }).count();
            label = this.getControl("passnum");
            label.setText(String.valueOf(passSum));
            BigDecimal passPer = BigDecimal.valueOf((double) passSum / sum * 100)
                .setScale(1, RoundingMode.HALF_UP);
            label = this.getControl("passpercent");
            label.setText(String.valueOf(passPer));
        }
    }

    private void initPersonSelfAssEntry() {
        DynamicObjectCollection selfAssEntry = this.getModel().getEntryEntity("selfassentry");
        DynamicObject promoEntry = (DynamicObject)this.getModel().getValue("promoentry");
        // Without a promotion entry there is no rank standard or review form, so the self entry is
        // left as it was loaded.
        if (HRObjectUtils.isEmpty(promoEntry)) {
            return;
        }
        fillPercentByRankStd(selfAssEntry, promoEntry);
        fillSelfAssByReviewForm(selfAssEntry, promoEntry);
    }

    /**
     * 初始化一些集合型数据（例如自评分录、基础申请单信息等）
     */
    private void initCollectionData() {
        // When the entity has no assessapply field it is the apply bill itself, so nothing is
        // copied. Otherwise the linked bill is loaded and its self and evaluator rows are appended
        // to this model.
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DynamicObject applyBill;
        if (properties.get("assessapply") == null){
            applyBill = this.getModel().getDataEntity();
        }else {
            long applyBillId = this.getModel().getDataEntity().getLong("assessapply.id");
            applyBill = ApplyBillRepository.queryApplyBillById("", applyBillId);
            formatSelfAssess(applyBill);
            formatExamEntry(applyBill);
        }
        // 格式化评估人
        formatExamEntry();
        // 格式化裁决人
        formatDeciderEntry(applyBill);
    }

    private void formatDeciderEntry(DynamicObject applyBill) {
        // Forms without a decider entry are skipped. Otherwise exactly one decider row is appended
        // each time this runs.
        if(this.getModel().getDataEntityType().getProperties().get("deciderentry") == null){
            return;
        }
        DynamicObjectCollection deciderEntry = this.getModel().getEntryEntity("deciderentry");
        long assessApplyId = applyBill.getLong("id");
        DynamicObject decideAssess = IDeciderAssessDomainService.getInstance().queryByAssessApplyId(assessApplyId,
            String.join(",", "examinestatus", "deciderresult","resoluteresjudge"));
        // 新增一行裁决人数据
        DynamicObject dyn = deciderEntry.addNew();
        // Status, result and overall judgement come from the decider assessment of this apply bill
        // when one exists.
        if(decideAssess != null){
            dyn.set("deciderstatus", decideAssess.get("examinestatus"));
            dyn.set("deciderres", decideAssess.get("deciderresult"));
            dyn.set("decideroverall", decideAssess.get("resoluteresjudge"));
        } else {
            // 没找到裁决评估就查找考评安排，判断是否为待评估状态
            DynamicObject examSchedule = IExamScheduleDomainService.getInstance().queryByAssessApplyId(
                assessApplyId, "examinestatus");
            // With no decider assessment, the status becomes WAIT_EXAM only when the exam schedule
            // is in the ARRANGED state. Otherwise the status stays unset.
            if(examSchedule != null && HRStringUtils.equals(ExamArrangeStatusEnum.ARRANGED.getStatus(), examSchedule.getString("examinestatus"))
            ){
                dyn.set("deciderstatus", DeciderStatusEnum.WAIT_EXAM.getValue());
            }
        }
        dyn.set("decideremp", applyBill.get("resoluteperson"));
        dyn.set("decidersysuser", applyBill.get("resoluteuser"));
        dyn.set("decidermem", applyBill.get("resolutemem"));
        // Name and number come from the first decider reference that is set, checked in this
        // order: person, member, then system user.
        if( !Objects.isNull(applyBill.get("resoluteperson")) ){
            dyn.set("decidername",applyBill.getString("resoluteperson.name"));
            dyn.set("decidernumber",applyBill.getString("resoluteperson.number"));
        }else if ( !Objects.isNull(applyBill.get("resolutemem")) ){
            dyn.set("decidername",applyBill.getString("resolutemem.name"));
            dyn.set("decidernumber",applyBill.getString("resolutemem.number"));
        }else {
            dyn.set("decidername",applyBill.getString("resoluteuser.name"));
            dyn.set("decidernumber",applyBill.getString("resoluteuser.number"));
        }
        // The entry cache is refreshed and the grid redrawn so the appended row reaches the
        // client.
        this.getModel().updateEntryCache(deciderEntry);
        this.getView().updateView(deciderEntry.getDynamicObjectType().getName());
    }

    /**
     * 补全评估人分录的姓名与编号
     */
    private void formatExamEntry() {
        // For each evaluator row, the name and number come from the employee, then the member,
        // then the system user, whichever is set first.
        DynamicObjectCollection examEntry = this.getModel().getEntryEntity("reviewevaluateentry");
        examEntry.forEach(row -> {
            if(!Objects.isNull(row.get("employeeId"))){
                row.set("examername",row.getString("employeeid.name"));
                row.set("examernumber",row.getString("employeeid.empnumber"));
            }else if(!Objects.isNull(row.get("exammem"))){
                row.set("examername",row.getString("exammem.name"));
                row.set("examernumber",row.getString("exammem.number"));
            }else {
                row.set("examername",row.getString("examsysuser.name"));
                row.set("examernumber",row.getString("examsysuser.number"));
            }
        });
        this.getModel().updateEntryCache(examEntry);
        this.getView().updateView(examEntry.getDynamicObjectType().getName());
    }

    private void formatExamEntry(DynamicObject applyBill) {
        formatEntry(applyBill, "reviewevaluateentry", CommonConstants.EXAM_FIELDS_ARR);
    }

    private void formatEntry(DynamicObject applyBill, String entry, String[] fields) {
        // Copies only the listed fields from each source row into a new row of the same-named
        // entry here, so both entities must share those field names. Rows already present are
        // kept, and the copies are added after them.
        DynamicObjectCollection applyCollection = applyBill.getDynamicObjectCollection(entry);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entry);
        applyCollection.forEach(row -> {
            DynamicObject dyn = collection.addNew();
            for(String field: fields){
                dyn.set(field, row.get(field));
            }
        });
        this.getModel().updateEntryCache(collection);
        this.getView().updateView(collection.getDynamicObjectType().getName());
    }

    private void formatSelfAssess(DynamicObject applyBill) {
        formatEntry(applyBill, "selfassentry", CommonConstants.SELF_FIELDS_ARR);
    }

    /**
     * 拿到晋升申请单根据考评规则中的评估表获取到自评部分的信息，然后动态更新到界面的显示中，同时将此分录信息拆分出来保存到PageCache中
     *
     */
    private void fillSelfAssByReviewForm(DynamicObjectCollection selfAssEntry, DynamicObject promoEntry) {
        // Caches reviewFormId, reviewType and decimal, plus a map of review-entry seq to id (a
        // later duplicate seq wins). The input-score and star-score paths later read all of these
        // from the cache.
        long reviewFormId = promoEntry.getLong("reviewform.id");
        this.getPageCache().put("reviewFormId", String.valueOf(reviewFormId));
        String selectFieldsReviewForm = "reviewtype, decimal, entryentity, entryentity.scoretag, entryentity.seq, scoreweight, rangelow, rangehigh";
        DynamicObject reviewForm =
            ReviewFormRepository.queryReviewFormById(selectFieldsReviewForm, reviewFormId);
        String reviewType = reviewForm.getString("reviewtype");
        this.getPageCache().put("reviewType", reviewType);
        this.getPageCache().put("decimal", reviewForm.getString("decimal"));
        Map<String, String> idIndexMap = reviewForm.getDynamicObjectCollection("entryentity").stream()
            .collect(Collectors.toMap(row -> row.getString("seq"), row -> row.getString("id"), (oldvalue, newvalue) -> newvalue));
        this.getPageCache().put("reviewEntryCache", SerializationUtils.toJsonString(idIndexMap));
        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
            BigDecimal low = reviewForm.getBigDecimal("rangelow");
            BigDecimal high = reviewForm.getBigDecimal("rangehigh");
            // BigDecimal.toString keeps each bound's scale, so a range of 0 to 10 at scale 2 is
            // cached as "0.00-10.00". setFinishedDefault and computeInputScoreSum split this text
            // on "-".
            this.getPageCache().put("scoreRange", low.toString() + "-" + high.toString());
        }
        if(HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())){
            reviewTypeInputScore(reviewForm, selfAssEntry);
        }else {
            reviewTypeNotInputScore(reviewForm, reviewType, selfAssEntry);
        }
    }

    private void reviewTypeInputScore(DynamicObject reviewForm, DynamicObjectCollection selfAssEntry) {
        String scale = reviewForm.getString("decimal");
        // Scale 2 uses the base column "selfassresvalue". Other scales add the enum name to the
        // key, which selects a column with matching precision.
        String decimalAp = "selfassresvalue" + (HRStringUtils.equals(scale, ReviewDecimalScaleEnum.SCALE_2.getValue()) ?
            "" : ReviewDecimalScaleEnum.getNameByValue(scale));
        setDecimalVisible(decimalAp);
        String formId = this.getView().getFormShowParameter().getFormId();
        selfAssEntry.forEach(row -> {
            if(HRStringUtils.equals(formId,"tjga_cerapply")){
                String assessStatus = (String)this.getModel().getValue("assessstatus");
                String billStatus = (String)this.getModel().getValue("billstatus");
                // On tjga_cerapply, in the waiting or break-up-draft state, the value and summary
                // are cleared instead of copied.
                if(HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue())
                    || (HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) &&
                    HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode()))){
                    row.set(decimalAp, null);
                    row.set("selfsummary", new LocaleString(""));
                    return;
                }
            }
            // Copies the stored value into the column matching the review form's precision, so
            // that column is the one the grid displays.
            row.set(decimalAp, row.getBigDecimal("selfassresvalue"));
        });
        // The combo field selfassres is only for option-based review types, so it is hidden for
        // input scores.
        this.getView().setVisible(Boolean.FALSE, "selfassres");
        this.getModel().updateEntryCache(selfAssEntry);
        this.getView().updateView(selfAssEntry.getDynamicObjectType().getName());
    }

    private void reviewTypeNotInputScore(DynamicObject reviewForm, String reviewType, DynamicObjectCollection selfAssEntries) {
        // An empty key matches no decimal column, so every value column is hidden for option-based
        // types.
        setDecimalVisible("");
        String formId = this.getView().getFormShowParameter().getFormId();
        if(HRStringUtils.equals(formId,"tjga_cerapply")){
            String assessStatus = (String)this.getModel().getValue("assessstatus");
            String billStatus = (String)this.getModel().getValue("billstatus");
            // In the waiting or break-up-draft state the choices and summaries are blanked, and
            // the method returns before the combo list is built.
            if((HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue())
                || (HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) &&
                HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode()))) && !
                CollectionUtils.isEmpty(selfAssEntries)){
                for (DynamicObject selfAssEntry : selfAssEntries) {
                    selfAssEntry.set("selfassres","");
                    selfAssEntry.set("selfsummary", new LocaleString(""));
                }
                return;
            }
        }
        DynamicObjectCollection collection = reviewForm.getDynamicObjectCollection("entryentity");
            // 构建下拉框
        int scoreWeight = reviewForm.getInt("scoreweight");
        List<ComboItem> comboItemList = collection.stream().map(row -> {
            ComboItem comboItem = new ComboItem();
            String tag = row.getString("scoretag");
            if(HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())){
                // Star options show their points first: with scoreweight 2 and seq 3 the caption
                // is "6分-" followed by the option's tag.
                int score = scoreWeight * row.getInt("seq");
                tag = String.format(Locale.ROOT,ResManager.loadKDString("%s分",
                    "AssessBaseBillEditPlugin_3", "tdc-tjga-formplugin", new Object[0]), score)
                    + "-" + tag;
            }
            comboItem.setCaption(new LocaleString(tag));
            // The combo value is the review entry id. getAndCacheSelfValue later maps that id back
            // to its seq.
            comboItem.setValue(row.getLong("id") + "");
            return comboItem;
        }).collect(Collectors.toList());
        ComboEdit comboEdit = this.getControl("selfassres");
            comboEdit.setComboItems(comboItemList);
    }

    private void fillPercentByRankStd(DynamicObjectCollection selfAssEntry, DynamicObject promoEntry) {
        // Grade-based plans compare on job grade fields and the rest on job level fields. The
        // applied target comes from the promotion entry's sup field.
        boolean isBasedOnGrade = isBasedOnGrade();
        String rankRevField = isBasedOnGrade ? "jobgrade.id" : "joblevel.id";
        String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";
        long rankStdId = promoEntry.getLong("rankstd.id");
        long applyGradeId = promoEntry.getLong(supField);
        String selectFieldsRankStd = "isweighton, rankstdablentry, rankstdablentry.weight, rankstdablentry.capitemv"
            + ", rankstdablentry.jobgrade, rankstdablentry.joblevel";
        DynamicObject rankStd = RankStandardRepository.queryRankStandardById(selectFieldsRankStd, rankStdId);
        if (rankStd == null) {
            return;
        }
        boolean isWeightOn = rankStd.getBoolean("isweighton");
        // The weight column is shown only when the rank standard has weighting on, but weights are
        // filled in either case.
        this.getView().setVisible(isWeightOn, "weightper");
        DynamicObjectCollection rankStdAblEntry = rankStd.getDynamicObjectCollection("rankstdablentry");
        // Maps each capability item version id to its weight for the applied grade or level (a
        // later duplicate wins). Self rows with no match get null.
        Map<Long, Integer> weightMap = rankStdAblEntry.stream()
            .filter(row -> row.getLong(rankRevField) == applyGradeId)
            .collect(Collectors.toMap(row -> row.getLong("capitemv.id"), row -> row.getInt("weight"), (existValue, newValue) -> newValue));
        selfAssEntry.forEach(row -> {
            long capItemVid = row.getLong("abilityitemid.id");
            row.set("weightper", weightMap.get(capItemVid));
        });
    }

    private void setDecimalVisible(String visibleTrueControl) {
        // Only hides columns. The column named by the argument keeps whatever visibility it
        // already has.
        Arrays.stream(ApplyBaseConstants.SELF_ASS_RES_VALUE_ARR).forEach( row -> {
            if(!HRStringUtils.equals(visibleTrueControl, row)){
                this.getView().setVisible(Boolean.FALSE, row);
            }
        });
    }

    /**
     * 初始化卡片头
     *
     */
    private void initCardHeadPersonInfo() {
        // Embeds tjga_headuserinfo in view status inside the container personinfoflex, passing the
        // collected header fields as custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tjga_headuserinfo");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setTargetKey("personinfoflex");
        showParameter.setCustomParams(formatCardPersonInfoMap());
        this.getView().showForm(showParameter);
    }

    private Map<String, Object> formatCardPersonInfoMap() {
        // Each helper adds its own keys. A missing source skips only those keys, and a failed
        // performance query leaves out only perfresults.
        Map<String, Object> customParams = new HashMap<>(16);
        formatCardPersonInfoMapByPerson(customParams);
        formatCardPersonInfoMapByPromoEntry(customParams);
        formatCardPersonInfoMapByTalentFile(customParams);
        formatCardPersonInfoMapByAssessPlan(customParams);
        formatCardPersonInfoMapByPerfResult(customParams);
        return customParams;
    }

    private void formatCardPersonInfoMapByPerson(Map<String, Object> customParams) {
        DynamicObject employee = (DynamicObject)this.getModel().getValue("employee");
        if (HRObjectUtils.isEmpty(employee)) {
            return;
        }
        // Gender comes from the HR card-field service, not from the employee object.
        customParams.put("imageap", employee.get("headsculpture"));
        customParams.put("name", employee.get("name"));
        customParams.put("number", employee.get("empnumber"));
        customParams.put("gender", this.getPersonGender(employee.getLong("id")));
    }

    private void formatCardPersonInfoMapByPromoEntry(Map<String, Object> customParams) {
        boolean isBasedOnGrade = isBasedOnGrade();
        String jobAgeField = isBasedOnGrade ? "gradeduration" : "levelduration";
        String currField = isBasedOnGrade ? "currjobgrade.name" : "currjoblevel.name";
        // The list names the fields of the basis that is not in use, level fields for a
        // grade-based plan and grade fields otherwise. It is added before the promotion-entry
        // check, so it is always present.
        List<String> hiddenFields = isBasedOnGrade ? Arrays.asList("currlevel", "levelduration") :
            Arrays.asList("currgrade", "gradeduration");
        customParams.put("visibleFields", SerializationUtils.toJsonString(hiddenFields));
        DynamicObject promoEntry = (DynamicObject)this.getModel().getValue("promoentry");
        if (HRObjectUtils.isEmpty(promoEntry)) {
            return;
        }
        int age = promoEntry.getInt("age");
        customParams.put("age", String.valueOf(age));
        // Durations are rounded HALF_UP to one decimal, so 3.25 years shows as 3.3.
        BigDecimal entServiceLen = promoEntry.getBigDecimal("entservicelen").setScale(1, RoundingMode.HALF_UP);
        customParams.put("entservicelen", entServiceLen.toString());
        BigDecimal gradeAge = promoEntry.getBigDecimal(jobAgeField).setScale(1, RoundingMode.HALF_UP);
        customParams.put("gradeage", gradeAge.toString());
        BigDecimal serviceLen = promoEntry.getBigDecimal("servicelen").setScale(1, RoundingMode.HALF_UP);
        customParams.put("servicelen", serviceLen.toString());
        String currentJob = promoEntry.getString("currjob.name");
        customParams.put("currjob", currentJob);
        String currentJobGrade = promoEntry.getString(currField);
        customParams.put("currjobgrade", currentJobGrade);
        String diplomaName = promoEntry.getString("diploma.name");
        customParams.put("diploma", diplomaName);
    }

    private void formatCardPersonInfoMapByTalentFile(Map<String, Object> customParams) {
        DynamicObject talentFile = (DynamicObject)this.getModel().getValue("talentfileid");
        if (!HRObjectUtils.isEmpty(talentFile)) {
            customParams.put("company", talentFile.getString("empposrel.company.name"));
            customParams.put("adminorg", talentFile.getString("empposrel.adminorg.name"));
            customParams.put("position", talentFile.getString("empposrel.position.name"));
            customParams.put("org", talentFile.getString("org.name"));
            customParams.put("affiliateadminorg", talentFile.getString("affiliateadminorg.name"));
        }
    }

    private void formatCardPersonInfoMapByAssessPlan(Map<String, Object> customParams) {
        DynamicObject assessPlan = this.getModel().getDataEntity().getDynamicObject("assessplan");
        if (HRObjectUtils.isEmpty(assessPlan)) {
            return;
        }
        String planName = assessPlan.getString("name");
        int planYear = HRDateTimeUtils.getYear(assessPlan.getDate("assessyear"));
        String planPeriod = assessPlan.getString("assessperiod");
        // Turns the stored period code into its localized combo caption. An unknown code gives an
        // empty caption.
        String planPeriodName = ((ComboProp)assessPlan.getDataEntityType().getProperties().get("assessperiod"))
            .getComboItems().stream().filter(row -> HRStringUtils.equals(row.getValue(), planPeriod))
            .map(row -> row.getName().getLocaleValue()).findAny().orElse("");
        customParams.put("plan", planName);
        // The range is the plan year with the period caption joined directly after it, with no
        // separator.
        customParams.put("range", planYear + planPeriodName);
    }

    private String getPersonGender(long employeeId) {
        HrpiService hrpiService = new HrpiService();
        Map<String, Object> personInfo = hrpiService.getCardField(employeeId);
        return (String)personInfo.get("gender");
    }

    /**
     * Query, sort, de-duplicate and keep the latest two entries. Any exception is logged and
     * swallowed, so the card header still opens without perfresults.
     */
    private void formatCardPersonInfoMapByPerfResult(Map<String, Object> customParams) {
        try {
            DynamicObject employee = (DynamicObject)this.getModel().getValue("employee");
            if (HRObjectUtils.isEmpty(employee)) {
                return;
            }
            long employeeId = employee.getLong("id");
            
            // 查询主职任职关系信息
            long empposorgrelId = getPrimaryEmpposorgrelId(employeeId);
            if (empposorgrelId == 0L) {
                return;
            }
            
            // 查询绩效结果
            DynamicObject[] perfResultDys = queryPerfResults(employeeId, empposorgrelId);
            if (perfResultDys == null || perfResultDys.length == 0) {
                return;
            }
            
            // 按周期年降序排序
            sortPerfResultsByYearDesc(perfResultDys);
            
            // 按考核周期去重
            List<DynamicObject> deduplicatedResults = deduplicateByPeriod(perfResultDys);
            
            // 获取最新2条数据并格式化
            List<String> formattedResults = deduplicatedResults.stream()
                .limit(2)
                .map(this::formatPerfResultItem)
                .filter(HRStringUtils::isNotEmpty)
                .collect(java.util.stream.Collectors.toList());
            
            if (!CollectionUtils.isEmpty(formattedResults)) {
                // Stored as a JSON array of at most two display strings, newest first.
                customParams.put("perfresults", SerializationUtils.toJsonString(formattedResults));
            }
        } catch (Exception e) {
            // 查询失败时记录日志，不影响卡片头展示
            LOG.error("Failed to query performance results for card head", e);
        }
    }
    
    /**
     * 查询员工主职任职关系ID
     * 
     * @param employeeId 员工ID
     * @return 任职关系ID，查询失败返回0
     */
    private long getPrimaryEmpposorgrelId(long employeeId) {
        // The primary employment relation id is read from the card-field map. 0 means not found,
        // and the caller then stops.
        HrpiService hrpiService = new HrpiService();
        Map<String, Object> cardField = hrpiService.getCardField(employeeId);
        if (HRMapUtils.isEmpty(cardField)) {
            return 0L;
        }
        
        Object empposorgrelIdObj = cardField.get("empposorgrel_id");
        if (empposorgrelIdObj == null) {
            return 0L;
        }
        
        return Long.parseLong(String.valueOf(empposorgrelIdObj));
    }
    
    /**
     * 查询绩效结果
     * 
     * @param employeeId 员工ID
     * @param empposorgrelId 任职关系ID
     * @return 绩效结果数组
     */
    private DynamicObject[] queryPerfResults(long employeeId, long empposorgrelId) {
        // Matches the employee, period "Y" and the primary employment relation together.
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter periodFilter = new QFilter("period", "=", "Y");
        QFilter empposrelFilter = new QFilter("empposrel", "=", empposorgrelId);
        
        HRBaseServiceHelper perfHelper = new HRBaseServiceHelper("hrpi_perfresult");
        String selectFields = String.join(",", 
            "assessperiod", "assessleveltext", "score", "year", "modifytime", "fsopisnull");
        
        return perfHelper.query(selectFields, new QFilter[]{employeeFilter, periodFilter, empposrelFilter});
    }
    
    /**
     * 按周期年降序排序绩效结果
     * 
     * @param perfResultDys 绩效结果数组
     */
    private void sortPerfResultsByYearDesc(DynamicObject[] perfResultDys) {
        // Newest year first. When the years are equal, or either one is null, the later modify
        // time goes first. Entries missing both values compare as equal.
        Arrays.sort(perfResultDys, (left, right) -> {
            Date yearA = left.getDate("year");
            Date yearB = right.getDate("year");
            
            int yearCompare = 0;
            if (yearA != null && yearB != null) {
                yearCompare = yearB.compareTo(yearA);
            }
            
            if (yearCompare != 0) {
                return yearCompare;
            }
            
            Date modifyTimeA = left.getDate("modifytime");
            Date modifyTimeB = right.getDate("modifytime");
            if (modifyTimeA != null && modifyTimeB != null) {
                return modifyTimeB.compareTo(modifyTimeA);
            }
            
            return 0;
        });
    }
    
    /**
     * 根据考核周期去重绩效结果
     * 
     * @param perfResultDys 绩效结果数组
     * @return 去重后的绩效结果列表
     */
    private List<DynamicObject> deduplicateByPeriod(DynamicObject[] perfResultDys) {
        // Keeps the first record for each assessperiod value. After the sort that is the newest
        // one. The LinkedHashMap keeps that newest-first order, and all records with an empty
        // period collapse into one entry.
        Map<String, DynamicObject> periodMap = new java.util.LinkedHashMap<>();
        for (DynamicObject dy : perfResultDys) {
            String assessPeriod = dy.getString("assessperiod");
            // 使用周期作为key，如果周期为空则使用空字符串
            String key = HRStringUtils.isEmpty(assessPeriod) ? "" : assessPeriod;
            periodMap.putIfAbsent(key, dy);
        }
        return new java.util.ArrayList<>(periodMap.values());
    }
    
    /**
     * 格式化绩效结果项
     * 考核周期+空格+考核结果/考核得分
     * 
     * @param perfResult 绩效结果对象
     * @return 格式化后的绩效结果字符串
     */
    private String formatPerfResultItem(DynamicObject perfResult) {
        // Builds the display as "period result", for example a period text followed by a space and
        // the level text.
        StringBuilder sb = new StringBuilder();
        
        // 考核周期
        String cycleName = perfResult.getString("assessperiod");
        if (HRStringUtils.isNotEmpty(cycleName)) {
            sb.append(cycleName);
        }
        
        // 考核结果/考核得分
        // 优先使用 assessleveltext（考核结果文本），如果没有则使用 score（考核得分）
        String assessLevel = perfResult.getString("assessleveltext");
        String assessScore = perfResult.getString("score");
        
        // The level text takes priority. The score is only used when there is no level text.
        if (HRStringUtils.isNotEmpty(assessLevel)) {
            // 有考核等级，直接显示
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(assessLevel);
        } else {
            // 没有考核等级，检查考核得分
            boolean scoreIsNull = perfResult.getBoolean("fsopisnull");
            // The score is shown only when fsopisnull is false and the score text is not empty. It
            // is cut to one decimal with RoundingMode.DOWN, so 87.68 shows as 87.6. A record with
            // neither value yields the period alone, or an empty string that the caller filters
            // out.
            if (!scoreIsNull && assessScore != null && HRStringUtils.isNotEmpty(assessScore)) {
                // 考核得分有效，直接显示数值
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                // 格式化数值，保留1位小数
                sb.append(new BigDecimal(assessScore).setScale(1, RoundingMode.DOWN).toPlainString());
            }
        }
        
        return sb.toString();
    }

    /**
     * Only the "download" column of the material grid reacts. The row's material id is used to
     * look up its attachment, and nothing happens when none is found.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        if ("download".equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("applymaterialentry");
            Long materialId = entryEntity.get(hyperLinkClickEvent.getRowIndex()).getLong("materialscmid.id");
            DynamicObject attachDy = IApplyMaterialDomainService.getInstance().getAttachDy(materialId);
            if (!HRObjectUtils.isEmpty(attachDy)) {
                String url = attachDy.getString("url");
                String name = attachDy.getString("name");
                if ("wftask".equals(this.getView().getFormShowParameter().getAppId())) {
                    // From the "wftask" app, the full URL is turned into a download URL through
                    // AttachmentUtils. Elsewhere it carries fId (this entity) and appId=tjga as
                    // extra parameters.
                    url = UrlService.getAttachmentFullUrl(url);
                    String tempUrl = AttachmentUtils.getAttachUrl(url, name);
                    this.getView().download(tempUrl);
                } else {
                    String urlText = UrlService.getAttachmentFullUrl(url);
                    this.getView().download(urlText + "&fId=" + this.getView().getEntityId() + "&appId=tjga");
                }
            }
        }
    }

    /**
     * Builds the grouped capability-item menu and the caches behind it. Without a promotion entry,
     * every cache key stays unset and later steps return early.
     */
    private void initData() {
        DynamicObject promoEntry = (DynamicObject)this.getModel().getValue("promoentry");
        if(Objects.isNull(promoEntry)){
            return;
        }
        String supField = isBasedOnGrade() ? "supjobgrade.id" : "supjoblevel.id";
        long applyGradeId = promoEntry.getLong(supField);
        DynamicObjectCollection selfCollection = this.getModel().getEntryEntity("selfassentry");
        CustomControl customControl = this.getControl("customcontrolap");
        if(CollectionUtils.isEmpty(selfCollection)){
            // With no self rows, the current-item keys are removed and "data" becomes an empty
            // JSON list, so showCapItemDetailFromCache and the list view have nothing to show.
            this.getView().getPageCache().remove("currItemId");
            this.getView().getPageCache().remove("currRootGroupId");
            this.getView().getPageCache().put("data", SerializationUtils.toJsonString(Collections.emptyList()));
            return;
        }
        // The cached "false" turns each item's finished flag off in view mode. In edit mode the
        // key is absent, so items start as finished.
        if (getSelfListStatus() == OperationStatus.VIEW.getValue()) {
            this.getPageCache().put("finished", "false");
        }
        // 显示自评相关控件
        this.getView().setVisible(Boolean.TRUE, "selfassedit", "customcontrolap", "selfassesspanel");
        // Self rows are keyed by capability item id as a string (a later duplicate wins). Menu
        // items and detail entries look up their self row here.
        Map<String, DynamicObject> itemMap = selfCollection.stream()
            .collect(Collectors.toMap(row -> row.getString("abilityitemid.id"), row -> row,
                (oldValue, newValue) -> newValue));
        long rankStdId = promoEntry.getLong("rankstd.id");
        DynamicObject rankStd = RankStandardRepository.queryRankStandardById("", rankStdId);
        DynamicObjectCollection stdEntry = rankStd.getDynamicObjectCollection("rankstdrentry");
        // The sum-score rule is read from the rank-standard entry whose version field equals the
        // applied target, and only the first match counts. Ability entries are matched on the
        // plain grade or level field instead.
        String rankRevField = isBasedOnGrade() ? "jobgradev.id" : "joblevelv.id";
        String stdQuaField = isBasedOnGrade() ? "jobgrade.id" : "joblevel.id";
        // 首先查询总分原则
        String isSumScore = stdEntry.stream()
            .filter( qualcap -> qualcap.getLong(rankRevField) == applyGradeId)
            .map(row -> row.getString("issumscore")).findFirst().orElse("");
        if(HRStringUtils.isNotEmpty(isSumScore)){
            this.getPageCache().put("isSumScore", isSumScore);
        }
        boolean isWeightOn = rankStd.getBoolean("isweighton");
        this.getPageCache().put("isWeightOn", String.valueOf(isWeightOn));
        DynamicObjectCollection stdRankEntry = rankStd.getDynamicObjectCollection("rankstdablentry");
        // Ability entries for the applied target are grouped by root group, and the group list is
        // de-duplicated and sorted by group number. That gives the menu's top-level order.
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
            .filter( qualcap -> qualcap.getLong(stdQuaField) == applyGradeId)
            .collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
        List<DynamicObject> rootGroupList = stdRankEntry.stream()
            .filter( qualcap -> qualcap.getLong(stdQuaField) == applyGradeId)
            .map(row -> row.getDynamicObject("rootgroup"))
            .distinct().sorted((Comparator.comparing(row -> row.getString("number"))))
            .collect(Collectors.toList());
        Map<String, Object> map = new HashMap<>(16);
        List<CapItemDto> capItemDtoList = new ArrayList<>(10);
        // Fills capItemDtoList in menu order while building the data, and the ring of previous and
        // next items depends on that order.
        List<Map<String, Object>> dataList = formatDataList(rootGroupList, rootGroupMap, isWeightOn, itemMap, capItemDtoList);
        map.put("data", dataList);
        formatAndCacheCapItemDtoMap(capItemDtoList);
        this.getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        // The custom control receives data only when some group exists, but the "data" cache is
        // written in every case.
        if(!CollectionUtils.isEmpty(dataList)){
            customControl.setData(map);
        }
        // Runs after the menu is built but before the first item is chosen. It needs reviewFormId
        // from afterLoadData when values are shown.
        initCapItemDetailCache(itemMap, stdRankEntry, applyGradeId, isWeightOn, stdQuaField);
        // An empty menu leaves no current item. Otherwise the first item of the first group
        // becomes current.
        if(CollectionUtils.isEmpty(dataList)){
            return;
        }
        // 默认选中第一个能力项
        String firstItemId = (String)((Map)((List)dataList.get(0).get("capItems")).get(0)).get("itemId");
        String firstRootGroupId = (String)dataList.get(0).get("topGroupId");
        this.getView().getPageCache().put("currItemId", firstItemId);
        this.getView().getPageCache().put("currRootGroupId", firstRootGroupId);
    }

    /**
     * Each root group becomes a map with topGroupName, topGroupNumber, topGroupId and capItems.
     * With weighting on, the name carries the sum of its items' weights, for example 30 + 20 gives
     * "name（50%）".
     */
    private List<Map<String, Object>> formatDataList(List<DynamicObject> rootGroupList,
                                                 Map<DynamicObject, List<DynamicObject>> rootGroupMap,
                                                 boolean isWeightOn, Map<String, DynamicObject> itemMap,
                                                 List<CapItemDto> capItemDtoList) {
        return rootGroupList.stream().map(rootGroup -> {
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            // distinct一次过滤重复数据
            List<DynamicObject> items = rootGroupMap.get(rootGroup).stream()
                .distinct().collect(Collectors.toList());
            // Summed after distinct, so duplicate entries are not counted twice.
            int sum = items.stream().mapToInt(row -> row.getInt("weight")).sum();
            String groupName = rootGroup.getString("name");
            rootGroupInfoMap.put("topGroupName", isWeightOn ?
                groupName + "（" + sum + "%）" : groupName);
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
            List<Map<String, Object>> itemInfos = formatDataCapList(items, itemMap, isWeightOn, rootGroup, capItemDtoList);
            rootGroupInfoMap.put("capItems", itemInfos);
            return rootGroupInfoMap;
        }).collect(Collectors.toList());
    }

    /**
     *
     * @param items 单个组下面的能力项集合
     * @param itemMap 自评中的能力项集合
     * @param isWeightOn 是否启用权重
     * @param rootGroup 顶层组
     * @param capItemDtoList 能力项DTO
     * @return 能力项信息集合
     */
    private List<Map<String, Object>> formatDataCapList (List<DynamicObject> items,
                                                         Map<String, DynamicObject> itemMap,
                                                         boolean isWeightOn, DynamicObject rootGroup,
                                                         List<CapItemDto> capItemDtoList) {
        // Ability items that have no self row still take a place in the list as an empty map, but
        // no ring entry is added for them.
        return items.stream().map(item -> {
            Map<String, Object> itemInfo = new HashMap<>(16);
            String itemId = item.getString("capitemv.id");
            DynamicObject selfRow = itemMap.get(itemId);
            if(selfRow == null){
                return itemInfo;
            }
            DynamicObject itemDyn = selfRow.getDynamicObject("abilityitemid");
            String itemName = itemDyn.getString("name");
            itemInfo.put("itemName", isWeightOn ?
                itemName + "(" + item.getString("weight") + "%)" : itemName);
            itemInfo.put("itemNumber", itemDyn.getString("number"));
            itemInfo.put("itemId", itemDyn.getString("id"));
            // True only when no "finished" flag is cached, which happens outside view mode.
            itemInfo.put("finished", HRStringUtils.isEmpty(this.getPageCache().get("finished")));
            // Adding the DTO here, in display order, fixes the order in which previous and next
            // link the items.
            CapItemDto capItem = new CapItemDto(itemId, rootGroup.getString("id"));
            capItemDtoList.add(capItem);
            return itemInfo;
        }).collect(Collectors.toList());
    }

    /**
     * 将能力项的前一个、后一个能力项根据组 构建一个Map
     * @param capItemDtoList
     */
    private void formatAndCacheCapItemDtoMap(List<CapItemDto> capItemDtoList) {
        // Links the DTOs into a circular list. For A, B, C: A↔B↔C, with A.prev = C and C.next = A.
        // A single item links to itself.
        if(CollectionUtils.isNotEmpty(capItemDtoList)){
            for(int i = 0; i < capItemDtoList.size() - 1; i++){
                capItemDtoList.get(i).setNext(capItemDtoList.get(i + 1).itemId, capItemDtoList.get(i + 1).rootGroupId);
                capItemDtoList.get(i + 1).setPrev(capItemDtoList.get(i).itemId, capItemDtoList.get(i).rootGroupId);
            }
            capItemDtoList.get(0).setPrev(capItemDtoList.get(capItemDtoList.size() -1 ).itemId,
                capItemDtoList.get(capItemDtoList.size() - 1).rootGroupId);
            capItemDtoList.get(capItemDtoList.size() -1 ).setNext(
                capItemDtoList.get(0).itemId, capItemDtoList.get(0).rootGroupId);
            // Keyed by item id (a duplicate keeps the first). changeMenuToAppointed reads this
            // cache back as plain maps with keys such as nextItemId and prevRootGroupId.
            Map<String, CapItemDto> capItemDtoMap = capItemDtoList.stream()
                .collect(Collectors.toMap(row -> row.itemId, row -> row, (k1, k2) -> k1));
            this.getPageCache().put("capItemDtoMap", SerializationUtils.toJsonString(capItemDtoMap));
        }
    }


    /**
     * 初始化能力项集合
     * @param itemMap 自评中的能力项集合
     * @param stdRankEntry 能力项分录
     * @param applyGradeId 申请的职等/职级
     * @param isWeightOn 是否启用权重
     * @param stdQuaField 分录中的职等/职级字段
     */
    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap,
                                        DynamicObjectCollection stdRankEntry,
                                        long applyGradeId, boolean isWeightOn, String stdQuaField) {
        // Collects every group id named in the inheritance paths for the applied target, so all
        // group names are fetched in one query.
        Set<Long> groupIdSet = new HashSet<>();
        // This map goes from capability item version id to its ability entry,
        // and a duplicate keeps the first.
        Map<String, DynamicObject> ablEntryByItemId = stdRankEntry.stream()
            .filter( qualcap -> qualcap.getLong(stdQuaField) == applyGradeId)
            .peek(row -> {
                // 拼接组查询条件
                String groupChain = row.getString("groupinheritpath");
                if(HRStringUtils.isNotEmpty(groupChain)){
                    String[] groupIdArr = groupChain.split("-");
                    for(String groupId : groupIdArr){
                        if(HRStringUtils.isNotEmpty(groupId)){
                            groupIdSet.add(Long.parseLong(groupId));
                        }
                    }
                }
            }).collect(Collectors.toMap(row -> row.getString("capitemv.id"), row -> row, (k1, k2) -> k1));
        // 查询组信息
        DynamicObject[] groupInfo = HbssRepository.queryGroupMsg(groupIdSet);
        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo)
            .collect((Collectors.toMap(row -> row.getString("id"),
                row -> row.getString("name"), (k1, k2) -> k1)));
        // Produces one detail map per self row, keyed by item id. Items without a matching ability
        // entry get an empty map.
        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream()
            .collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()),  entry ->  {
                DynamicObject item = entry.getValue().getDynamicObject("abilityitemid");
                String itemId = item.getString("id");
                String groupName = item.getString("group.name");
                DynamicObject qualCap = ablEntryByItemId.get(itemId);
                Map<String, Object> itemDetailMap = new HashMap<>(16);
                if(qualCap == null){
                    return itemDetailMap;
                }
                itemDetailMap.put("groupName", groupName);
                String itemName = item.getString("name");
                // "weight" is stored only when weighting is on. computeInputScoreSum and
                // computeStarScoreSum treat it as 100 when it is absent.
                if(isWeightOn){
                    itemDetailMap.put("itemname", itemName + "（" + qualCap.getString("weight") + "%）");
                    itemDetailMap.put("weight", qualCap.getString("weight"));
                }else {
                    itemDetailMap.put("itemname", itemName);
                }
                itemDetailMap.put("topGroupId", qualCap.getString("rootgroup.id"));
                itemDetailMap.put("itemdefinition", item.getString("definition"));
                // When an applied level is set, its sub-definition replaces the item definition,
                // and its name and id are stored.
                DynamicObject applyLevelDyn = entry.getValue().getDynamicObject("abilityrankid");
                if(applyLevelDyn != null){
                    itemDetailMap.put("applylevel", applyLevelDyn.getString("rankname"));
                    itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));
                    itemDetailMap.put("itemdefinition", applyLevelDyn.getString("groupsubdefinition"));
                }
                // 拼接前端需要的路径
                List<String> groupChainNameList = new ArrayList<>();
                // The path "1-2-3" gives the names of groups 2 and 3 joined as "name2/name3". The
                // first id is skipped unless it is the only one.
                String groupChain = qualCap.getString("groupinheritpath");
                if(HRStringUtils.isNotEmpty(groupChain)){
                    String[] groupIdArr = groupChain.split("-");
                    // 只有一个组时取该组，有多个值时跳过第一个
                    int begin = groupIdArr.length == 1 ? 0 : 1;
                    for(int index = begin; index < groupIdArr.length; index++){
                        String groupId = groupIdArr[index];
                        if(HRStringUtils.isNotEmpty(groupId)){
                            groupChainNameList.add(groupIdNameMap.get(groupId));
                        }
                    }
                }
                String longGroupName = String.join("/", groupChainNameList);
                itemDetailMap.put("longgroupname", longGroupName);
                // Values, summary and attachment ids are cached only when isZeroShow allows them.
                // Otherwise the detail map carries no self data.
                if(isZeroShow()){
                    getAndCacheSelfValue(itemMap, itemId, itemDetailMap);
                    String selfSummary = itemMap.get(itemId).getString("selfsummary");
                    itemDetailMap.put("selfsum", selfSummary);
                    List<String> attachIds = entry.getValue().getDynamicObjectCollection("attachmentfield").stream()
                        .map(row -> row.getString("fbasedataid_id"))
                        .collect(Collectors.toList());
                    itemDetailMap.put("attachIds", attachIds);
                }
                return itemDetailMap;
            }, (k1, k2) -> k1));
        this.getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    /**
     *  获取自评值并缓存
     */
    private void getAndCacheSelfValue (Map<String, DynamicObject> itemMap, String itemId,
                                  Map<String, Object> itemDetailMap) {
        // Loads the review form again for each item. It needs reviewFormId in the page cache, and
        // Long.parseLong fails if fillSelfAssByReviewForm has not cached it.
        if(!isZeroShow()){
            return;
        }
        String reviewFormId = this.getPageCache().get("reviewFormId");
        String selectFieldsReviewForm = "reviewtype, decimal, entryentity, entryentity.scoretag, entryentity.seq, scoreweight";
        DynamicObject reviewForm =
            ReviewFormRepository.queryReviewFormById(selectFieldsReviewForm,Long.parseLong(reviewFormId));
        String reviewType = reviewForm.getString("reviewtype");
        String valueField = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())
            ? "selfassresvalue" : "selfassres";
        String value = itemMap.get(itemId).getString(valueField);
        LOG.info("getAndCacheSelfValue, valueField: {}, value: {}", valueField, value);
        // A zero with an exponent, such as "0E-10", is stored as "0" so that the front end shows a
        // plain zero.
        if(HRStringUtils.isNotEmpty(value)){
            //避免0E变量出现时前端显示0E数据出现的精度问题。
            if(value.startsWith("0E")){
                LOG.info("getAndCacheSelfValue startsWith 0E, set value = 0");
                value = "0";
            }

            itemDetailMap.put("value", value);
        }
        // For option-based types the stored value is a review entry id. Its seq becomes
        // valueIndex, which computeStarScoreSum multiplies by scoreweight.
        if(!HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())){
            DynamicObjectCollection reviewEntry = reviewForm.getDynamicObjectCollection("entryentity");
            String finalValue = value;
            String valueIndex = reviewEntry.stream()
                .filter(row -> HRStringUtils.equals(finalValue, row.getString("id")))
                .map(row -> row.getString("seq")).findAny().orElse(null);
            if(HRStringUtils.isNotEmpty(valueIndex)){
                itemDetailMap.put("valueIndex", valueIndex);
            }
        }
    }

    /**
     * 根据当前能力项id 从缓存中获取详情
     */
    private void showCapItemDetailFromCache() {
        // Does nothing until a current item is set. Otherwise it redraws the menu, then the item's
        // labels, summary, review preview, attachments and upload buttons.
        FormCommonService formCommonService = new FormCommonService();
        String itemId = this.getPageCache().get("currItemId");
        if(HRStringUtils.isEmpty(itemId)){
            return;
        }
        this.resetCustomData();
        String itemCache = this.getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemCacheSingle = itemMap.get(itemId);
        Label itemNameLabel = this.getView().getControl("itemname");
        itemNameLabel.setText(MapUtils.getString(itemCacheSingle, "itemname"));
        Label longGroupNameLabel = this.getView().getControl("longgroupname");
        // The label keyed longgroupname shows the groupName entry, not the joined group path.
        longGroupNameLabel.setText(MapUtils.getString(itemCacheSingle, "groupName"));

        String applyLevel = MapUtils.getString(itemCacheSingle, "applylevel");
        if(HRStringUtils.isEmpty(applyLevel)){
            this.getView().setVisible(Boolean.FALSE, "applylevellabel", "applylevel");
        }else {
            this.getView().setVisible(Boolean.TRUE, "applylevellabel", "applylevel");
            Label applyLevelLabel = this.getView().getControl("applylevel");
            applyLevelLabel.setText(MapUtils.getString(itemCacheSingle, "applylevel"));
        }
        Label itemDefinitionLabel = this.getView().getControl("itemdefinition");
        itemDefinitionLabel.setText(MapUtils.getString(itemCacheSingle, "itemdefinition"));
        // Writing selfsum goes through the model, so the property is marked unchanged right after
        // and switching items does not look like an unsaved edit.
        getModel().setValue("selfsum",itemCacheSingle.get("selfsum"));
        formCommonService.setPropertyNotDataChanged(getModel(),"selfsum");
        String selfSum = getModel().getDataEntity().getString("selfsum");
        String selfSumViewLabelValue = HRStringUtils.isEmpty(selfSum) ? "-" : selfSum;
        ControlUtil.setValueNoChangedEvent(this.getView(), "selfsumviewlabel", selfSumViewLabelValue);
        // 显示评估区域
        showSelfAssessFlex(MapUtils.getString(itemCacheSingle, "value"),
                MapUtils.getString(itemCacheSingle,"valueIndex"));
        // 拿出已上传附件，加载
        showAttachByItem(itemId);
        // Runs after the attachment panel is loaded, because it rewrites that panel's client
        // value.
        setAttachmentButtonVisible();
    }

    /**
     * Only in edit mode: rebuilds the current item's attachment data, sets "visible" on each entry
     * to "1101" and pushes it to the client field attachmentap.
     */
    private void setAttachmentButtonVisible() {
        // 如果只是查看状态的话，直接退出即可
        if (getSelfListStatus() != OperationStatus.EDIT.getValue()) {
            return;
        }
        String itemId = this.getPageCache().get("currItemId");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream()
            .filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId)).findFirst().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = getModel().getDataEntity().getString("id");
        List<Map<String, Object>> attachmentDatas = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);
        for (Map<String, Object> attachmentMap : attachmentDatas) {
            attachmentMap.put("visible", "1101");
        }
        ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        cvp.setFieldProperty("attachmentap", "v", attachmentDatas);
    }

    /**
     * Re-reads the menu from the cache, possibly marks the current item finished, and sends the
     * menu together with activeItemId so the client highlights the current item.
     */
    private void resetCustomData(){
        String reviewType = this.getPageCache().get("reviewType");
        String currItemId = this.getView().getPageCache().get("currItemId");
        String currRootGroupId = this.getView().getPageCache().get("currRootGroupId");
        String data = this.getView().getPageCache().get("data");
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(data, List.class);
        setFinishedDefault(reviewType, dataList, currRootGroupId, currItemId);
        CustomControl customControl = this.getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>(16);
        map.put("data", dataList);
        map.put("activeItemId", currItemId);
        customControl.setData(map);
    }

    /**
     * 非查看状态下，输入得分方式的分值下限不大于0时，当前能力项默认已完成
     */
    private void setFinishedDefault(String reviewType, List<Map<String, Object>> dataList,
                                    String currRootGroupId, String currItemId) {
        // View mode never changes flags. This applies only to input scores with a cached range
        // whose lower bound is ≤ 0, for example "0.00-10.00".
        if (getSelfListStatus() == OperationStatus.VIEW.getValue()) {
            return;
        }

        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
            String scoreRange = this.getPageCache().get("scoreRange");
            if(HRStringUtils.isEmpty(scoreRange)){
                return;
            }
            String lowStr = scoreRange.split("-")[0];
            if(HRStringUtils.isEmpty(lowStr)){
                return;
            }
            BigDecimal low = new BigDecimal(lowStr);
            // A lower bound of 0 makes an untouched item valid, so it is marked finished, and the
            // updated menu is cached again for the next redraw.
            if(low.compareTo(new BigDecimal(0)) <= 0){
                ((List<Map<String, Object>>) dataList.stream()
                    .filter(row -> HRStringUtils.equals(row.get("topGroupId"), currRootGroupId))
                    .map(row -> row.get("capItems")).findFirst().get())
                    .stream().filter(row -> HRStringUtils.equals(row.get("itemId"), currItemId))
                    .forEach(row -> row.put("finished", Boolean.TRUE));
                this.getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
            }
        }
    }

    /**
     * 显示附件面板
     */
    private void showAttachByItem(String itemId) {
        // 待评状态不显示附件面板（也不存收附件相关）
        if(!isZeroShow()){
            return;
        }
        // The attachment panel is filled from the current item's self row. Nothing happens when no
        // self row matches.
        DynamicObjectCollection selfEntity = getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = selfEntity.stream()
            .filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId)).findAny().orElse(null);
        if(selfRow == null){
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        AttachmentUtils.fieldEntryToPanelWithUpload(this, attachmentfield, getModel().getDataEntity().getString("id"), "attachmentap");
    }

    /**
     * 在自评区域中显示评估表
     */
    private void showSelfAssessFlex(String value, String valueIndex) {
        // Embeds tjga_reviewformpreview in selfassessflex, passing the review form, the current
        // value and seq, the page status and the zeroShow flag. Nothing is shown without a cached
        // review form.
        String reviewFormId = this.getPageCache().get("reviewFormId");
        if(HRStringUtils.isEmpty(reviewFormId)){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_reviewformpreview");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("selfassessflex");
        formShowParameter.setStatus(OperationStatus.forValue(getSelfListStatus()));
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("reviewFormId", reviewFormId);
        customParam.put("value", value);
        customParam.put("valueIndex", valueIndex);
        customParam.put("status", getSelfListStatus());
        customParam.put("zeroShow", isZeroShow());
        formShowParameter.setCustomParam("params", customParam);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The custom menu control raises "changeMenu" with a JSON payload holding itemId and
        // topGroupId.
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        switch (eventName){
            case "changeMenu":
                changeMenu(args);
            default:
                break;
        }
    }

    private void changeMenu(String args) {
        // 获取当前上传附件的缓存
        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        // Upload ids still pending for this page are mapped to the item being left, in itemAttach,
        // before the current item changes, so each upload stays tied to its item.
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        if (HRStringUtils.isNotEmpty(uploadingAttJson)) {
            List<String> uids = SerializationUtils.fromJsonString(uploadingAttJson, List.class);
            String currItemId = this.getPageCache().get("currItemId");
            String itemAttach = this.getPageCache().get("itemAttach");
            Map<String, String> itemAttachMap;
            if (HRStringUtils.isEmpty(itemAttach)) {
                itemAttachMap = new HashMap(16);
            } else {
                itemAttachMap = SerializationUtils.fromJsonString(itemAttach, Map.class);
            }
            uids.forEach(uid -> itemAttachMap.put(uid, currItemId));
            this.getPageCache().put("itemAttach", SerializationUtils.toJsonString(itemAttachMap));
        }
        // Updating both current keys before the redraw is what makes showCapItemDetailFromCache
        // show the clicked item.
        Map<String, Object> argMap = SerializationUtils.fromJsonString(args, Map.class);
        String itemId = MapUtils.getString(argMap, "itemId");
        String groupId = MapUtils.getString(argMap, "topGroupId");
        this.getView().getPageCache().put("currItemId", itemId);
        this.getView().getPageCache().put("currRootGroupId", groupId);
        showCapItemDetailFromCache();
    }

    private void showSelfEntryView() {
        // Builds a column flex with one child panel per root group, each holding the embedded
        // tjga_selfviewlistsingle form. Nothing is drawn when itemCache is empty.
        FlexPanelAp allItemsPanel = new HRFlexPanelAp.Builder("selfassview").build();
        allItemsPanel.setDirection("column");
        allItemsPanel.setAlignItems("stretch");
        allItemsPanel.setJustifyContent("flex-start");
        allItemsPanel.setWrap(false);
        String itemCache = this.getPageCache().get("itemCache");
        if(HRStringUtils.isEmpty(itemCache)){
            return;
        }
        String data = this.getPageCache().get("data");
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(data, List.class);
        int status = getSelfListStatus();
        dataList.forEach(groupInfo -> formatSingleSelfAss(allItemsPanel, groupInfo, itemCache, status));
        // The rebuilt panel metadata replaces the control selfassview on the client.
        this.getView().updateControlMetadata(allItemsPanel.getKey(), allItemsPanel.createControl());
    }

    /**
     * 获取当前界面的列表模式
     */
    private int getSelfListStatus() {
        String formId = this.getView().getEntityId();
        // Only tjga_empapply with bill status "A" or "G" is editable. Every other form and status
        // is view-only.
        String status = this.getModel().getDataEntity().getString("billstatus");
        // tjga_empapply 界面且单据状态为 A 或 G 时可编辑，其余均为不可编辑
        if (HRStringUtils.equals(formId, "tjga_empapply") && (HRStringUtils.equals(status, AuditStatusEnum.STATUS_SAVE.getCode()) || HRStringUtils.equals(status, AuditStatusEnum.STATUS_REJECTTOSUBMIT.getCode()))) {
            return OperationStatus.EDIT.getValue();
        }
        return OperationStatus.VIEW.getValue();
    }

    /**
     * Shared by the detail cache, the attachment panel and the preview parameters, so all three
     * hide self data together.
     */
    private boolean isZeroShow() {
        // tjga_cerapply 界面且评估状态为待评时：不显示自评值、自评小结及附件；
        // 其余情况均显示
        String formId = this.getView().getEntityId();
        if (!HRStringUtils.equals(formId, "tjga_cerapply")) {
            return true;
        }
        return !HRStringUtils.equals(this.getModel().getDataEntity().getString("assessstatus"), AssessStatusEnum.WAITAPPLY.getValue());
    }

    /**
     * 以根组展示
     */
    private void formatSingleSelfAss(FlexPanelAp allItemsPanel, Map<String, Object> groupInfo,
                                     String itemCache, int status) {
        // The group id is both the child panel key and the target container of the embedded form.
        // The form receives the group's menu data, the whole itemCache and the page status.
        String topGroupId = MapUtils.getString(groupInfo, "topGroupId");
        FlexPanelAp itemPanel = new HRFlexPanelAp.Builder(topGroupId).setName(topGroupId).build();
        itemPanel.setWrap(false);
        allItemsPanel.getItems().add(itemPanel);
        FormShowParameter itemShowParameter = new FormShowParameter();
        itemShowParameter.setFormId("tjga_selfviewlistsingle");
        itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        itemShowParameter.getOpenStyle().setTargetKey(topGroupId);
        itemShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        itemShowParameter.setCustomParam("groupInfo", SerializationUtils.toJsonString(groupInfo));
        itemShowParameter.setCustomParam("itemCache", itemCache);
        itemShowParameter.setCustomParam("status", status);
        this.getView().showForm(itemShowParameter);
    }

    private boolean isBasedOnGrade(){
        // Any basis other than the LEVEL code, including an empty one, counts as grade-based.
        String basedOn = this.getModel().getDataEntity().getString("assessplan.basedon");
        return !HRStringUtils.equals(basedOn, BasedOnEnum.LEVEL.getCode());
    }

    /**
     * prepare data for dialog
     */
    private void showEvaluationDetails() {
        // Gathers the ability entries for the applied grade or level into the cached tip
        // parameters. It returns without caching when there is no rank standard or no matching
        // version entry.
        long rankStdId = this.getModel().getDataEntity(true).getLong("promoentry.rankstd.id");
        if (rankStdId == 0) {
            return;
        }

        boolean isBasedOnGrade = isBasedOnGrade();
        String rankRevField = isBasedOnGrade ? "jobgradev.id" : "joblevelv.id";
        String supField = isBasedOnGrade ? "supjobgrade.id" : "supjoblevel.id";

        // get data
        Map<String, Object> customParams = new HashMap<>(16);
        DynamicObject promoEntryDy = this.getModel().getDataEntity().getDynamicObject("promoentry");
        QFilter qFilter = new QFilter("id", "=", rankStdId);
        DynamicObject rankStdDy = IRankStandardDomainService.getInstance()
            .queryRankStandards("", new QFilter[] {qFilter})[0];
        long applyJobGradeId = promoEntryDy.getLong(supField);
        DynamicObjectCollection rankstdrEntryDyCol = rankStdDy.getDynamicObjectCollection("rankstdrentry");
        List<DynamicObject> rankstdrEntryDys = rankstdrEntryDyCol.stream()
            .filter(rankstdrEntryDy -> rankstdrEntryDy.getLong(rankRevField) == applyJobGradeId)
            .collect(Collectors.toList());
        if (kd.bos.orm.util.CollectionUtils.isEmpty(rankstdrEntryDys)) {
            return;
        }

        String stdQuaField = isBasedOnGrade() ? "jobgrade.id" : "joblevel.id";
        // A weight of -1 marks entries whose standard has weighting off.
        boolean isWeightOn = rankStdDy.getBoolean("isweighton");
        DynamicObjectCollection rankstdAblEntryDyCol = rankStdDy.getDynamicObjectCollection("rankstdablentry");
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>(rankstdAblEntryDyCol.size());
        rankstdAblEntryDyCol.stream()
            .filter(rankstdAblEntryDy -> rankstdAblEntryDy.getLong(stdQuaField) == applyJobGradeId)
            .forEach(rankstdAblEntryDy -> formatCapItemEvalParamInfos(isWeightOn, rankstdAblEntryDy, capItemEvalParamInfos));

        // Cached as JSON under showEvaluationDetails, which beforeShowTips merges into the tip
        // form's parameters.
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("reviewformv", promoEntryDy.getLong("reviewform.id"));

        this.getPageCache().put("showEvaluationDetails", SerializationUtils.toJsonString(customParams));
    }

    private void formatCapItemEvalParamInfos(boolean isWeightOn, DynamicObject rankstdAblEntryDy, List<CapItemEvalParamInfo> capItemEvalParamInfos) {
        // Entries whose capability rank has exactly this fixed id are left out. A missing rank
        // gives id 0 and empty name and definition.
        DynamicObject capacityItem = rankstdAblEntryDy.getDynamicObject("capitemv");
        DynamicObject caprankv = rankstdAblEntryDy.getDynamicObject("caprankv");
        if (caprankv != null && caprankv.getLong("id") == 1234567123456712345L) {
            return;
        }

        Integer weight = isWeightOn ? rankstdAblEntryDy.getInt("weight") : -1;
        capItemEvalParamInfos
            .add(new CapItemEvalParamInfo(capacityItem.getLong("id"), capacityItem.getString("name")
            , rankstdAblEntryDy.getLong("rootgroup.id"), rankstdAblEntryDy.getString("rootgroup.name")
            , caprankv == null ? 0L : caprankv.getLong("id")
            , caprankv == null ? "" : caprankv.getString("rankname")
            , caprankv == null ? "" : caprankv.getString("groupsubdefinition"), weight));
    }

    /**
     * Makes sure a show parameter exists, adds the localized caption and merges in the cached
     * evaluation details when showEvaluationDetails has cached them.
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
        }
        String caption = ResManager.loadKDString("填写说明", "AssessBaseBillEditPlugin_6", "tdc-tjga-formplugin", new Object[0]);
        formshowParameter.getCustomParams().put("captionIns", caption);
        String showEvaluationDetails = this.getPageCache().get("showEvaluationDetails");
        if (HRStringUtils.isNotEmpty(showEvaluationDetails)) {
            formshowParameter.getCustomParams().putAll(SerializationUtils.fromJsonString(showEvaluationDetails, Map.class));
        }
        beforeShowTipsEvent.setFormshowParameter(formshowParameter);
    }

    /**
     * Nothing needs doing after the tip opens.
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }
    
    /**
     * 上一个或者下一个能力项
     * @param isNext true:下一个 false:上一个
     */
    private void changeMenuToAppointed(boolean isNext){
        // Steps through the cached ring, so "next" on the last item wraps to the first. An unknown
        // current item, or a missing ring, leaves the view unchanged.
        String capItemDtoMapStr = this.getPageCache().get("capItemDtoMap");
        if(HRStringUtils.isEmpty(capItemDtoMapStr)){
            return;
        }
        Map<String, Map<String, String>> capItemDtoMap = SerializationUtils.fromJsonString(capItemDtoMapStr, Map.class);
        String currItemId = this.getPageCache().get("currItemId");
        Map<String, String> capItemDto = capItemDtoMap.get(currItemId);
        if(capItemDto == null){
            return;
        }
        String itemId = isNext ? MapUtils.getString(capItemDto, "nextItemId")
            : MapUtils.getString(capItemDto, "prevItemId");
        String rootGroupId = isNext ? MapUtils.getString(capItemDto, "nextRootGroupId")
            : MapUtils.getString(capItemDto, "prevRootGroupId");
        this.getView().getPageCache().put("currItemId", itemId);
        this.getView().getPageCache().put("currRootGroupId", rootGroupId);
        showCapItemDetailFromCache();
    }

    /**
     * 关闭界面前处理
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 将自评相关字段标记为未变更
        FormCommonService formCommonService = new FormCommonService();
        // In view mode selfsum is only ever written programmatically, so its flag is cleared. In
        // edit mode its changes keep their flag.
        int selfListStatus = getSelfListStatus();
        if(OperationStatus.VIEW.getValue() == selfListStatus){
            formCommonService.setPropertyNotDataChanged(getModel(),"selfsum");
        }
        // The view label is display only, so its change flag is always cleared.
        formCommonService.setPropertyNotDataChanged(getModel(),"selfsumviewlabel");
    }
}
