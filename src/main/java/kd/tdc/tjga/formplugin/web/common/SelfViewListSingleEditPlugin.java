/*
 * Drives a sub-form for self-assessment of one capability group that is shown inside a parent
 * view. On creation it builds one entry row per capability item from JSON custom parameters, then
 * sets up the result columns from the parent's review form: a numeric score column for score
 * forms, or a list of options otherwise. Edits to the result, score, summary and attachments are
 * written back into JSON strings kept in the parent view's page cache under "itemCache" and
 * "data". The parent's "updateself" operation is then invoked and the action is sent to the
 * parent. The parent must exist and must have filled those cache keys before any edit. The tips
 * handler and the AI summarize operation read the same parent cache.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.GPTService;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;
import kd.tdc.tjga.business.application.external.AIConfigService;
import kd.tdc.tjga.business.domain.baseconfig.ReviewFormRepository;
import kd.tdc.tjga.common.constants.ApplyBaseConstants;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.AuditStatusEnum;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewDecimalScaleEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormTypeEnum;
import kd.tdc.tjga.common.util.AttachmentUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Keeps no instance state; all shared state lives in the parent view's page cache, so every
 * handler re-reads and re-serializes it.
 */
public final class SelfViewListSingleEditPlugin extends HRDataBaseEdit implements TipsListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key is cast to FieldEdit, so each one must name a field control on this form for
        // the listener to attach.
        List<String> list = Arrays.asList("selfassres", "selfassresvalue0", "selfassresvalue1", "selfassresvalue");
        for (String controlName : list) {
            FieldEdit fieldEdit = getControl(controlName);
            fieldEdit.addTipsListener(this);
        }
        DecimalEdit decimal = getControl("selfassresvalue1");
        decimal.addTipsListener(this);
        // Registering the grid as well lets beforeShowTips run for tips raised from grid cells,
        // not only from the result fields.
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addTipsListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().getFormShowParameter().getFormId();
        // Both custom parameters are JSON strings: groupInfo carries topGroupName and a capItems
        // list, and itemCache maps an item id to that item's detail map.
        String groupInfo = (String) this.getView().getFormShowParameter().getCustomParam("groupInfo");
        String itemCache = (String) this.getView().getFormShowParameter().getCustomParam("itemCache");
        Map<String, Object> groupInfoMap = SerializationUtils.fromJsonString(groupInfo, Map.class);
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        String topGroupName = MapUtils.getString(groupInfoMap, "topGroupName");
        Label groupLabel = getControl("capacitygroup");
        groupLabel.setText(topGroupName);
        List<Map<String, Object>> capItems = (List<Map<String, Object>>) groupInfoMap.get("capItems");
        //批量创建新行 Batch create new line
        int[] entryRow = getModel().batchCreateNewEntryRow("entryentity", capItems.size());
        DynamicObjectCollection selfAssEntry = getModel().getEntryEntity("entryentity");
        // The parent's promoentry later decides, through setSelfValue, which review form
        // configures the result columns.
        DynamicObject promoEntry = getView().getParentView().getModel().getDataEntity().getDynamicObject("promoentry");
        //Get the review form type
        String reviewType = getView().getParentView().getPageCache().get("reviewType");
        for (int i = 0; i < entryRow.length; i++) {
            Map<String, Object> capItem = capItems.get(i);
            String itemId = MapUtils.getString(capItem, "itemId");
            Map<String, Object> itemDetail = itemMap.get(itemId);
            // An item id with no entry in itemCache still gets its row, but the row stays blank.
            if (itemDetail != null) {
                getModel().setValue("longgroupname", MapUtils.getString(itemDetail, "longgroupname"), entryRow[i]);
                getModel().setValue("capacityitem", Long.parseLong(itemId), entryRow[i]);
                getModel().setValue("capacityitemname", MapUtils.getString(itemDetail, "itemname"), entryRow[i]);
                //设置评审等级
                String applyLevelId = MapUtils.getString(itemDetail, "applylevelId");
                // These setVisible calls act on whole columns and are never reset per row, so once
                // a branch hides its columns they stay hidden for the entire form.
                if (HRStringUtils.isNotEmpty(applyLevelId)) {
                    getModel().setValue("applylevel", Long.parseLong(applyLevelId), entryRow[i]);
                    this.getView().setVisible(Boolean.FALSE, "capitemdef");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "rankdef", "applylevel");
                }

                //设置自评结果
                String selfAssRes = MapUtils.getString(itemDetail, "value");
                String valueField = HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType()) ? "selfassresvalue" : "selfassres";
                getModel().setValue(valueField, selfAssRes, entryRow[i]);
                //设置个人总结
                getModel().setValue("selfsummary", MapUtils.getString(itemDetail, "selfsum"), entryRow[i]);
                List<String> attachIds = (List<String>) itemDetail.get("attachIds");
                if (!CollectionUtils.isEmpty(attachIds)) {
                    // Attachment ids arrive as strings and are parsed to Long; a non-numeric id
                    // throws NumberFormatException and stops row filling.
                    getModel().setValue("attachmentfield", attachIds.stream().map(Long::parseLong).toArray(), entryRow[i]);
                }
            }
        }
        // Runs only after every row is filled, because the score branch copies the stored
        // "selfassresvalue" into the column that is visible for the form's decimal scale.
        setSelfValue(selfAssEntry, promoEntry);
    }

    /**
     * When the parent has no promoentry, no review form is queried and the result columns keep
     * their designed visibility and options.
     */
    private void setSelfValue(DynamicObjectCollection selfAssEntry, DynamicObject promoEntry) {
        if (!HRObjectUtils.isEmpty(promoEntry)) {
            fillSelfAssByReviewForm(selfAssEntry, promoEntry);
        }
    }

    /**
     * Hides every control listed in SELF_ASS_RES_VALUE_ARR; only the control whose key equals
     * visibleTrueControl is left untouched.
     */
    private void setDecimalVisible(String visibleTrueControl) {
        Arrays.stream(ApplyBaseConstants.SELF_ASS_RES_VALUE_ARR).forEach(row -> {
            if (!HRStringUtils.equals(visibleTrueControl, row)) {
                getView().setVisible(Boolean.FALSE, row);
            }
        });
    }

    private void fillSelfAssByReviewForm(DynamicObjectCollection selfAssEntry, DynamicObject promoEntry) {
        // Only the listed fields are loaded, so any field read from reviewForm later must be added
        // to selectFieldsReviewForm.
        long reviewFormId = promoEntry.getLong("reviewform.id");
        String selectFieldsReviewForm = "reviewtype, decimal, entryentity, entryentity.scoretag, entryentity.seq, scoreweight";
        DynamicObject reviewForm = ReviewFormRepository.queryReviewFormById(selectFieldsReviewForm, reviewFormId);
        // The review form's decimal setting is kept in this view's own page cache, separate from
        // the parent cache used elsewhere.
        getPageCache().put("decimal", reviewForm.getString("decimal"));
        String reviewType = reviewForm.getString("reviewtype");
        if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.SCORE.getReviewType())) {
            reviewTypeInputScore(reviewForm, selfAssEntry);
        } else {
            reviewTypeNotInputScore(reviewForm, reviewType, selfAssEntry);
        }
    }

    /**
     * 填写值的情况下
     *
     * @param reviewForm
     * @param selfAssEntry
     */
    private void reviewTypeInputScore(DynamicObject reviewForm, DynamicObjectCollection selfAssEntry) {
        String scale = reviewForm.getString("decimal");
        // SCALE_2 maps to the base column "selfassresvalue". Any other scale appends the suffix
        // returned by ReviewDecimalScaleEnum.getNameByValue, giving the one score column that
        // setDecimalVisible keeps.
        String decimalAp = "selfassresvalue" + (HRStringUtils.equals(scale, ReviewDecimalScaleEnum.SCALE_2.getValue()) ? "" : ReviewDecimalScaleEnum.getNameByValue(scale));
        setDecimalVisible(decimalAp);
        String formId = this.getView().getFormShowParameter().getFormId();
        selfAssEntry.forEach(row -> {
            if (HRStringUtils.equals(formId, "tjga_cerapply")) {
                String assessStatus = ((String) this.getModel().getValue("assessstatus"));
                String billStatus = ((String) this.getModel().getValue("billstatus"));
                // Because && binds tighter than ||, the test reads WAITAPPLY or (BREAKUP and bill
                // status "A"). The header status is re-read for each row, but it has the same
                // value every time.
                if (HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue()) ||
                        HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) && HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode())) {
                    row.set(decimalAp, null);
                    row.set("selfsummary", new LocaleString(""));
                    // Returning from the lambda only skips to the next row, so a cleared row never
                    // receives the copied value.
                    return;
                }
            }
            // When decimalAp is "selfassresvalue" itself, this assigns the field to itself and the
            // value is kept.
            row.set(decimalAp, row.getBigDecimal("selfassresvalue"));
        });
        this.getView().setVisible(Boolean.FALSE, "selfassres");
        // row.set changes the entry objects directly. updateEntryCache pushes the collection back
        // into the model's entry cache so the grid shows the copied or cleared values.
        this.getModel().updateEntryCache(selfAssEntry);

        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            String entityId = parentView.getEntityId();
            // For tjga_cerapply, whether it is the parent's entity or this form, the result fields
            // are disabled both for the whole column and for each existing row.
            if ("tjga_cerapply".equals(entityId) || "tjga_cerapply".equals(formId)) {  //不可修改
                this.getView().setEnable(false, "selfassres", "selfassresvalue0", "selfassresvalue1", "selfassresvalue");
                DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
                for (int i = 0; i < collection.size(); i++) {
                    this.getView().setEnable(false, i, "selfassres", "selfassresvalue0", "selfassresvalue1", "selfassresvalue");
                }
            }

        }
    }

    /**
     * 选择类的
     *
     * @param reviewForm
     * @param reviewType
     * @param selfAssEntries
     */
    private void reviewTypeNotInputScore(DynamicObject reviewForm, String reviewType, DynamicObjectCollection selfAssEntries) {
        // Choice-type forms use no numeric column, so every listed score control is hidden.
        setDecimalVisible("");
        String formId = this.getView().getFormShowParameter().getFormId();
        // Inside tjga_cerapply the option list is never built and the method returns here. Rows
        // are cleared only under the same status rule as the score branch and only when entries
        // exist.
        if (HRStringUtils.equals(formId, "tjga_cerapply")) {
            String assessStatus = ((String) this.getModel().getValue("assessstatus"));
            String billStatus = ((String) this.getModel().getValue("billstatus"));
            if ((HRStringUtils.equals(assessStatus, AssessStatusEnum.WAITAPPLY.getValue()) ||
                    HRStringUtils.equals(assessStatus, AssessStatusEnum.BREAKUP.getValue()) && HRStringUtils.equals(billStatus, AuditStatusEnum.STATUS_SAVE.getCode()))
                    && !kd.bos.util.CollectionUtils.isEmpty(selfAssEntries)) {
                for (DynamicObject selfAssEntry : selfAssEntries) {
                    selfAssEntry.set("selfassres", "");
                    selfAssEntry.set("selfsummary", new LocaleString(""));
                }
            }
            return;
        }

        DynamicObjectCollection collection = reviewForm.getDynamicObjectCollection("entryentity");
        int scoreWeight = reviewForm.getInt("scoreweight");
        // Each review form entry becomes one option. Its caption is the score tag, and for
        // STAR_SCORE the tag gets a "score-" prefix where score = scoreweight × seq; for example,
        // weight 5 and seq 3 give "15分-tag" with the default resource text.
        List<ComboItem> comboItemList = collection.stream().map(row -> {
            ComboItem comboItem = new ComboItem();
            String tag = row.getString("scoretag");
            if (HRStringUtils.equals(reviewType, ReviewFormTypeEnum.STAR_SCORE.getReviewType())) {
                int score = scoreWeight * row.getInt("seq");
                tag = String.format(Locale.ROOT, ResManager.loadKDString("%s分", "SelfViewListSingleEditPlugin_1", "tdc-tjga-formplugin"), score) + "-" + tag;
            }
            comboItem.setCaption(new LocaleString(tag));
            // The option value is the review entry id as a string, which is why changeSelfValue
            // later looks up the selected value among the ids held in reviewEntryCache.
            comboItem.setValue(row.getLong("id") + "");
            return comboItem;
        }).collect(Collectors.toList());
        ComboEdit comboEdit = getControl("selfassres");
        comboEdit.setComboItems(comboItemList);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        int rowIndex = changeData[0].getRowIndex();
        DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
        String itemId = rowIndex < 0 ? null : collection.get(rowIndex).getString("capacityitem.id");
        // Each result, score, summary or attachment change ends by rewriting the parent cache.
        // Other properties are ignored.
        switch (key) {
            case "selfassres":
                changeSelfValue(changeData, itemId);
                break;
            case "selfassresvalue0":
            case "selfassresvalue1":
            case "selfassresvalue":
                changeDecimal(changeData, itemId);
                break;
            case "selfsummary":
                changeSelfSum(changeData, itemId);
                break;
            case "attachmentfield":
                uploadAttach();
                break;
            default:
                break;
        }

    }

    /**
     * Stores the new summary text as "selfsum" in the parent's itemCache entry for this item. The
     * item id must be a key in that cache, or itemDetail is null.
     */
    private void changeSelfSum(ChangeData[] changeData, String itemId) {
        String newValue = changeData[0].getNewValue() + "";
        if (HRStringUtils.isEmpty(itemId)) {
            return;
        }
        String itemCache = getView().getParentView().getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemDetail = itemsMap.get(itemId);
        itemDetail.put("selfsum", newValue);
        getView().getParentView().getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * Turns the change values into strings and hands them to the overload that records the
     * selected option.
     */
    private void changeSelfValue(ChangeData[] changeData, String itemId) {
        String newValue = changeData[0].getNewValue() == null ? null : changeData[0].getNewValue() + "";
        String oldValue = changeData[0].getOldValue() + "";
        changeSelfValue(oldValue, newValue, itemId);
    }

    private void changeDecimal(ChangeData[] changeData, String itemId) {
        String newValue = changeData[0].getNewValue() == null ? null : changeData[0].getNewValue() + "";
        // A null old value becomes "0", so the comparison strings are never null.
        String oldValue = changeData[0].getOldValue() == null ? "0" : changeData[0].getOldValue() + "";
        //获取滑块的范围
        String scoreRange = getView().getParentView().getPageCache().get("scoreRange");
        if (HRStringUtils.isEmpty(scoreRange)) {
            return;
        }
        String lowValue = scoreRange.split("-")[0];
        String highValue = scoreRange.split("-")[1];
        BigDecimal newValueBig = HRStringUtils.isEmpty(newValue) ? null : new BigDecimal(newValue);
        //判断是否在范围内
        boolean finished = newValueBig != null && newValueBig.compareTo(new BigDecimal(lowValue)) >= 0 && newValueBig.compareTo(new BigDecimal(highValue)) <= 0;
        if (!finished && newValueBig != null) {
            // The bounds in the message are rounded HALF_UP to whole numbers, so a bound of 59.5
            // is shown as 60. An out-of-range value is still saved below, only with finished set
            // to false.
            getView().showTipNotification(String.format(ResManager.loadKDString("超出数值范围[%1$s,%2$s]", "SelfViewListSingleEditPlugin_0", "tdc-tjga-formplugin"),
                    new BigDecimal(lowValue).setScale(0, RoundingMode.HALF_UP), new BigDecimal(highValue).setScale(0, RoundingMode.HALF_UP)));
        }
        if (HRStringUtils.isEmpty(itemId)) {
            return;
        }
        String itemCache = getView().getParentView().getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemDetail = itemsMap.get(itemId);
        //增加总分圈圈
        String isSumScore = getView().getParentView().getPageCache().get("isSumScore");
        // When the parent's isSumScore value equals "10", the cached "scoreSum" entry is dropped
        // after any score change.
        if (HRStringUtils.equals(isSumScore, IsSumScoreEnum.SUM_SCORE_YES.getValue())) {
            getView().getParentView().getPageCache().remove("scoreSum");
        }

        itemDetail.put("value", newValue);
        getView().getParentView().getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
        // The range check result becomes this item's "finished" flag in the parent's data list.
        updateParentCache(finished, itemId);
    }

    /**
     * reviewEntryCache maps an option index to a review entry id. It is inverted to id → index,
     * and on duplicate ids the later entry's index wins. For example, {"1":"900","2":"901"} with
     * "901" selected gives valueIndex "2", and an unknown id falls back to "0".
     */
    private void changeSelfValue(String old, String value, String itemId) {
        if (HRStringUtils.isEmpty(itemId)) {
            return;
        }
        String reviewEntryCache = getView().getParentView().getPageCache().get("reviewEntryCache");
        if (HRStringUtils.isEmpty(reviewEntryCache)) {
            return;
        }
        Map<String, String> indexIdMap = SerializationUtils.fromJsonString(reviewEntryCache, Map.class);
        Map<String, String> idIndexMap = indexIdMap.entrySet().
                stream().collect(Collectors.toMap(row -> row.getValue(), row -> row.getKey(), (oldValue, newValue) -> newValue));
        String valueIndex = idIndexMap.get(value);
        if (HRStringUtils.isEmpty(valueIndex)) {
            valueIndex = "0";
        }
        String itemCache = getView().getParentView().getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemDetail = itemsMap.get(itemId);
        itemDetail.put("value", value);
        itemDetail.put("valueIndex", valueIndex);
        String isSumScore = getView().getParentView().getPageCache().get("isSumScore");
        if (HRStringUtils.equals(isSumScore, IsSumScoreEnum.SUM_SCORE_YES.getValue())) {
            getView().getParentView().getPageCache().remove("scoreSum");
        }

        getView().getParentView().getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
        // Choosing an option counts as finished and clearing it as unfinished, unlike numeric
        // scores, which depend on the range check.
        updateParentCache(HRStringUtils.isNotEmpty(value), itemId);
    }


    /**
     * Finds the first group in the parent's "data" list whose topGroupId matches this item's, and
     * sets "finished" on that group's matching capItems. A matching group must exist, because
     * findFirst().get() throws NoSuchElementException when none matches.
     */
    private void updateParentCache(boolean finished, String itemId) {
        if (HRStringUtils.isEmpty(itemId)) {
            return;
        }
        String itemCache = getView().getParentView().getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemDetail = itemsMap.get(itemId);
        String topGroupId = MapUtils.getString(itemDetail, "topGroupId");
        String data = getView().getParentView().getPageCache().get("data");
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(data, List.class);

        List<Map<String, Object>> capItemsList = (List<Map<String, Object>>) dataList.stream().filter(row -> HRStringUtils.equals(row.get("topGroupId"), topGroupId))
                .map(row -> row.get("capItems")).findFirst().get();

        capItemsList.stream().filter(row -> HRStringUtils.equals(row.get("itemId"), itemId)).forEach(row -> {
            //更新完成状态
            row.put("finished", finished);
        });

        // The updated data is written to the cache before "updateself" is invoked so the parent
        // operation reads the new flags. sendFormAction then pushes the parent's changes to the
        // client.
        getView().getParentView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        getView().getParentView().invokeOperation("updateself");
        getView().sendFormAction(getView().getParentView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "status" custom parameter is unboxed to int, so the caller must always supply it.
        int status = (int) this.getView().getFormShowParameter().getCustomParam("status");
        if (status == OperationStatus.VIEW.getValue()) {  // 如果是查看则不可修改
            DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < collection.size(); i++) {
                this.getView().setEnable(false, i,
                        "selfassres", "selfassresvalue0", "selfassresvalue1", "selfassresvalue", "selfsummary", "attachmentfield");
            }

        }
        //判断ai助手是否启用，进而显示或隐藏列
        CommCfgParamApplicationService paramService = new CommCfgParamApplicationService();
        // The AI operation column is shown only when the assistant config parameter equals "1" and
        // the form is not in view mode.
        String isAssistant = paramService.getConfigParamByNumber(CommCfgParamEnum.TJGA_AICONFIG_ISASSISTANT.getNumber());
        boolean showAiCol = (HRStringUtils.equals(isAssistant, "1") && status != OperationStatus.VIEW.getValue());
        this.getView().setVisible(showAiCol, "operationcolumnap");
    }


    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        // Creates a show parameter when the event has none and always hands it back to the event.
        // The loaded caption is stored under "captionIns", and the parent's showEvaluationDetails
        // JSON map is then merged in, so a "captionIns" key in that map overrides the caption.
        FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
        }
        String caption = ResManager.loadKDString("填写说明", "SelfViewListSingleEditPlugin_2", "tdc-tjga-formplugin");
        formshowParameter.getCustomParams().put("captionIns", caption);
        String showEvaluationDetails = getView().getParentView().getPageCache().get("showEvaluationDetails");
        if (HRStringUtils.isNotEmpty(showEvaluationDetails)) {
            formshowParameter.getCustomParams().putAll(SerializationUtils.fromJsonString(showEvaluationDetails, Map.class));
        }
        beforeShowTipsEvent.setFormshowParameter(formshowParameter);

    }

    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
    }

    /**
     * 上传附件需要设置自评汇总业务对象的附件字段一起-反显能刷出来
     */
    private void uploadAttach() {
        EntryGrid entryGrid = getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();

        //将行内的附件字段赋给业务对象的附件字段
        String itemId = getModel().getEntryEntity("entryentity").get(selectRows[0]).getString("capacityitem.id");
        DynamicObjectCollection entryEntity = getView().getParentView().getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream().filter(row -> HRStringUtils.equals(row.getString("abilityitemid.id"), itemId)).findFirst().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfieldList = getModel().getEntryEntity("entryentity").get(selectRows[0]).getDynamicObjectCollection("attachmentfield");
        DynamicObjectCollection attachmentfieldGuide = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = getView().getParentView().getModel().getDataEntity().getString("id");
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfieldList, getView().getParentView().getEntityId(), pkId);
        // Attachment data is built against the parent's entity id and primary key, but the target
        // entity key passed here is fixed as "tjga_empapply".
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToParentFieldEntry(this, "tjga_empapply", "attachmentfield", attachmentData);
        // The parent field is cleared before the new ids are added, so attachments removed in this
        // row do not remain on the parent.
        attachmentfieldGuide.clear();
        attachIds.forEach(attachId -> attachmentfieldGuide.addNew().set("fbasedataid", attachId));
        getView().getParentView().getModel().updateEntryCache(entryEntity);
        //更新缓存中的附件信息
        updateItemDetailCache(selfRow);
    }

    /**
     * Stores the attachment ids under the cache entry of the row's item, and does nothing when
     * the parent's "currItemId" is empty. The ids are taken from each attachment row's
     * "fbasedataid_id".
     */
    private void updateItemDetailCache(DynamicObject selfRow) {
        String currItemId = getView().getParentView().getPageCache().get("currItemId");
        if (HRStringUtils.isEmpty(currItemId)) {
            return;
        }
        List<String> attachIds = selfRow.getDynamicObjectCollection("attachmentfield").stream().map(row -> row.getString("fbasedataid_id")).collect(Collectors.toList());
        String itemCache = getView().getParentView().getPageCache().get("itemCache");
        Map<String, Map<String, Object>> itemsMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemDetail = itemsMap.get(selfRow.getString("abilityitemid.id"));
        itemDetail.put("attachIds", attachIds);
        getView().getParentView().getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Reacts only to a successful "aisummarize" operation that has a selected row with a
        // non-empty personal summary. Any other case returns without opening the assistant.
        if (HRStringUtils.equals(operateKey, "aisummarize")) {
            if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
                return;
            }
            //获取选中行
            EntryGrid entryGrid = getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int rowIndex = selectRows[0];
            //必填校验：选中行的"个人总结"需要有值
            LocaleString summaryLocale = (LocaleString) getModel().getValue("selfsummary", rowIndex);
            String summary = summaryLocale == null ? null : summaryLocale.getLocaleValue();
            if (HRStringUtils.isEmpty(summary)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“个人总结”。", "SelfViewListSingleEditPlugin_AI_1", "tdc-tjga-formplugin"));
                return;
            }
            //获取当前行的能力项id
            DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
            String itemId = collection.get(rowIndex).getString("capacityitem.id");
            //从缓存中获取能力项信息（一个能力项id只对应一个能力项详情）
            String itemCache = (String) this.getView().getFormShowParameter().getCustomParam("itemCache");
            if (HRStringUtils.isEmpty(itemCache)) {
                itemCache = this.getView().getParentView().getPageCache().get("itemCache");
            }
            if (HRStringUtils.isEmpty(itemCache)) {
                return;
            }
            Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
            if (itemMap == null) {
                return;
            }

            Map<String, Object> itemDetail = itemMap.get(itemId);
            // A missing item detail sends an empty name and definition instead of stopping the
            // request.
            String itemName = itemDetail != null ? (String) itemDetail.get("itemname") : "";
            String definition = itemDetail != null ? (String) itemDetail.get("itemdefinition") : "";

            IFormView parentView = this.getView().getParentView();
            // The assistant opens on the parent's root page when a parent exists, otherwise on
            // this form's root page.
            String rootPageId = parentView != null ? parentView.getFormShowParameter().getRootPageId() : this.getView().getFormShowParameter().getRootPageId();

            // The prompt variables are var001 for the item name, var002 for the definition, var003
            // for an empty string and var004 for the summary. The process id comes from
            // AIConfigService.
            Map<String, Object> params = new HashMap<>(16);
            params.put("var001", itemName);
            params.put("var002", definition);
            params.put("var003", "");
            params.put("var004", summary);
            GPTService gptService = new GPTService();
            long processId = new AIConfigService().getSummarizeProcessId();
            gptService.openAssistantStartProcess(rootPageId, processId, params);
        }
    }
}
