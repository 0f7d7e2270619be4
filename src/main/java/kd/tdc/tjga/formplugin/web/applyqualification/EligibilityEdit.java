/*
 * Drives the edit form for an eligibility-application setting. For the chosen job-grade or
 * job-level scheme it keeps one eligibility entry row per grade or level, and each row has
 * common-channel and green-channel descriptions plus filter-grid rule conditions. While the user
 * edits, each row's conditions live in the page cache as a JSON map with "common" and "green"
 * keys, stored under "entry-condition-id-" plus the row's grade or level id; "last-entry-index"
 * tracks which row the grids currently show. Before save, submit or confirmchange, the cache and
 * the virtual sub-entries (ablconentry, greenablconentry) are folded into realablconentry.
 * Mismatches between basedon and the system parameter, or between the scheme and the row count,
 * raise confirms whose callbacks reset the rows or re-run operations.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.IJobRepository;
import kd.tdc.tjga.business.domain.baseconfig.EligibilityRepository;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @description：资格申请设置 -- edit
 */
public final class EligibilityEdit extends HRDataBaseEdit implements RowClickEventListener {

  /**
   * Entry field that holds each row's grade or level display name; it is used under both bases, so
   * level-based rows also store their name here.
   */
  private static final String JOB_GRADE_NAME = "jobgradename";
  /**
   * Key of the clickable label that opens the quote-condition modal; setLabelText chooses its text
   * by basis and setLabelQuoteVisible shows it only for status "A".
   */
  private static final String LABEL_QUOTE = "quotelabel";
  /**
   * 关闭回调
   */
  private static final String CLOSE_CALLBACK_SELECT_CONDITION = "closedCallBackSelectCondition";
  /**
   * Close-callback id of the operate-confirm modal shown before the first save or submit; a
   * "confirmSave" of "true" from it re-invokes the recorded operation.
   */
  private static final String CLOSE_CALLBACK_CONFIRM_SAVE = "closedCallBackConfirmSave";
  /**
   * 表单控件
   */
  private static final String NODATA_FLEX_PANELAP = "nodataflexpanelap";
  /**
   * Tab container holding commontab and greentab; its current tab decides which channel a quoted
   * condition is written to.
   */
  private static final String TABAP = "tabap";
  /**
   * Entity whose fields both filter grids offer; hideFilterGridField also reads this entity's
   * runtime form metadata to drop columns.
   */
  private static final String ENTITYNUMBER_TJGA_CONDITIONRULE = "tjga_conditionrule";
  /**
   * Grid for the common (channel "1") rule condition of the selected row.
   */
  private static final String COMMON_FILTER_GRIDAP = "commonfiltergridap";
  /**
   * Grid for the green (channel "2") rule condition, used only while isopengreen is on.
   */
  private static final String GREEN_FILTER_GRIDAP = "greenfiltergridap";
  /**
   * 确认回调
   */
  private static final String JOBGRADE_SCHEME_CONFIRM_CHANGE = "jobGradeSchemeConfirmChange";
  /**
   * 确认回调，编辑页面中职等/职级方案发生变更时
   */
  private static final String JOBGRADE_SCHEME_CONFIRM_CHANGE_INEDITPAGE = "jobGradeSchemeConfirmChangeInEditPage";
  /**
   * 确认回调，变更页面中职等/职级方案发生变更时
   */
  private static final String JOBGRADE_SCHEME_CONFIRM_CHANGE_INCHANGEPAGE = "jobGradeSchemeConfirmChangeInChangePage";
  /**
   * Condition-configuration panel; every visibility switch in this class sets it to the opposite
   * of NODATA_FLEX_PANELAP.
   */
  private static final String ADVCONAP = "advconap";
  /**
   * Confirm id raised on save/submit when basedon no longer matches the system parameter;
   * confirmCallBack resets through basedOnChanged on it.
   */
  private static final String BASED_ON_CONFIRM_CHANGE = "basedOnConfirmChange";
  /**
   * 变更页面中评定基础发生变化
   */
  private static final String BASED_ON_CONFIRM_CHANGE_IN_CHANGE_PAGE = "basedOnConfirmChangeInChangePage";
  /**
   * 编辑页面中评定基础发生变化
   */
  private static final String BASED_ON_CONFIRM_CHANGE_IN_EDIT_PAGE = "basedOnConfirmChangeInEditPage";
  /**
   * Confirm id of the OK/Cancel prompt shown when a non-empty scheme is switched; Yes rebuilds the
   * rows, Cancel restores the id saved in "oldScmDyId".
   */
  private static final String JOBGRADE_SCHEME_SURE_CHANGE = "jobGradeSchemeSureChange";

  /**
   * Wires card-entry row clicks to entryRowClick, and registers this plugin for the tab's item
   * clicks and the quote label's clicks, which click handles.
   */
  @Override
  public void registerListener(final EventObject eventObject) {
    super.registerListener(eventObject);
    final CardEntry jobGradeCardEntry = this.getControl("eligibilityentry");
    // 资格申请明细分录行单击事件
    jobGradeCardEntry.addRowClickListener(this);
    final Tab tabap = this.getView().getControl(TABAP);
    tabap.addItemClickListener(this);
    addClickListeners(LABEL_QUOTE);
  }

  /**
   * Sets the caption to a localized prefix, a hyphen and the record's name whenever a record
   * exists to read the name from.
   */
  @Override
  public void preOpenForm(final PreOpenFormEventArgs args) {
    super.preOpenForm(args);

    final FormShowParameter showParameter = (FormShowParameter) args.getSource();
    final OperationStatus status = showParameter.getStatus();
    final long boid =
        TjgaObjectUtils.getLongValOfObject(showParameter.getCustomParam("boid"));
    final long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter) showParameter).getPkId());
    // A plain new-add carries neither a pkId nor a "boid", so there is no record to name and the
    // caption stays as it is.
    final boolean addNewWithoutBoId = OperationStatus.ADDNEW.equals(status) && boid == 0;
    if (!addNewWithoutBoId) {
      // pkId wins and "boid" is the fallback; for example, pkId 0 with boid 42 loads the name of
      // record 42, while pkId 7 ignores boid.
      final long pkid = (id == 0 ? boid : id);
      final DynamicObject eligibilityDy = EligibilityRepository.queryEligibilityById("name", pkid);
      final String prefix =
          ResManager.loadKDString("申请资格", "EligibilityEdit_3", "tdc-tjga-formplugin");
      showParameter.setCaption(prefix + "-" + eligibilityDy.getString("name"));
    }
  }

  /**
   * Runs before binding: it points both grids at the condition-rule entity, resets the save flag,
   * shows or hides the green tab, and for a fresh add fills basedon from the system parameter
   * before the label texts are chosen.
   */
  @Override
  public void beforeBindData(final EventObject eventObject) {
    super.beforeBindData(eventObject);

    // 设置过滤控件对应的实体

    final FilterGrid commonfiltergridap = this.getView().getControl(COMMON_FILTER_GRIDAP);
    commonfiltergridap.setEntityNumber(ENTITYNUMBER_TJGA_CONDITIONRULE);

    final FilterGrid greenfiltergridap = this.getView().getControl(GREEN_FILTER_GRIDAP);
    greenfiltergridap.setEntityNumber(ENTITYNUMBER_TJGA_CONDITIONRULE);

    // "false" makes beforeDoOperation intercept the first save/submit to show the confirm modal;
    // only the confirm modal's callback sets it to "true", and afterDoOperation and the
    // scheme-switch confirm set it back.
    this.getPageCache().put("isAlreadySave", "false");
    // 根据是否开启绿色晋升通道设置页签可见性
    final Boolean isOpenGreen = (Boolean) this.getModelVal("isopengreen");
    this.getView().setVisible(isOpenGreen, new String[] {"greentab"});

    // A missing "iscopy" parameter counts as false, so a null never reaches the Boolean test
    // below.
    Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
    isCopy = Objects.nonNull(isCopy) && isCopy;
    final String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
    // Only a genuine new add takes the current basedon; a copy keeps the copied value for
    // handleCopyOrNewPage to compare, and the change insert page keeps what it was opened with.
    if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
        && !"open_insert_data_page".equals(action) && !isCopy) {
      // 新增场景，直接获取最新的评定基础
      final String basedon =
          (String) ExternalService.getSystemParam("tjga", "basedon");
      this.getModel().setValue("basedon", basedon);

    }
    // Must follow the basedon assignment so the quote label and no-data texts match the basis just
    // set.
    this.setLabelText();
  }

  /**
   * Picks the grade or level wording for the quote label and the no-data hint from
   * isBasedOnJobGrade, so it must be called again whenever basedon changes.
   */
  private void setLabelText() {
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    // 引用其他职等/职级条件
    final Label quotelabel = this.getControl(LABEL_QUOTE);
    final Label labelap = this.getControl("labelap");
    final String quoteText;
    final String labelText;
    if (basedOnJobGrade) {
      quoteText = ResManager.loadKDString("引用其他职等条件", "EligibilityEdit_7", "tdc-tjga-formplugin");
      labelText = ResManager.loadKDString("请先选择职等方案。", "EligibilityEdit_11", "tdc-tjga-formplugin");
    } else {
      quoteText = ResManager.loadKDString("引用其他职级条件", "EligibilityEdit_8", "tdc-tjga-formplugin");
      labelText = ResManager.loadKDString("请先选择职级方案。", "EligibilityEdit_12", "tdc-tjga-formplugin");
    }
    quotelabel.setText(quoteText);
    labelap.setText(labelText);
  }

  /**
   * Acts only on the change insert page ("his_action" is "open_insert_data_page"); the two string
   * flags "isBasedOnChange" and "isChangeJobGrade" choose between a full basis reset, a rebuild
   * from the scheme, or just rendering names and sub-entries.
   */
  @Override
  public void afterCreateNewData(final EventObject eventObject) {
    super.afterCreateNewData(eventObject);
    final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    final String action = (String) customParams.get("his_action");
    final String isChangeJobGrade = (String) customParams.get("isChangeJobGrade");
    final String basedOnChange = (String) customParams.get("isBasedOnChange");
    // Flags are compared as the string "true", so a Boolean true passed as the parameter would not
    // match here.
    if (HRStringUtils.equals(action, "open_insert_data_page")) {
      // 如果是基础方案发生变化，来到变更新增页面
      if (HRStringUtils.equals(basedOnChange, "true")) {
        // 这个函数会重新初始化分录
        this.basedOnChanged();
        return;
      }
      // The rows are rebuilt, then every row and both of its sub-entries are marked biz-changed,
      // dirty and push-changed so the rebuilt content is treated as changed data.
      if (HRStringUtils.equals(isChangeJobGrade, "true")) {
        // 发起变更
        this.setEligibilityEntry(); // 这个函数会重新初始化分录
        final DynamicObjectCollection eligibilityEntryDyCol =
            this.getModel().getEntryEntity("eligibilityentry");
        eligibilityEntryDyCol.forEach(eligibilityEntryDy -> {
          this.markDynamicObjectChanged(eligibilityEntryDy);
          final DynamicObjectCollection ablconEntryDyCol =
              eligibilityEntryDy.getDynamicObjectCollection("ablconentry");
          ablconEntryDyCol.forEach(this::markDynamicObjectChanged);
          final DynamicObjectCollection greenAblconEntryDyCol =
              eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
          greenAblconEntryDyCol.forEach(this::markDynamicObjectChanged);
        });
        return;
      }
      this.renderAllEntry(true);
    }
  }

  /**
   * Includes disabled grades and levels, so rows saved against a grade that has since been
   * disabled still get their name filled.
   */
  @Override
  public void afterLoadData(final EventObject eventObject) {
    super.afterLoadData(eventObject);
    // 加载已有资格申请记录，渲染分录中文字，包含已禁用的数据
    this.renderAllEntry(true);
  }

  /**
   * Variant used after a jump to the change page; it passes false, so rows whose grade or level is
   * disabled get no name.
   */
  private void renderAllEntry() {
    this.renderAllEntry(false);
  }

  /**
   * Queries every grade or level of the current scheme, maps id to name (the first wins on a
   * duplicate id), writes the name into each row by its jobgradevid or joblevelvid id, and then
   * splits the real rows into sub-entries. A row whose id is not in the map gets a null name.
   */
  private void renderAllEntry(final boolean includeDisabled) {
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    // With no rows the method returns here, before querying the scheme, so renderSubEntry is not
    // reached either.
    if (CollectionUtils.isEmpty(eligibilityEntryDyCol)) return;
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    // 根据职等或职级方案id获取对应的所有职等或职级，查询后转为 map，便于下面的填充
    final DynamicObject[] curDys;
    if (basedOnJobGrade) {
      final DynamicObject scmDy = this.getModel().getDataEntity()
          .getDynamicObject("jobgradescmhr");
      curDys = IJobRepository.queryJobGradeByScmId(scmDy.getLong("id"), includeDisabled);
    } else {
      final DynamicObject scmDy = this.getModel().getDataEntity()
          .getDynamicObject("joblevelscmhr");
      curDys = IJobRepository.queryJobLevelByScmId(scmDy.getLong("id"), includeDisabled);
    }
    // Example: grades {id 11 "G1", id 12 "G2"} give {11:"G1", 12:"G2"}, and a row with
    // jobgradevid.id 12 then shows "G2".
    final Map<Long, String> nameById = Arrays.stream(curDys)
        .collect(Collectors.toMap(entryDy -> entryDy.getLong("id"),
            entryDy -> entryDy.getString("name"), (k1, k2) -> k1));
    eligibilityEntryDyCol.forEach(eligibilityEntryDy -> eligibilityEntryDy.set(
        JOB_GRADE_NAME,
        nameById
            .get(this.getJobGradeOrLevelId(eligibilityEntryDy, basedOnJobGrade))));
    this.renderSubEntry();
  }

  /**
   * Reads the referenced id through the dotted property path of whichever base-data field the
   * basis uses.
   */
  private long getJobGradeOrLevelId(final DynamicObject eligibilityEntryDy,
      final boolean basedOnJobGrade) {
    if (basedOnJobGrade) {
      return eligibilityEntryDy.getLong("jobgradevid.id");
    }
    return eligibilityEntryDy.getLong("joblevelvid.id");
  }

  /**
   * Returns an extractor for the grade or level name property ("jobgrade_name" or "joblevel_name")
   * chosen by the basis flag.
   */
  private Function<DynamicObject, String> getJobGradeOrLevelName(final boolean basedOnJobGrade) {
    if (basedOnJobGrade) {
      return entryDy -> entryDy.getString("jobgrade_name");
    }
    return entryDy -> entryDy.getString("joblevel_name");
  }

  /**
   * Runs after binding. A new add or copy is checked against the current basis; filter columns are
   * trimmed; with rows present it selects row 0, sets panel visibility from whether a scheme is
   * chosen, applies the change-insert-page rules and finally seeds the condition cache from the
   * saved real rows.
   */
  @Override
  public void afterBindData(final EventObject eventObject) {
    super.afterBindData(eventObject);
    final String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");

    // 如果是从复制生成或者新增，需要判断基础参数是否发生变化
    if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW
        && !HRStringUtils.equals(action, "open_insert_data_page")) {
      // A copy with an unchanged basis rebuilds rows and sub-entries here, so the row count
      // checked below already reflects the rebuilt rows.
      this.handleCopyOrNewPage();
    }
    // 隐藏过滤控件中不需要的字段
    this.hideFilterGridField(COMMON_FILTER_GRIDAP);
    this.hideFilterGridField(GREEN_FILTER_GRIDAP);

    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    // Without rows nothing below runs, so "last-entry-index" stays unset until setEligibilityEntry
    // creates rows.
    if (CollectionUtils.isEmpty(eligibilityEntryDyCol)) return;

    // The green description becomes required only while the green channel is open; propertyChanged
    // keeps this in step when the checkbox changes.
    final Boolean isopengreen = (Boolean) this.getModel().getValue("isopengreen");
    if (isopengreen) {
      final TextEdit textEdit = this.getControl("greencondescription");
      textEdit.setMustInput(Boolean.TRUE);
    }

    // 默认选中第一行
    final EntryGrid entryGrid = this.getControl("eligibilityentry");
    // Row 0 is selected and "last-entry-index" is set to "0"; later grid flushes parse this index,
    // so it must exist before any row click or save.
    entryGrid.selectRows(0);
    this.getPageCache().put("last-entry-index", Integer.toString(0));
    final Object jobXScm;
    if (this.isBasedOnJobGrade()) {
      jobXScm = this.getModel().getValue("jobgradescmhr");
    } else {
      jobXScm = this.getModel().getValue("joblevelscmhr");
    }
    // The config area is shown only once a scheme of the current basis is chosen; otherwise the
    // no-data hint panel is shown.
    final boolean empty = HRObjectUtils.isEmpty(jobXScm);
    this.getView().setVisible(!empty, new String[] {ADVCONAP});
    this.getView().setVisible(empty, new String[] {NODATA_FLEX_PANELAP});
    // 变更新增页面
    if (HRStringUtils.equals(action, "open_insert_data_page")) {
      // Puts "1" under "skipValidateVersionChange" in the page cache on the change insert page.
      this.getPageCache().put("skipValidateVersionChange", "1");
      // 这种场景对应的是 如果基础方案发生变化，会显示变更页面
      final String isChangeJobGrade =
          (String) this.getView().getFormShowParameter().getCustomParam("isChangeJobGrade");
      // True only when the page was opened for a basis change, which is the case where the scheme
      // was cleared and must be chosen again.
      final boolean basedOnChange =
          HRStringUtils.equals("true", (String) this.getView().getFormShowParameter()
              .getCustomParam("isBasedOnChange"));
      // The scheme fields are editable only in the basis-change case; for a scheme change or a
      // plain change page the scheme stays fixed.
      this.getView().setEnable(Boolean.valueOf(basedOnChange),
          new String[] {"jobgradescmhr", "joblevelscmhr"});
      // After a basis change the scheme is empty, so the conditions stay hidden and the method
      // returns before caching any conditions.
      if (basedOnChange) {
        this.getView().setVisible(Boolean.FALSE, new String[] {ADVCONAP});
        this.getView().setVisible(Boolean.TRUE, new String[] {NODATA_FLEX_PANELAP});
        setVisibleTabNavigationBar(Boolean.TRUE);
        return;
      }
      // 如果职等或职级方案变更
      if (HRStringUtils.equals(isChangeJobGrade, "true")) {
        // After a scheme change the rows were rebuilt in afterCreateNewData, so the config area is
        // shown, and nothing is cached because the rebuilt rows have no conditions yet.
        this.getView().setVisible(Boolean.TRUE, new String[] {ADVCONAP});
        this.getView().setVisible(Boolean.FALSE, new String[] {NODATA_FLEX_PANELAP});
        setVisibleTabNavigationBar(Boolean.FALSE);
        return;
      } else {
        this.getView().setVisible(Boolean.FALSE, new String[] {NODATA_FLEX_PANELAP});
      }
    }
    // Reached for edit pages, non-copy new adds and plain change insert pages; it reloads the
    // entry because earlier steps may have rebuilt it.
    final DynamicObjectCollection eligibilityEntryEntity =
        this.getModel().getEntryEntity("eligibilityentry");

    // 将规则条件存入缓存
    if (CollectionUtils.isNotEmpty(eligibilityEntryEntity)) {
      // Seeds the cache from the saved real rows so the editable row-click path in
      // putRuleConditionToPage can show them.
      this.putRuleConditionToChangePage(eligibilityEntryEntity);
    }
  }

  /**
   * On a copy, either resets everything for a new basis or keeps the basis, rebuilds the rows from
   * the scheme and refills each row's sub-entries from the copied real rows by position, then
   * clears the change marks. On a plain new add it only hides the config area.
   */
  private void handleCopyOrNewPage() {
    final FormCommonService formCommonService = new FormCommonService();
    // 是否是复制生成页面
    final Boolean isCopy =
        (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
    // 如果是复制生成
    if (Objects.nonNull(isCopy) && isCopy) {
      // The copied basedon is compared with the latest system parameter; if they differ, the
      // copied scheme and conditions are thrown away.
      final String basedon = (String) this.getModel().getValue("basedon");
      final String latestBasedon =
          (String) ExternalService.getSystemParam("tjga", "basedon");
      // 评定基础已变化，按最新的评定基础重置
      if (!latestBasedon.equals(basedon)) {
        // Resets the scheme of the old basis and rebuilds the rows, then returns before any copied
        // content is restored.
        this.basedOnChanged();
        return;
      }
      // 重新设置方案值
      this.setJobGLScm();
      // The conditions are cached by each row's grade or level id before the rebuild; because
      // setEligibilityEntry is called with true below, these keys survive and rows keeping the
      // same id get their conditions back.
      final DynamicObjectCollection oldEligibilityEntryDyCol =
          this.getModel().getEntryEntity("eligibilityentry");
      // 将原有数据缓存，初始化分录后回显用
      if (CollectionUtils.isNotEmpty(oldEligibilityEntryDyCol)) {
        this.putRuleConditionToChangePage(oldEligibilityEntryDyCol);
      }
      // 拷贝原有数据一份
      final DynamicObjectCollection lastEligibilityEntryDyCol = new DynamicObjectCollection();
      lastEligibilityEntryDyCol.addAll(oldEligibilityEntryDyCol);
      // 初始化分录数据， isCopyPage 为 true
      this.setEligibilityEntry(isCopy);

      // 填充其他数据到分录中去
      final DynamicObjectCollection newEligibilityEntryDyCol =
          this.getModel().getEntryEntity("eligibilityentry");
      // Matching is by position only: with 3 old rows and 5 new rows, rows 0 to 2 get the old
      // content and rows 3 and 4 are left as created.
      for (int i = 0; i < newEligibilityEntryDyCol.size(); i++) {
        final DynamicObject newEligibilityEntryDy = newEligibilityEntryDyCol.get(i);
        // The bound check stops an old list shorter than the new one from causing an out-of-range
        // get.
        if (i <= lastEligibilityEntryDyCol.size() - 1) {
          final DynamicObjectCollection realAblEntryDyCol = lastEligibilityEntryDyCol.get(i)
              .getDynamicObjectCollection("realablconentry");
          // 获取虚拟晋升条件分录数据
          final DynamicObjectCollection ablConEntryDyCol =
              newEligibilityEntryDy.getDynamicObjectCollection("ablconentry");
          final DynamicObjectCollection greenAblConEntryDyCol =
              newEligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
          // 非绿色晋升条件
          final DynamicObjectType ablConEntryDyColType = ablConEntryDyCol.getDynamicObjectType();
          // 绿色晋升条件
          final DynamicObjectType greenAblConEntryDyColType =
              greenAblConEntryDyCol.getDynamicObjectType();
          // The fresh sub-entries are emptied first so that only the copied descriptions remain.
          ablConEntryDyCol.clear();
          greenAblConEntryDyCol.clear();
          // 将真实分录的数据拆分为条件分录
          realAblEntryDyCol.forEach(realAblEntryDy -> {
            // Channel "1" goes to the common sub-entry and "2" to the green one; any other value
            // produces no sub-row.
            final String channel = realAblEntryDy.getString("channel");
            // 是普通晋升通道
            if (HRStringUtils.equals(channel, "1")) {
              final DynamicObject dy = new DynamicObject(ablConEntryDyColType);
              dy.set("condescription",
                  realAblEntryDy.get("realcondescription"));
              // Each new sub-row is flagged biz-changed, dirty and push-changed, the same three
              // flags markDynamicObjectChanged sets.
              dy.getDataEntityState().setBizChanged(true);
              dy.getDataEntityState().setDirty(true);
              dy.getDataEntityState().setPushChanged(true);
              ablConEntryDyCol.add(dy);
            } else if (HRStringUtils.equals(channel, "2")) {
              // 是绿色晋升通道
              final DynamicObject dy = new DynamicObject(greenAblConEntryDyColType);
              dy.set("greencondescription",
                  realAblEntryDy.get("realcondescription"));
              dy.getDataEntityState().setBizChanged(true);
              dy.getDataEntityState().setDirty(true);
              dy.getDataEntityState().setPushChanged(true);
              greenAblConEntryDyCol.add(dy);
            }
          });
          // 真实数据只有一条分录时，需要补一条空的绿色晋升条件分录
          if (realAblEntryDyCol.size() == 1) {
            // When exactly one real row exists an empty green sub-row is appended; for example,
            // one channel-1 row yields one common sub-row and one blank green sub-row.
            final DynamicObject greenConEntryDy = new DynamicObject(greenAblConEntryDyColType);
            greenAblConEntryDyCol.add(greenConEntryDy);
          }
        }
      }

      // 同步更新视图
      this.getView().updateView("ablconentry");
      // Both sub-entry views are refreshed because the collections were edited directly rather
      // than through model setters.
      this.getView().updateView("greenablconentry");
      this.getView().setVisible(Boolean.TRUE, new String[] {ADVCONAP});
      this.getView().setVisible(Boolean.FALSE, new String[] {NODATA_FLEX_PANELAP});
      setVisibleTabNavigationBar(Boolean.FALSE);
      // 数据被修改，需要手动设置为未被更改, 否则会询问用户
      formCommonService.setPropertyNotDataChanged(this.getModel(), new String[] {"jobgradescmhr"});
      formCommonService.setPropertyNotDataChanged(this.getModel(), new String[] {"joblevelscmhr"});
      formCommonService.setPropertyNotDataChanged(this.getModel(), new String[] {"eligibilityentry"});
      formCommonService.setPropertyNotDataChanged(this.getModel(), new String[] {"ablconentry"});
      formCommonService.setPropertyNotDataChanged(this.getModel(), new String[] {"greenablconentry"});
    } else {
      // A plain new add starts without a scheme, so the config area stays hidden and true is sent
      // for the tab's hideNav setting.
      this.getView().setVisible(Boolean.FALSE, new String[] {ADVCONAP});
      setVisibleTabNavigationBar(Boolean.TRUE);
    }
  }

  /**
   * Reads the runtime form metadata of the condition-rule entity, collects keys of items whose
   * visibility setting lacks "init", adds the duration field of the other basis, and removes those
   * keys and "diploma.number" from the given grid's filter columns.
   */
  private void hideFilterGridField(final String filterGridap) {
    final FilterGrid commonfiltergridap = this.getView().getControl(filterGridap);
    final String id =
        MetadataDao.getIdByNumber(ENTITYNUMBER_TJGA_CONDITIONRULE, MetaCategory.Form);
    final FormMetadata formMeta =
        (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
    // Example: an item with visibility "new,edit" is collected and dropped, while one with
    // "init,edit" stays in the grid.
    final Set<String> invisible =
        formMeta.getItems().stream().filter(row -> !row.getVisible().contains("init"))
            .map(AbstractElement::getKey).collect(Collectors.toSet());
    // 只去掉隐藏字段
    // 基于职等时隐藏职级年限字段；基于职级时隐藏职等年限字段
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    // Grade-based forms drop "levelduration" and level-based forms drop "positiongradeage", so
    // each basis sees only its own duration field.
    if (basedOnJobGrade) {
      invisible.add("levelduration");
    } else {
      invisible.add("positiongradeage");
    }
    // 编辑规则中隐藏“证书名称”（diploma.number）字段
    commonfiltergridap.getFilterColumns()
        .removeIf(map -> (HRStringUtils.equals(map.get("fieldName"), "diploma.number"))
            || invisible.contains(map.get("fieldName")));
  }

  /**
   * Sends the argument as the tab control's "hideNav" metadata value; callers pass true when the
   * no-data panel is shown and false when the config area is shown.
   */
  private void setVisibleTabNavigationBar(final Boolean hideNav) {

    final Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
    map.put("hideNav", hideNav);
    this.getView().updateControlMetadata(TABAP, map);

  }

  // 编辑页面将规则条件放入pageCache中，供changePage 页面显示
  private void putRuleConditionToChangePage(
      final DynamicObjectCollection eligibilityEntryDyCol) {
    // For each row it builds {"common": tag, "green": tag} from the real rows' "rulecondition_tag"
    // by channel and stores the JSON under the row's id key. A later real row of the same channel
    // overwrites an earlier one, and any earlier cache for that id is replaced.
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
      final DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(i);
      // 条件字符串存在 真实分录实体中
      final DynamicObjectCollection realAblconEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
      final Map<String, Object> conditionMap = Maps.newHashMapWithExpectedSize(realAblconEntryDyCol.size());
      for (final DynamicObject realAblconEntryDy : realAblconEntryDyCol) {
        if (HRStringUtils.equals(realAblconEntryDy.getString("channel"), "1")) {
          conditionMap.put("common",
              realAblconEntryDy.getString("rulecondition_tag"));
        } else if (HRStringUtils.equals(realAblconEntryDy.getString("channel"), "2")) {
          conditionMap.put("green", realAblconEntryDy.getString("rulecondition_tag"));
        }
      }
      // Example: a row with grade id 7 and real rows tagged T1 (channel "1") and T2 (channel "2")
      // stores {"common":"T1","green":"T2"} under "entry-condition-id-7".
      final long gradeLevelId = basedOnJobGrade
          ? eligibilityEntryDy.getLong("jobgradevid.id")
          : eligibilityEntryDy.getLong("joblevelvid.id");
      this.getPageCache().put("entry-condition-id-" + gradeLevelId,
          SerializationUtils.toJsonString(conditionMap));
    }
  }

  // 条件缓存按分录的职等/职级id存放，防止排序后条件缓存与分录对应不上的问题
  private String getEntryGradeLevelId(final int entryIndex) {
    // Turns a row index into that row's grade or level id, so cache entries follow the row itself
    // rather than its position.
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    if (entryIndex >= 0 && entryIndex < eligibilityEntryDyCol.size()) {
      final DynamicObject entryDy = eligibilityEntryDyCol.get(entryIndex);
      final boolean basedOnJobGrade = this.isBasedOnJobGrade();
      final long id = basedOnJobGrade ? entryDy.getLong("jobgradevid.id")
          : entryDy.getLong("joblevelvid.id");
      return String.valueOf(id);
    }
    // Out of range, the index itself is returned; for example, -1 gives "-1", a key that no cached
    // row uses.
    return String.valueOf(entryIndex);// it's not gonna happen, but in case...
  }

  /**
   * Example: index 0 whose row has grade id 1001 gives "entry-condition-id-1001"; since the row is
   * read each time, keys must be built while the rows still exist.
   */
  private String buildConditionCacheKey(final int entryIndex) {
    return "entry-condition-id-" + this.getEntryGradeLevelId(entryIndex);
  }

  /**
   * Reacts to scheme fields and the green-channel checkbox; other properties are handled only by
   * the parent class.
   */
  @Override
  public void propertyChanged(final PropertyChangedArgs args) {
    super.propertyChanged(args);
    final String propertyName = args.getProperty().getName();

    // 职等方案或职级方案改变时
    if (HRStringUtils.equals("jobgradescmhr", propertyName)
        || HRStringUtils.equals("joblevelscmhr", propertyName)) {
      // Both scheme fields go through the same path; isBasedOnJobGrade inside it decides which
      // wording and which field are used.
      this.handleConditionRegion(args);
    }

    // 是否开启绿色晋升通道改变
    if (HRStringUtils.equals("isopengreen", propertyName)) {
      // 获取值
      final Boolean isopengreen = (Boolean) this.getModel().getValue("isopengreen");
      // The green description's required flag and the green tab visibility are switched together
      // with the checkbox.
      final TextEdit textEdit = this.getControl("greencondescription");
      // 未开启绿色晋升通道
      if (!isopengreen) {
        textEdit.setMustInput(Boolean.FALSE);
        // 设置 绿色晋升通道 视图不可见
        this.getView().setVisible(Boolean.FALSE, new String[] {"greentab"});
        // 切换到常规晋升通道页签
        final Tab tabap = this.getView().getControl(TABAP);
        // The common tab is activated so the now-hidden green tab is not left as the current tab,
        // which the quote flow reads.
        tabap.activeTab("commontab");
      } else {
        // 开启绿色晋升通道
        textEdit.setMustInput(Boolean.TRUE);
        // 设置 绿色晋升通道 视图可见
        this.getView().setVisible(Boolean.TRUE, new String[] {"greentab"});
      }
    }
  }

  /**
   * 处理职等/职级方案变化后的条件配置区域
   */
  private void handleConditionRegion(final PropertyChangedArgs args) {
    // Only the first change-set item is read. When the old scheme was empty the config area is
    // shown and the rows are built at once; otherwise the user is asked first and the model
    // already holds the new scheme while the prompt is open.
    if (Objects.isNull(args.getChangeSet()[0].getOldValue())) {
      this.getView().setVisible(Boolean.TRUE, new String[] {ADVCONAP});
      this.getView().setVisible(Boolean.FALSE, new String[] {NODATA_FLEX_PANELAP});
      setVisibleTabNavigationBar(Boolean.FALSE);
      // 之前方案为空，新方案已选中，只发生方案新增场景，不需要提示，直接显示条件配置区域
      // 设置分录数据
      this.setEligibilityEntry();
    } else {
      final boolean basedOnJobGrade = this.isBasedOnJobGrade();

      String confirmMsg = "";
      if (basedOnJobGrade) {
        confirmMsg = ResManager.loadKDString("切换职等方案后，将清除已填的条件配置信息，是否确认切换？",
            "EligibilityEdit_0", "tdc-tjga-formplugin");
      } else {
        confirmMsg = ResManager.loadKDString("切换职级方案后，将清除已填的条件配置信息，是否确认切换？",
            "EligibilityEdit_5", "tdc-tjga-formplugin");
      }
      // 将旧的方案id放入缓存，用于取消时将原有数据回显
      final String oldJobGradeScmDyId =
          ((DynamicObject) args.getChangeSet()[0].getOldValue()).getString("id");
      // Stored as the id string; the Cancel branch of confirmCallBack parses it back with
      // Long.parseLong to restore the field.
      this.getPageCache().put("oldScmDyId", oldJobGradeScmDyId);

      // OK/Cancel prompt; confirmCallBack rebuilds the rows on Yes and restores "oldScmDyId" on
      // Cancel.
      this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
          new ConfirmCallBackListener(JOBGRADE_SCHEME_SURE_CHANGE, this));
    }
  }

  /**
   * Anything other than the LEVEL code, including a null basedon, counts as grade-based.
   */
  private boolean isBasedOnJobGrade() {
    final String basedOn = (String) this.getModel().getValue("basedon");
    return !BasedOnEnum.LEVEL.getCode().equals(basedOn);
  }

  /**
   * Default variant that empties the grids and drops the cached conditions of the current rows
   * before rebuilding.
   */
  private void setEligibilityEntry() {
    this.setEligibilityEntry(Boolean.FALSE);
  }

  /**
   * With no scheme, it shows the no-data panel, refreshes the label texts and leaves the rows
   * alone. With a scheme that has no grades or levels, it clears the rows and cache. Otherwise it
   * optionally drops the grid contents and the cached conditions, deletes the rows, creates one
   * row per grade or level, selects row 0 and resets "last-entry-index".
   */
  private void setEligibilityEntry(final Boolean isCopyPage) {
    // 根据方案获取该方案下对应职等或职级
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    final DynamicObject[] dys;
    if (basedOnJobGrade) {
      if (Objects.isNull(this.getModel().getValue("jobgradescmhr"))) {
        this.getView().setVisible(Boolean.FALSE, new String[] {ADVCONAP});
        this.getView().setVisible(Boolean.TRUE, new String[] {NODATA_FLEX_PANELAP});
        this.setLabelText();
        return;
      }
      // Called without the includeDisabled argument used by renderAllEntry.
      dys = IJobRepository.queryJobGradeByScmId(((DynamicObject) this.getModel()
          .getValue("jobgradescmhr")).getLong("id"));
      // An empty scheme clears the existing rows, sub-entries and cache rather than keeping rows
      // from the previous scheme.
      if (HRArrayUtils.isEmpty(dys)) {
        this.clearAllEntryAndCache();
        return;
      }
    } else {
      if (Objects.isNull(this.getModel().getValue("joblevelscmhr"))) {
        this.getView().setVisible(Boolean.FALSE, new String[] {ADVCONAP});
        this.getView().setVisible(Boolean.TRUE, new String[] {NODATA_FLEX_PANELAP});
        this.setLabelText();
        return;
      }
      dys = IJobRepository.queryJobLevelByScmId(((DynamicObject) this.getModel()
          .getValue("joblevelscmhr")).getLong("id"));
      if (HRArrayUtils.isEmpty(dys)) {
        this.clearAllEntryAndCache();
        return;
      }
    }
    if (HRArrayUtils.isEmpty(dys)) {
      return;
    }

    // 插入分录
    final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

    // 清除原有的缓存
    // 如果 为复制生成页面，指定参数为true，则保留原有的缓存数据
    if (Objects.isNull(isCopyPage) || !isCopyPage) {
      // On a copy page this block is skipped so the conditions just cached by grade or level id
      // survive the rebuild.
      final FilterGrid commonfiltergridap = this.getView().getControl(COMMON_FILTER_GRIDAP);
      final FilterGrid greenfiltergridap = this.getView().getControl(GREEN_FILTER_GRIDAP);
      commonfiltergridap.SetValue(new FilterCondition());
      greenfiltergridap.SetValue(new FilterCondition());
      final DynamicObjectCollection eligibilityEntryDyCol = model.getEntityEntity("eligibilityentry");
      // Keys are built before deleteEntryData because buildConditionCacheKey reads each row's id.
      final List<String> keysToRemove = new ArrayList<>(eligibilityEntryDyCol.size());
      for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
        keysToRemove.add(this.buildConditionCacheKey(i));
      }
      keysToRemove.forEach(key -> this.getPageCache().remove(key));
    }
    // All rows are deleted in both modes; only the cache handling differs between them.
    model.deleteEntryData("eligibilityentry");

    // Rows are created between beginInit and endInit, the same bracket setJobGLScm uses when it
    // sets values from code.
    model.beginInit();

    // 初始化分录数据
    final String[] fields;
    if (basedOnJobGrade) {
      fields = new String[] {"jobgradevid", JOB_GRADE_NAME};
    } else {
      fields = new String[] {"joblevelvid", JOB_GRADE_NAME};
    }
    // Each row's array follows the order of fields; for example, fields [jobgradevid,
    // jobgradename] and grade {id 5, name "P5"} give the row [5, "P5"].
    final TableValueSetter vs = new TableValueSetter(fields);
    final List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(dys.length);
    Arrays.asList(dys).forEach(dy -> {
      final Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
      if (basedOnJobGrade) {
        map.put("jobgradevid", dy.getLong("id"));
        map.put(JOB_GRADE_NAME, dy.getString("name"));
      } else {
        map.put("joblevelvid", dy.getLong("id"));
        map.put(JOB_GRADE_NAME, dy.getString("name"));
      }
      mapList.add(map);
    });
    mapList.forEach(stringObjectMap -> vs
        .addRow(Stream.of(fields).map(stringObjectMap::get).toArray()));
    model.batchCreateNewEntryRow("eligibilityentry", vs);
    model.endInit();
    // 更新分录界面
    this.getView().updateView("eligibilityentry");
    // 默认将第一行分录给选中了
    final EntryGrid entryGrid = this.getControl("eligibilityentry");
    entryGrid.selectRows(0);
    // The reset makes the next row click or save flush the grids into row 0, the row just
    // selected.
    this.getPageCache().put("last-entry-index", Integer.toString(0));
  }

  /**
   * Clears both grids, deletes the two sub-entries and then the main entry, drops the cached
   * conditions of the deleted rows, refreshes the three views and shows the no-data panel.
   */
  private void clearAllEntryAndCache() {
    final FilterGrid greenfiltergridap = this.getView().getControl(GREEN_FILTER_GRIDAP);
    greenfiltergridap.SetValue(new FilterCondition());
    final FilterGrid commonfiltergridap = this.getView().getControl(COMMON_FILTER_GRIDAP);
    commonfiltergridap.SetValue(new FilterCondition());
    final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    final DynamicObjectCollection eligibilityEntryDyCol =
        model.getEntityEntity("eligibilityentry");
    // Key list for the rows about to be deleted, built while those rows can still be read.
    final List<String> keysToRemove = new ArrayList<>(eligibilityEntryDyCol.size());
    for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
      keysToRemove.add(this.buildConditionCacheKey(i));
    }
    // 缓存key需要在删除分录之前生成，删除分录后无法再取得对应分录
    model.deleteEntryData("ablconentry");
    model.deleteEntryData("greenablconentry");
    model.deleteEntryData("eligibilityentry");
    keysToRemove.forEach(key -> this.getPageCache().remove(key));
    this.getView().updateView("ablconentry");
    this.getView().updateView("greenablconentry");
    this.getView().updateView("eligibilityentry");
    this.getView().setVisible(Boolean.FALSE, new String[] {ADVCONAP});
    this.getView().setVisible(Boolean.TRUE, new String[] {NODATA_FLEX_PANELAP});
    setVisibleTabNavigationBar(Boolean.TRUE);
  }

  /**
   * The clicked row index goes straight to putRuleConditionToPage; the grids still hold the
   * previously selected row's conditions at this point.
   */
  @Override
  public void entryRowClick(final RowClickEvent evt) {
    final int currentIndex = evt.getRow();
    this.putRuleConditionToPage(currentIndex);
  }

  /**
   * Two paths. Editable states run the cache flush-and-load; other states read "rulecondition_tag"
   * from the saved real rows and show it without writing anything back.
   */
  private void putRuleConditionToPage(final int currentIndex) {
    final String status = this.getModelValStr("status");
    final OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
    // 如果 状态是新增，或者是编辑并且未提交，那么从pageCache中读业务数据并渲染
    if ((OperationStatus.ADDNEW == operationStatus)
        || OperationStatus.EDIT == operationStatus && "A".equals(status)) {
      // The condition parses as ADDNEW, or EDIT together with status "A"; for example, EDIT with
      // status "B" takes the read-only branch.
      final FilterGrid commonfiltergridap = this.getView().getControl(COMMON_FILTER_GRIDAP);
      this.putCommonOrGreenRuleConditionToPage(commonfiltergridap, currentIndex, "common");
      final Boolean isOpenGreen = (Boolean) this.getModel().getValue("isopengreen");
      if (isOpenGreen) {
        final FilterGrid greenfiltergridap = this.getView().getControl(GREEN_FILTER_GRIDAP);
        this.putCommonOrGreenRuleConditionToPage(greenfiltergridap, currentIndex, "green");

      }
      // 总是更新最近的 entry-index，类似 focus, 初始化渲染时就已经设置过一次了，后面就每次点击时更新即可
      this.getPageCache().put("last-entry-index", Integer.toString(currentIndex));
    } else {// 如果不是，那么直接从业务数据中读规则条件并渲染
      // Reads the stored data entity; a row without real rows leaves both grids showing what they
      // held before.
      final DynamicObject dataEntity = this.getModel().getDataEntity(true);
      final DynamicObjectCollection eligibilityEntryDyCol =
          dataEntity.getDynamicObjectCollection("eligibilityentry");
      final DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(currentIndex);
      final DynamicObjectCollection realAblconEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("realablconentry");

      // Here any channel other than "1" is shown in the green grid, whether or not the green
      // channel is open.
      realAblconEntryDyCol.forEach(realAblconEntryDy -> {
        final String ruleCondition =
            realAblconEntryDy.getString("rulecondition_tag");
        final String channel = realAblconEntryDy.getString("channel");
        if (HRStringUtils.equals(channel, "1")) {
          final FilterGrid commonfiltergridap = this.getView().getControl(COMMON_FILTER_GRIDAP);
          if (HRStringUtils.isEmpty(ruleCondition)) {
            commonfiltergridap.SetValue(new FilterCondition());
          } else {
            commonfiltergridap.SetValue(SerializationUtils
                .fromJsonString(ruleCondition, FilterCondition.class));
          }
        } else {
          final FilterGrid greenfiltergridap = this.getView().getControl(GREEN_FILTER_GRIDAP);
          if (HRStringUtils.isEmpty(ruleCondition)) {
            greenfiltergridap.SetValue(new FilterCondition());
          } else {
            greenfiltergridap.SetValue(
                SerializationUtils.fromJsonString(ruleCondition, FilterCondition.class));
          }
        }
      });
    }
  }

  /**
   * When this runs the grid still shows the previously selected row, so its content is saved under
   * that row's key before the clicked row is loaded. A non-empty grid is merged into the previous
   * row's map under channelTab. An empty grid removes that channel from the previous row only when
   * a different row was clicked.
   */
  private void putCommonOrGreenRuleConditionToPage(final FilterGrid commonfiltergridap,
      final int currentIndex, final String channelTab) {
    final FilterCondition filterCondition =
        commonfiltergridap.getFilterGridState().getFilterCondition();
    // 获取上一个分录缓存的 Map
    final String lastIndex = this.getPageCache().get("last-entry-index");
    // Integer.parseInt needs "last-entry-index" to be present, which afterBindData and
    // setEligibilityEntry set once rows exist.
    final String lastCacheKey = this.buildConditionCacheKey(Integer.parseInt(lastIndex));
    // 如果当前有采集到 filtercondition，那么放入上一个分录的缓存中
    if (CollectionUtils.isNotEmpty(filterCondition.getFilterRow())) {
      // Other channels in the previous row's map are kept; only channelTab is replaced.
      final String lastEntryConditionMapStr = this.getPageCache().get(lastCacheKey);
      final Map<String, String> lastConditionMap;
      if (HRStringUtils.isEmpty(lastEntryConditionMapStr)) {
        lastConditionMap = new HashMap<>();
      } else {
        lastConditionMap =
            (Map<String, String>) SerializationUtils.fromJsonString(lastEntryConditionMapStr, Map.class);
      }
      lastConditionMap.put(channelTab, SerializationUtils.toJsonString(filterCondition));
      this.getPageCache().put(lastCacheKey, SerializationUtils.toJsonString(lastConditionMap));
    } else {
      // Example: last index "2", click on row 4 with an empty common grid: row 2's map
      // {"common":X,"green":Y} becomes {"green":Y}.
      final String lastEntryConditionMapStr = this.getPageCache().get(lastCacheKey);
      // 如果上个分录有缓存，并且上个分录和当前分录不一致，那么删除上个分录上个页签的可能存在的缓存数据
      if (HRStringUtils.isNotEmpty(lastEntryConditionMapStr)
          && currentIndex != Integer.parseInt(lastIndex)) {
        final Map<String, String> lastConditionMap =
            (Map<String, String>) SerializationUtils.fromJsonString(lastEntryConditionMapStr, Map.class);
        lastConditionMap.remove(channelTab);
        this.getPageCache().put(lastCacheKey, SerializationUtils.toJsonString(lastConditionMap));
      }
    }
    // 渲染当前的数据，从PageCache
    this.renderCurEntryRuleCondition(commonfiltergridap, currentIndex, channelTab);
  }

  /**
   * 将当前缓存中的数据应用到规则条件中
   *
   * @param commonfiltergridap
   * @param currentIndex
   * @param channelTab
   */
  private void renderCurEntryRuleCondition(final FilterGrid commonfiltergridap,
      final int currentIndex, final String channelTab) {
    // Looks up the row's map by its id key; a missing map or a missing channel key puts an empty
    // condition in the grid so the previous row's rule does not stay on screen.
    final String curCacheKey = this.buildConditionCacheKey(currentIndex);
    final String curEntryConditionMapStr = this.getPageCache().get(curCacheKey);
    if (HRStringUtils.isEmpty(curEntryConditionMapStr)) {
      commonfiltergridap.SetValue(new FilterCondition());
    } else {
      final Map<String, String> curEntryConditionMap =
          (Map<String, String>) SerializationUtils.fromJsonString(curEntryConditionMapStr, Map.class);
      final String curFilterConditionStr = curEntryConditionMap.get(channelTab);

      if (HRStringUtils.isNotEmpty(curFilterConditionStr)) {
        commonfiltergridap.SetValue(SerializationUtils
            .fromJsonString(curFilterConditionStr, FilterCondition.class));
      } else {
        commonfiltergridap.SetValue(new FilterCondition());
      }
    }
  }

  /**
   * 根据真实分录填充虚拟分录
   */
  private void renderSubEntry() {
    // 将真实分录拆分填充到对应的虚拟分录中
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    // Appends sub-rows to whatever the sub-entries already hold, splitting each row's real rows by
    // channel: "1" goes to common, "2" to green, other values are skipped.
    if (CollectionUtils.isEmpty(eligibilityEntryDyCol)) return;
    eligibilityEntryDyCol.forEach(eligibilityEntryDy -> {
      // 真实分录实体
      final DynamicObjectCollection realAblEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
      // 获取虚拟晋升条件分录数据
      final DynamicObjectCollection ablConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("ablconentry");
      final DynamicObjectCollection greenAblConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
      // 非绿色晋升条件
      final DynamicObjectType ablConEntryDyColType = ablConEntryDyCol.getDynamicObjectType();
      // 绿色晋升条件
      final DynamicObjectType greenAblConEntryDyColType =
          greenAblConEntryDyCol.getDynamicObjectType();
      // Each real row yields one sub-row that copies "realcondescription"; the rule tags are not
      // copied here and reach the grids through the cache.
      realAblEntryDyCol.forEach(realAblEntryDy -> {
        final String channel = realAblEntryDy.getString("channel");
        // 是普通晋升通道
        if (HRStringUtils.equals(channel, "1")) {
          final DynamicObject dy = new DynamicObject(ablConEntryDyColType);
          dy.set("condescription",
              realAblEntryDy.get("realcondescription"));
          dy.getDataEntityState().setBizChanged(true);
          dy.getDataEntityState().setDirty(true);
          dy.getDataEntityState().setPushChanged(true);
          ablConEntryDyCol.add(dy);
        } else if (HRStringUtils.equals(channel, "2")) {// 是绿色晋升通道
          final DynamicObject dy = new DynamicObject(greenAblConEntryDyColType);
          dy.set("greencondescription",
              realAblEntryDy.get("realcondescription"));
          dy.getDataEntityState().setBizChanged(true);
          dy.getDataEntityState().setDirty(true);
          dy.getDataEntityState().setPushChanged(true);
          greenAblConEntryDyCol.add(dy);
        }
      });
      // 真实数据只有一条分录时，需要补一条空的绿色晋升条件分录
      if (realAblEntryDyCol.size() == 1) {
        // Exactly one real row adds a blank green sub-row; for example, a channel-1-only row ends
        // up with one common and one empty green sub-row.
        final DynamicObject greenConEntryDy = new DynamicObject(greenAblConEntryDyColType);
        greenConEntryDy.getDataEntityState().setBizChanged(true);
        greenConEntryDy.getDataEntityState().setDirty(true);
        greenConEntryDy.getDataEntityState().setPushChanged(true);
        greenAblConEntryDyCol.add(greenConEntryDy);
      }
    });
  }

  /**
   * Gatekeeper for save, submit, confirmchange, confirmchangenoaudit and change. Each first checks
   * the basis and then the scheme row count, cancelling with a confirm on a mismatch. Save and
   * submit also need a valid green setup and pass through the confirm modal once. Confirmchange
   * folds the cache into the existing real rows. Change proceeds once a jump was confirmed.
   */
  @Override
  public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    final AbstractOperate op = (AbstractOperate) args.getSource();
    final String operateKey = op.getOperateKey();
    if (HRStringUtils.equals(operateKey, "save")
        || HRStringUtils.equals(operateKey, "submit")) {
      // The clicked key is recorded so the confirm modal's callback can re-invoke the same
      // operation.
      this.getPageCache().put("operationCLicked", operateKey);
      // 保存前的校验是否有变更基础数据生效
      final boolean showConfirm = this.checkBasedOnIsChange(args, BASED_ON_CONFIRM_CHANGE);
      // checkBasedOnIsChange has already cancelled the operation and shown the confirm, so nothing
      // more is needed here.
      if (showConfirm) {
        return;
      }
      // Only counts are compared; a scheme whose grades changed without changing their number
      // passes this check.
      final Boolean showJobGradeLevelChangeConfirm = this.checkJobGradeLevelIsChange();
      if (showJobGradeLevelChangeConfirm) {
        final String confirmMsg = this.getJobGradeLevelChangeConfirmMsg();
        // OK-only confirm; confirmCallBack acts on this id only when the result is Cancel, and
        // then rebuilds the rows.
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OK,
            new ConfirmCallBackListener(JOBGRADE_SCHEME_CONFIRM_CHANGE, this));
        args.setCancel(true);
        return;
      } else {// 职等方案或职级方案未改变，才校验必录项
        // Collects the names of rows that fail the green-only check, each followed by '、'.
        final StringBuffer stringBuffer = new StringBuffer();
        final Boolean isInputCondition = this.checkInputCondition(stringBuffer);
        if (!isInputCondition) {
          // The substring drops the trailing separator; for example, "P3、P5、" is shown as "P3、P5".
          this.getView()
              .showErrorNotification(String.format(Locale.ROOT,
                  ResManager.loadKDString("“%s”只配置了绿色晋升通道的系统检验条件，请填写常规晋升通道的系统检验条件。",
                      "EligibilityEdit_1", "tdc-tjga-formplugin"),
                  stringBuffer.substring(0, stringBuffer.length() - 1)));
          args.setCancel(true);
          return;
        }
        final String isAlreadySave = this.getPageCache().get("isAlreadySave");
        // 如果未保存过
        if (HRStringUtils.equals(isAlreadySave, "false")) {
          // 先将原来的数据存储起来
          this.putRuleConditionToCurEntry();
          // 再遍历分录数据，将分录数据关联起来
          this.setEntryDatas();
          // 执行完成后，将取消动作
          // 保存，显示确认弹层
          this.showOperateConfirmModel();
          // The first pass always cancels after opening the modal; the save goes through on the
          // re-invocation, when "isAlreadySave" is "true".
          args.setCancel(true);
        }

      }
    } else if (HRStringUtils.equals(operateKey, "confirmchange")
        || HRStringUtils.equals(operateKey, "confirmchangenoaudit")) {

      // 保存前的校验是否有变更基础数据生效
      final boolean showConfirm =
          this.checkBasedOnIsChange(args, BASED_ON_CONFIRM_CHANGE_IN_CHANGE_PAGE);
      // Change-page ids are used so the Cancel results refresh the page with a flag instead of
      // resetting it in place.
      if (showConfirm) {
        return;
      }
      final Boolean showJobGradeLevelChangeConfirm = this.checkJobGradeLevelIsChange();
      if (showJobGradeLevelChangeConfirm) {
        final String confirmMsg = this.getJobGradeLevelChangeConfirmMsg();
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OK,
            new ConfirmCallBackListener(JOBGRADE_SCHEME_CONFIRM_CHANGE_INCHANGEPAGE, this));
        args.setCancel(true);
        return;
      } else {
        // Same green-only validation as save and submit, but a valid change page goes through
        // without the confirm modal.
        final StringBuffer stringBuffer = new StringBuffer();
        final Boolean isInputCondition = this.checkInputCondition(stringBuffer);
        if (!isInputCondition) {
          this.getView()
              .showErrorNotification(String.format(Locale.ROOT,
                  ResManager.loadKDString("“%s”只配置了绿色晋升通道的系统检验条件，请填写常规晋升通道的系统检验条件。",
                      "EligibilityEdit_1", "tdc-tjga-formplugin"),
                  stringBuffer.substring(0, stringBuffer.length() - 1)));
          args.setCancel(true);
          return;
        }
        // setEntryDatas rebuilds the real rows from the sub-entries, then
        // setEntryDatasInChangePage writes the descriptions and cached tags into those real rows.
        this.putRuleConditionToCurEntry();
        this.setEntryDatas();
        this.setEntryDatasInChangePage();
      }

    } else if (HRStringUtils.equals(operateKey, "change")) {
      // 确认过方案变化，进行页面跳转
      if (HRStringUtils.equals(this.getPageCache().get("isJumpToChangePage"), "true")) {
        // "isJumpToChangePage" is set by the edit-page Cancel callbacks; once the jump is handled,
        // the operation is not cancelled and goes on.
        this.handleJumpToChangePage();
        return;
      }
      // 保存前的校验是否有变更基础数据生效
      final boolean showConfirm =
          this.checkBasedOnIsChange(args, BASED_ON_CONFIRM_CHANGE_IN_EDIT_PAGE);
      if (showConfirm) {
        return;
      }
      // 编辑页面中
      final Boolean ifJobGradeJobLevelIsChange = this.checkJobGradeLevelIsChange();
      // On a mismatch the change operation is cancelled; the Cancel result of the confirm sets the
      // jump flag and invokes change again.
      if (ifJobGradeJobLevelIsChange) {
        final String confirmMsg = this.getJobGradeLevelChangeConfirmMsg();
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OK,
            new ConfirmCallBackListener(JOBGRADE_SCHEME_CONFIRM_CHANGE_INEDITPAGE, this));
        args.setCancel(true);
      }
    }

  }

  /**
   * Records which kind of change triggered the jump in a "customParamMap" held in the view's page
   * cache, then resets by basis or rebuilds the rows from the scheme and marks them changed.
   */
  private void handleJumpToChangePage() {
    final Map<String, Object> customParamMap = Maps.newHashMapWithExpectedSize(1);
    // Wraps the view's page cache, so the map lands in the same cache that this.getPageCache()
    // reads.
    final HRPageCache pageCache = new HRPageCache(this.getView().getPageCache());
    final boolean isBasedOnChange =
        HRStringUtils.equals(this.getPageCache().get("isBasedOnChange"), "true");
    // "isBasedOnChange" is set only by the basis-change Cancel callback on the edit page;
    // otherwise the jump counts as a scheme change.
    if (isBasedOnChange) {
      customParamMap.put("isBasedOnChange", "true");
    } else {
      customParamMap.put("isChangeJobGrade", "true");
    }
    pageCache.put("customParamMap", customParamMap);
    // A basis change clears the scheme and rebuilds the rows; a scheme change rebuilds the rows
    // from the current scheme and flags them for save.
    if (isBasedOnChange) {
      this.basedOnChanged();
      return;
    } else if (HRStringUtils.equals((String) customParamMap.get("isChangeJobGrade"), "true")) {
      this.setEligibilityEntry();
      this.markEntryDataStateChanged();
    } else {
      this.renderAllEntry();
    }
  }

  /**
   * Flags every eligibility row and every row of both sub-entries with markDynamicObjectChanged.
   */
  private void markEntryDataStateChanged() {
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    eligibilityEntryDyCol.forEach(eligibilityEntryDy -> {
      this.markDynamicObjectChanged(eligibilityEntryDy);
      final DynamicObjectCollection ablconEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("ablconentry");
      ablconEntryDyCol.forEach(this::markDynamicObjectChanged);
      final DynamicObjectCollection greenAblconEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
      greenAblconEntryDyCol.forEach(this::markDynamicObjectChanged);
    });
  }

  /**
   * Sets the biz-changed, dirty and push-changed state flags on the given object.
   */
  private void markDynamicObjectChanged(final DynamicObject dynamicObject) {
    dynamicObject.getDataEntityState().setBizChanged(true);
    dynamicObject.getDataEntityState().setDirty(true);
    dynamicObject.getDataEntityState().setPushChanged(true);
  }

  /**
   * 保存前的校验是否有变更基础数据生效
   *
   * @param args
   * @param confirmCallBackId
   * @return
   */
  private boolean checkBasedOnIsChange(final BeforeDoOperationEventArgs args,
      final String confirmCallBackId) {

    // On a mismatch with the system parameter it shows an OK-only confirm with the caller's id,
    // cancels the operation and returns true. On a match it locks the scheme field of the current
    // basis and returns false, which is the only path that disables these fields.
    final String basedOn = (String) this.getModel().getValue("basedon");
    final String latestBasedon =
        (String) ExternalService.getSystemParam("tjga", "basedon");
    if (!latestBasedon.equals(basedOn)) {
      final String confirmMsg;
      // The wording follows the new basis; for example, a grade-based form with the parameter now
      // at the LEVEL code gets the "based on job level" message.
      if (BasedOnEnum.LEVEL.getCode().equals(latestBasedon)) {
        confirmMsg = ResManager.loadKDString(
            "检测到职级评定参数设置更改为“基于职级进行评定”，将会清空您已录入的部分信息，请重新选择职级方案及调整条件配置信息。",
            "EligibilityEdit_9", "tdc-tjga-formplugin");
      } else {
        confirmMsg = ResManager.loadKDString(
            "检测到职级评定参数设置更改为“基于职等进行评定”，将会清空您已录入的部分信息，请重新选择职等方案及调整条件配置信息。",
            "EligibilityEdit_10", "tdc-tjga-formplugin");
      }
      this.getView().showConfirm(confirmMsg, MessageBoxOptions.OK,
          new ConfirmCallBackListener(confirmCallBackId, this));
      args.setCancel(true);
      return true;
    } else {
      // 设置方案字段不可编辑
      if (BasedOnEnum.LEVEL.getCode().equals(basedOn)) {
        // Locking happens as a side effect of a successful check, so once a save or change passes,
        // the scheme can no longer be switched in this view.
        this.getView().setEnable(Boolean.FALSE, new String[] {"joblevelscmhr"});
      } else {
        this.getView().setEnable(Boolean.FALSE, new String[] {"jobgradescmhr"});
      }
    }
    return false;
  }

  /**
   * Chooses the grade or level wording of the scheme-changed message by the current basis.
   */
  private String getJobGradeLevelChangeConfirmMsg() {
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    final String confirmMsg;
    if (basedOnJobGrade) {
      confirmMsg = ResManager.loadKDString("检测到“职等方案”发生变更，将会清空您已录入的部分信息，请重新调整“条件配置”信息。",
          "EligibilityEdit_2", "tdc-tjga-formplugin");
    } else {
      confirmMsg = ResManager.loadKDString("检测到“职级方案”发生变更，将会清空您已录入的部分信息，请重新调整“条件配置”信息。",
          "EligibilityEdit_6", "tdc-tjga-formplugin");
    }
    return confirmMsg;
  }

  /**
   * Returns TRUE when the current scheme's grade or level count differs from the number of rows in
   * the data entity. For example, a scheme now holding 6 grades against 5 rows returns TRUE; 5
   * against 5 returns FALSE even if the grades differ.
   */
  private Boolean checkJobGradeLevelIsChange() {
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    DynamicObject[] curDys;
    if (basedOnJobGrade) {
      final DynamicObject scmDy = this.getModel().getDataEntity()
          .getDynamicObject("jobgradescmhr");
      curDys = IJobRepository.queryJobGradeByScmId(scmDy.getLong("id"));
    } else {
      final DynamicObject scmDy = this.getModel().getDataEntity()
          .getDynamicObject("joblevelscmhr");
      curDys = IJobRepository.queryJobLevelByScmId(scmDy.getLong("id"));
    }
    // Reads the data entity with getDataEntity(true) and counts its "eligibilityentry" rows.
    DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getDataEntity(true).getDynamicObjectCollection("eligibilityentry");
    // An empty query result or an empty entry counts as zero, so a scheme with no grades and a
    // form with no rows match.
    if (HRArrayUtils.isEmpty(curDys)) {
      curDys = new DynamicObject[0];
    }
    if (CollectionUtils.isEmpty(eligibilityEntryDyCol)) {
      eligibilityEntryDyCol = new DynamicObjectCollection();
    }
    if (curDys.length != eligibilityEntryDyCol.size()) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * 检查是否有必录项未填
   *
   * @param stringBuffer
   * @return
   */
  private Boolean checkInputCondition(final StringBuffer stringBuffer) {
    // Returns TRUE at once when the green channel is closed. Otherwise it flushes the grids and
    // rebuilds the real rows first, so the check sees the latest edits, then flags rows whose
    // first common real row has no tag while the first green real row has both a tag and a
    // description.
    Boolean isInputCondition = Boolean.TRUE;
    final Boolean isOpenGreen = (Boolean) this.getModel().getValue("isopengreen");
    if (!isOpenGreen) {
      return isInputCondition;
    }
    // Side effect: the cache and real rows are updated even when validation later fails.
    this.putRuleConditionToCurEntry();
    this.setEntryDatas();
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    for (final DynamicObject eligibilityEntryDy : eligibilityEntryDyCol) {
      final DynamicObjectCollection realAblConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
      // 先筛选普通晋升通道
      final List<DynamicObject> commonDyLists = realAblConEntryDyCol.stream()
          .filter(realAblConEntryDy -> HRStringUtils
              .equals(realAblConEntryDy.getString("channel"), "1"))
          .collect(Collectors.toList());
      // 再筛选绿色晋升通道
      final List<DynamicObject> greenDyLists = realAblConEntryDyCol.stream()
          .filter(realAblConEntryDy -> HRStringUtils
              .equals(realAblConEntryDy.getString("channel"), "2"))
          .collect(Collectors.toList());
      // 如果常规晋升通道未配置系统检验条件
      // 但绿色晋升通道配置了系统检验条件
      // 且绿色晋升通道配置了条件说明
      if (HRStringUtils.isEmpty(commonDyLists.get(0).getString("rulecondition_tag"))
          && HRStringUtils.isNotEmpty(greenDyLists.get(0).getString("rulecondition_tag"))
          && HRStringUtils.isNotEmpty(
              greenDyLists.get(0).getString("realcondescription"))) {
        // The failing row's name and a '、' separator are appended; the caller trims the final
        // separator.
        stringBuffer.append(eligibilityEntryDy.getString(JOB_GRADE_NAME));
        stringBuffer.append('、');
        isInputCondition = Boolean.FALSE;
      }
    }
    return isInputCondition;

  }

  /**
   * Saves the grids' current contents as the whole cached map of the row at "last-entry-index",
   * replacing what was there. Green is read only while open, so with the green channel closed the
   * row's map keeps only "common", and it is set to null when both grids are empty.
   */
  private void putRuleConditionToCurEntry() {
    // 直接将最新的规则条件放入pageCache缓存中
    final Map<String, Object> conditionMap = new HashMap<>();
    // 非绿色晋升通道规则条件
    final FilterGrid commonfiltergridap = this.getView().getControl(COMMON_FILTER_GRIDAP);
    // An empty grid adds no key, so clearing a grid and then saving removes that channel's
    // condition.
    final FilterCondition commonFilterCondition =
        commonfiltergridap.getFilterGridState().getFilterCondition();
    if (CollectionUtils.isNotEmpty(commonFilterCondition.getFilterRow())) {
      conditionMap.put("common", SerializationUtils.toJsonString(commonFilterCondition));
    }
    // 绿色晋升通道规则条件
    final Boolean isOpenGreenChannel = (Boolean) this.getModelVal("isopengreen");
    if (isOpenGreenChannel) {
      final FilterGrid greenfiltergridap = this.getView().getControl(GREEN_FILTER_GRIDAP);
      final FilterCondition greenFilterCondition =
          greenfiltergridap.getFilterGridState().getFilterCondition();
      if (CollectionUtils.isNotEmpty(greenFilterCondition.getFilterRow())) {
        conditionMap.put("green", SerializationUtils.toJsonString(greenFilterCondition));
      }
    }
    final String lastIndex = this.getPageCache().get("last-entry-index");
    final String cacheKey = this.buildConditionCacheKey(Integer.parseInt(lastIndex));
    // Example: a common grid with rows and the green channel closed stores {"common":"<json>"};
    // two empty grids pass null instead of a map.
    this.getPageCache().put(cacheKey, conditionMap.size() == 0 ? null : SerializationUtils.toJsonString(conditionMap));
  }

  /**
   * 将规则条件、条件描述设置到真实分录中
   */
  private void setEntryDatas() {
    // For each row it clears realablconentry and rebuilds it: one channel 1, seq 1 real row per
    // common sub-row carrying the cached "common" tag, then, only with green open, one channel 2,
    // seq 2 real row per green sub-row carrying the "green" tag.
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
      final DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(i);
      // 晋升条件设置
      final DynamicObjectCollection realAblConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
      // Clearing first means real rows are replaced rather than updated; setEntryDatasInChangePage
      // is the in-place variant.
      realAblConEntryDyCol.clear();
      final DynamicObjectType dynamicObjectType = realAblConEntryDyCol.getDynamicObjectType();
      // 常规晋升条件虚拟分录
      final DynamicObjectCollection commonConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("ablconentry");
      // 从pageCache中获取规则条件
      final String entryConditionMapStr = this.getPageCache().get(this.buildConditionCacheKey(i));
      // Stays null when the row has no cache, in which case every real row is left without a tag.
      Map<String, String> entryConditionMap = null;
      if (HRStringUtils.isNotEmpty(entryConditionMapStr)) {
        entryConditionMap =
            (Map<String, String>) SerializationUtils.fromJsonString(entryConditionMapStr, Map.class);
      }

      // Every common sub-row of a row receives the same cached common tag.
      if (CollectionUtils.isNotEmpty(commonConEntryDyCol)) {
        final Map<String, String> finalEntryConditionMap = entryConditionMap;
        commonConEntryDyCol.forEach(commonConEntryDy -> {
          final DynamicObject dy = new DynamicObject(dynamicObjectType);
          dy.set("realcondescription", commonConEntryDy.get("condescription"));
          dy.set("channel", 1);
          dy.set("seq", 1);
          // 设置规则条件
          if (MapUtils.isNotEmpty(finalEntryConditionMap)
              && Objects.nonNull(finalEntryConditionMap.get("common"))) {
            dy.set("rulecondition_tag", finalEntryConditionMap.get("common"));
          }
          realAblConEntryDyCol.add(dy);
          commonConEntryDy.getDataEntityState().setBizChanged(true);
          commonConEntryDy.getDataEntityState().setDirty(true);
          commonConEntryDy.getDataEntityState().setPushChanged(true);
        });
      }

      // Green sub-rows are flagged changed even when the green channel is closed and no green real
      // rows are made.
      final DynamicObjectCollection greenConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
      if (CollectionUtils.isNotEmpty(greenConEntryDyCol)) {
        greenConEntryDyCol.forEach(greenConEntryDy -> {
          greenConEntryDy.getDataEntityState().setBizChanged(true);
          greenConEntryDy.getDataEntityState().setDirty(true);
          greenConEntryDy.getDataEntityState().setPushChanged(true);
        });
      }
      final Boolean isOpenGreenChannel = (Boolean) this.getModelVal("isopengreen");
      // Example: one common and one green sub-row, cache {"common":"C"}, green open: real rows (1,
      // description, "C") and (2, green description, no tag).
      if (isOpenGreenChannel && CollectionUtils.isNotEmpty(greenConEntryDyCol)) {
        final Map<String, String> newEntryConditionMap = entryConditionMap;
        greenConEntryDyCol.forEach(greenConEntryDy -> {
          final DynamicObject dy = new DynamicObject(dynamicObjectType);
          dy.set("realcondescription",
              greenConEntryDy.get("greencondescription"));
          dy.set("seq", 2);
          dy.set("channel", 2);
          // 设置规则条件
          if (MapUtils.isNotEmpty(newEntryConditionMap) && Objects.nonNull(newEntryConditionMap.get("green"))) {
            dy.set("rulecondition_tag", newEntryConditionMap.get("green"));
          }
          realAblConEntryDyCol.add(dy);
        });
      }
    }
  }

  /**
   * 打开确认弹层
   */
  private void showOperateConfirmModel() {

    // Builds a tick/dash summary per row for the modal "tjga_operateconfirm"; its close callback
    // decides whether the save or submit is re-run.
    final Boolean isOpenGreenChannel = (Boolean) this.getModelVal("isopengreen");

    final FormShowParameter showParam = new FormShowParameter();
    showParam.setFormId("tjga_operateconfirm");
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    final List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(eligibilityEntryDyCol.size());
    // Each map holds the row's name plus four flags: √ when the real row's description or tag is
    // non-empty, - otherwise.
    eligibilityEntryDyCol.forEach(eligibilityEntryDy -> {
      final Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
      map.put("jobgrade", eligibilityEntryDy.getString(JOB_GRADE_NAME));
      final DynamicObjectCollection realAblConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
      realAblConEntryDyCol.forEach(realAblConEntryDy -> {
        final String channel = realAblConEntryDy.getString("channel");
        // Any channel other than "1" fills the green flags; for example, common description "x"
        // with an empty tag gives commondescription "√" and commonsyscheckcondition "-".
        if (HRStringUtils.equals(channel, "1")) {
          map.put("commondescription",
              HRStringUtils.isNotEmpty(realAblConEntryDy.getString("realcondescription"))
                  ? "√"
                  : "-");
          map.put("commonsyscheckcondition",
              HRStringUtils.isNotEmpty(realAblConEntryDy.getString("rulecondition_tag"))
                  ? "√"
                  : "-");
        } else {
          map.put("greendescription",
              HRStringUtils.isNotEmpty(realAblConEntryDy.getString("realcondescription"))
                  ? "√"
                  : "-");
          map.put("greensyscheckcondition",
              HRStringUtils.isNotEmpty(realAblConEntryDy.getString("rulecondition_tag"))
                  ? "√"
                  : "-");
        }
      });
      // 未打开绿色晋升通道
      if (!isOpenGreenChannel) {
        // With the green channel closed both green flags are forced to "-", whatever real rows
        // exist.
        map.put("greendescription", "-");
        map.put("greensyscheckcondition", "-");
      }

      mapList.add(map);
    });

    // 分录数据
    showParam.setCustomParam("entryData", SerializationUtils.toJsonString(mapList));

    // 评定基础
    showParam.setCustomParam("basedon", this.getModel().getValue("basedon"));

    // Modal, so the user must answer before the recorded operation can be invoked again.
    showParam.getOpenStyle().setShowType(ShowType.Modal);
    showParam.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_CONFIRM_SAVE));
    this.getView().showForm(showParam);

  }

  /**
   * Change-page counterpart of setEntryDatas. It updates the existing real rows in place instead
   * of replacing them: the common description and tag go onto every channel "1" real row, and
   * green rows are removed when the channel is closed or created and filled when it is open.
   */
  private void setEntryDatasInChangePage() {
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    // Each row's cached map is looked up by its id key, as in setEntryDatas.
    for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
      final DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(i);
      // 晋升条件设置
      final DynamicObjectCollection realAblConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("realablconentry");
      // 从pageCache中获取规则条件
      final String entryConditionMapStr = this.getPageCache().get(this.buildConditionCacheKey(i));
      Map<String, String> entryConditionMap = null;
      if (HRStringUtils.isNotEmpty(entryConditionMapStr)) {
        entryConditionMap = SerializationUtils.fromJsonString(entryConditionMapStr, Map.class);
      }
      final DynamicObjectCollection commonConEntryDyCol =
          eligibilityEntryDy.getDynamicObjectCollection("ablconentry");

      // With several common sub-rows, each one overwrites the same real rows in turn, so the last
      // sub-row's description remains.
      if (CollectionUtils.isNotEmpty(commonConEntryDyCol)) {
        final Map<String, String> finalEntryConditionMap = entryConditionMap;
        commonConEntryDyCol.forEach(commonConEntryDy -> {
          // Without a cached "common" tag the tag is set to null, so a condition cleared in the
          // grid is also cleared in the data.
          realAblConEntryDyCol.stream()
              .filter(realAblConEntryDy -> HRStringUtils.equals("1",
                  realAblConEntryDy.getString("channel")))
              .forEach(realAblConEntryDy -> {
                realAblConEntryDy.set("realcondescription",
                    commonConEntryDy.getString("condescription"));
                // 设置规则条件
                if (MapUtils.isNotEmpty(finalEntryConditionMap)
                    && Objects.nonNull(finalEntryConditionMap.get("common"))) {
                  realAblConEntryDy.set("rulecondition_tag",
                      finalEntryConditionMap.get("common"));
                } else {
                  realAblConEntryDy.set("rulecondition_tag", null);
                }
              });

        });
      }
      final Boolean isOpenGreenChannel = (Boolean) this.getModelVal("isopengreen");
      // A closed green channel removes every channel "2" real row of the row.
      if (!isOpenGreenChannel) {
        realAblConEntryDyCol.removeIf(realAblConEntryDy -> HRStringUtils
            .equals("2", realAblConEntryDy.getString("channel")));
      } else {
        final DynamicObjectCollection greenConEntryDyCol =
            eligibilityEntryDy.getDynamicObjectCollection("greenablconentry");
        if (CollectionUtils.isNotEmpty(greenConEntryDyCol)) {
          final Map<String, String> newEntryConditionMap = entryConditionMap;
          greenConEntryDyCol.forEach(greenConEntryDy -> {
            // The green real rows are looked up again for each green sub-row, so a row created by
            // the first pass is reused by later passes.
            final List<DynamicObject> realGreenConEntryDys = realAblConEntryDyCol.stream()
                .filter(realAblConEntryDy -> HRStringUtils.equals("2",
                    realAblConEntryDy.getString("channel")))
                .collect(Collectors.toList());
            // When no green real row exists yet, one is added with channel "2" and then filled by
            // the stream below.
            if (CollectionUtils.isEmpty(realGreenConEntryDys)) {
              final DynamicObject newRealConEntryDy =
                  new DynamicObject(realAblConEntryDyCol.getDynamicObjectType());
              newRealConEntryDy.set("channel", "2");
              realAblConEntryDyCol.add(newRealConEntryDy);
            }
            realAblConEntryDyCol.stream()
                .filter(realAblConEntryDy -> HRStringUtils.equals("2",
                    realAblConEntryDy.getString("channel")))
                .forEach(realAblConEntryDy -> {
                  realAblConEntryDy.set("realcondescription",
                      greenConEntryDy.getString("greencondescription"));
                  // 设置规则条件
                  if (MapUtils.isNotEmpty(newEntryConditionMap)
                      && Objects.nonNull(newEntryConditionMap.get("green"))) {
                    realAblConEntryDy.set("rulecondition_tag",
                        newEntryConditionMap.get("green"));
                  } else {
                    realAblConEntryDy.set("rulecondition_tag", null);
                  }
                });
          });
        }
      }
    }
  }

  /**
   * After save or submit, the scheme field is re-set on failure and the quote label is updated on
   * success, and the save flag always goes back to "false". Unsubmit and unaudit update the label
   * and refresh the form.
   */
  @Override
  public void afterDoOperation(final AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    // Without an operation result nothing is done, not even resetting "isAlreadySave".
    if (Objects.isNull(args.getOperationResult())) {
      return;
    }
    final String operateKey = args.getOperateKey();
    if (HRStringUtils.equals(operateKey, "save")
        || HRStringUtils.equals(operateKey, "submit")) {

      // 如果保存失败
      if (!args.getOperationResult().isSuccess()) {
        this.setJobGLScm();
      } else {
        // 保存成功，设置引用条件标签是否可见
        this.setLabelQuoteVisible();
      }
      // Resetting means the next save or submit shows the confirm modal again.
      this.getPageCache().put("isAlreadySave", "false");
    }

    if (HRStringUtils.equals(operateKey, "unsubmit")
        || HRStringUtils.equals(operateKey, "unaudit")) {
      // 撤销提交或反审核后，设置引用条件标签是否可见
      this.setLabelQuoteVisible();
      // The refresh reloads the record after its status changed.
      this.getView().invokeOperation("refresh");
    }

  }

  /**
   * 根据单据状态设置引用条件标签显示
   */
  private void setLabelQuoteVisible() {
    // Visible only when the status field is "A", the same value that makes an EDIT page editable
    // in putRuleConditionToPage.
    final boolean labelQuoteVisible = "A".equals(this.getModelValStr("status"));
    this.getView().setVisible(labelQuoteVisible, new String[] {LABEL_QUOTE});
  }

  /**
   * Sets the scheme field of the current basis to the id of the scheme object the data entity
   * already holds, between beginInit and endInit, and refreshes that field's view.
   */
  private void setJobGLScm() {
    this.getModel().beginInit();
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    if (basedOnJobGrade) {
      this.getModel().setValue("jobgradescmhr", this.getModel()
          .getDataEntity().getDynamicObject("jobgradescmhr").getLong("id"));
      this.getView().updateView("jobgradescmhr");
    } else {
      this.getModel().setValue("joblevelscmhr", this.getModel()
          .getDataEntity().getDynamicObject("joblevelscmhr").getLong("id"));
      this.getView().updateView("joblevelscmhr");
    }
    this.getModel().endInit();
  }

  /**
   * Handles a click on the quote label by opening the "tjga_quotecondition" modal. It passes the
   * rows, the selected row, the green flag, the current tab and the basis, and flushes the grids
   * into the cache before the modal opens.
   */
  @Override
  public void click(final EventObject evt) {
    super.click(evt);
    final Control source = (Control) evt.getSource();
    final String key = source.getKey();

    // 引用其他条件点击弹框
    if (HRStringUtils.equals(key, LABEL_QUOTE)) {
      // 弹出引用条件表单
      final FormShowParameter showParam = new FormShowParameter();
      showParam.setFormId("tjga_quotecondition");

      // 自定义参数
      final Map<String, Object> customParamsMap = Maps.newHashMapWithExpectedSize(3);
      // Row list, selected row and green flag are sent only when rows exist; the tab and basis are
      // always sent.
      final DynamicObjectCollection eligibilityEntryDyCol =
          this.getModel().getEntryEntity("eligibilityentry");
      if (CollectionUtils.isNotEmpty(eligibilityEntryDyCol)) {
        // 获取当前行号
        final EntryGrid entryGrid = this.getControl("eligibilityentry");
        final int[] selectRows = entryGrid.getSelectRows();
        final List<Map<String, Object>> mapList =
            Lists.newArrayListWithCapacity(eligibilityEntryDyCol.size());
        for (int i = 0; i < eligibilityEntryDyCol.size(); i++) {
          final DynamicObject eligibilityEntryDy = eligibilityEntryDyCol.get(i);
          final Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
          // Each entry is {entryRownum: index, entryRowName: name}; for example, three rows give
          // indices 0, 1 and 2.
          map.put("entryRownum", i);
          map.put("entryRowName", eligibilityEntryDy.getString(JOB_GRADE_NAME));
          mapList.add(map);
        }
        customParamsMap.put("eligibilityEntryData", mapList);
        // The first selected row is used; afterBindData and setEligibilityEntry select row 0, so
        // one is normally selected.
        customParamsMap.put("selectRownum", selectRows[0]);
        customParamsMap.put("isOpenGreenChannel", this.getModelVal("isopengreen"));
      }

      // 当前打开的页签
      final Tab tabap = this.getView().getControl(TABAP);
      final String currentTab = tabap.getCurrentTab();
      customParamsMap.put("currentTab", currentTab);

      // 是否基于职等
      final boolean basedOnJobGrade = this.isBasedOnJobGrade();
      // Sent as a boolean (true for grade-based), unlike the confirm modal's "basedon", which
      // carries the raw code.
      customParamsMap.put("basedon", basedOnJobGrade);

      final String caption;
      if (basedOnJobGrade) {
        caption = ResManager.loadKDString("引用其他职等条件", "EligibilityEdit_7", "tdc-tjga-formplugin");
      } else {
        caption = ResManager.loadKDString("引用其他职级条件", "EligibilityEdit_8", "tdc-tjga-formplugin");
      }

      showParam.setCaption(caption);
      showParam.setCustomParams(customParamsMap);
      showParam.getOpenStyle().setShowType(ShowType.Modal);
      showParam.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_SELECT_CONDITION));
      // Flushes the grids into the current row's cache, so a quote from the current row itself
      // sees its latest condition.
      this.putRuleConditionToCurEntry();
      this.getView().showForm(showParam);
    }
  }

  /**
   * Handles the two modals: quote results copy a description and condition into the selected row
   * for the active tab, and a confirmed save marks the flag and re-runs the recorded operation.
   */
  @Override
  public void closedCallBack(final ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    final String actionId = evt.getActionId();
    final Object returnData = evt.getReturnData();
    // A null return, such as closing a modal without data, is ignored for both modals.
    if (Objects.isNull(returnData)) return;
    // 引用条件弹框回调
    if (HRStringUtils.equals(actionId, CLOSE_CALLBACK_SELECT_CONDITION)) {
      // 获取当前打开的页签
      final Tab tabap = this.getView().getControl(TABAP);
      final String currentTab = tabap.getCurrentTab();
      final Map<String, Object> returnDataMap =
          (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
      // 根据引用过来的行号和通道值，替换规则说明及规则条件
      if (HRStringUtils.equals(currentTab, "commontab")) {// 常规晋升通道
        // Description first, then the condition; both write into the currently selected row, not
        // into "last-entry-index".
        this.setCurSelectEntryDescription(returnDataMap, "condescription");
        this.setCurSelectEntryCondition(returnDataMap, COMMON_FILTER_GRIDAP, "common");
      } else if (HRStringUtils.equals(currentTab, "greentab")) {
        this.setCurSelectEntryDescription(returnDataMap, "greencondescription");
        this.setCurSelectEntryCondition(returnDataMap, GREEN_FILTER_GRIDAP, "green");
      }
      // Both sub-entry views are refreshed because the descriptions were set directly on sub-row
      // objects.
      this.getView().updateView("ablconentry");
      this.getView().updateView("greenablconentry");
    } else if (HRStringUtils.equals(actionId, CLOSE_CALLBACK_CONFIRM_SAVE)) {

      final Map<String, Object> returnDataMap =
          (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
      // Only "true" re-runs the operation; any other answer leaves "isAlreadySave" at "false".
      final String confirmSave = MapUtils.getString(returnDataMap, "confirmSave");
      if (HRStringUtils.equals(confirmSave, "true")) {
        // The flag must be "true" before invokeOperation so beforeDoOperation lets the save
        // through instead of showing the modal again.
        this.getPageCache().put("isAlreadySave", "true");
        // 重新执行之前点击的操作
        this.getView().invokeOperation(this.getPageCache().get("operationCLicked"));

      }

    }
  }

  /**
   * 设置当前选中分录的条件描述
   *
   * @param returnDataMap
   * @param field
   */
  private void setCurSelectEntryDescription(final Map<String, Object> returnDataMap,
      final String field) {
    // Source row index chosen in the quote modal.
    final int entryRownum = MapUtils.getIntValue(returnDataMap, "entryRownum");
    final DynamicObjectCollection eligibilityEntryDyCol =
        this.getModel().getEntryEntity("eligibilityentry");
    // The source row is read from the model's current entry by index.
    final DynamicObject selectEliEntryDy = eligibilityEntryDyCol.get(entryRownum);
    final EntryGrid entryGrid = this.getControl("eligibilityentry");
    // 获取当前选中行
    final int[] curRows = entryGrid.getSelectRows();
    // Channel "0" takes the source row's first common description, "1" its first green
    // description; any other value changes nothing.
    final String channel = MapUtils.getString(returnDataMap, "channel");

    // The target is the first sub-row of the selected row's common or green sub-entry, chosen by
    // field; for example, on greentab with channel "0" from row 2, the green description becomes
    // row 2's common description.
    if (HRStringUtils.equals(channel, "0")) {
      eligibilityEntryDyCol.get(curRows[0])
          .getDynamicObjectCollection(
              HRStringUtils.equals(field, "condescription") ? "ablconentry"
                  : "greenablconentry")
          .get(0)
              .set(field, selectEliEntryDy
                  .getDynamicObjectCollection("ablconentry").get(0)
                      .get("condescription"));
    } else if (HRStringUtils.equals(channel, "1")) {
      eligibilityEntryDyCol.get(curRows[0])
          .getDynamicObjectCollection(
              HRStringUtils.equals(field, "condescription") ? "ablconentry"
                  : "greenablconentry")
          .get(0)
              .set(field,
                  selectEliEntryDy
                      .getDynamicObjectCollection("greenablconentry").get(0)
                          .get("greencondescription"));
    }
  }

  /**
   * 设置当前选中的规则条件
   *
   * @param returnDataMap
   * @param grid
   * @param currentTab
   */
  private void setCurSelectEntryCondition(final Map<String, Object> returnDataMap,
      final String grid, final String currentTab) {
    // Shows the quoted row's cached condition in the grid, then writes that condition's JSON into
    // the selected row's cached map under the current tab's key.
    final int selectQuoteRownum = MapUtils.getIntValue(returnDataMap, "entryRownum");
    final String channelVal = MapUtils.getString(returnDataMap, "channel");
    final EntryGrid entryGrid = this.getControl("eligibilityentry");
    // 获取当前选中行
    final int[] curRows = entryGrid.getSelectRows();
    final FilterGrid filterGrid = this.getView().getControl(grid);
    // "0" maps to "common" and any other channel value to "green".
    final String quoteChannel = HRStringUtils.equals(channelVal, "0") ? "common" : "green";
    // If the source row has no cache the grid is emptied, and because the block below then does
    // nothing, the selected row's cache stays as it was.
    this.renderCurEntryRuleCondition(filterGrid, selectQuoteRownum, quoteChannel);
    // 再将被选中的引用条件存到当前的页面缓存中
    // 引用被选中的entry条件
    final String selectQuoteCacheKey = this.buildConditionCacheKey(selectQuoteRownum);
    // The source map is read from the cache, which click refreshed for the selected row before the
    // modal opened.
    final String selectQuoteConditionMapStr = this.getPageCache().get(selectQuoteCacheKey);

    if (HRStringUtils.isNotEmpty(selectQuoteConditionMapStr)) {
      final Map<String, String> selectQuoteConditionMap = (Map<String, String>) SerializationUtils
          .fromJsonString(selectQuoteConditionMapStr, Map.class);
      // 当前选中的行号
      final String curCacheKey = this.buildConditionCacheKey(curRows[0]);
      // The selected row's existing map is kept so the other channel's condition survives the
      // merge.
      final String curConditionMapStr = this.getPageCache().get(curCacheKey);
      Map<String, String> curConditionMap;
      if (HRStringUtils.isEmpty(curConditionMapStr)) {
        curConditionMap = new HashMap<>();
      } else {
        curConditionMap =
            (Map<String, String>) SerializationUtils.fromJsonString(curConditionMapStr, Map.class);
      }
      // Example: quoting channel "1" from row 3 on commontab stores row 3's "green" JSON as the
      // selected row's "common".
      curConditionMap.put(currentTab, selectQuoteConditionMap.get(quoteChannel));
      this.getPageCache().put(curCacheKey, SerializationUtils.toJsonString(curConditionMap));
    }
  }

  /**
   * Dispatches confirm results by callback id. Scheme switch: Yes rebuilds, Cancel restores the
   * old scheme. On save pages, Cancel rebuilds or resets the basis. On the edit page, Cancel sets
   * jump flags and invokes change. On the change page, Cancel sets a custom parameter and
   * refreshes.
   */
  @Override
  public void confirmCallBack(final MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    final String callBackId = event.getCallBackId();
    // Only Yes is handled for the switch prompt here; its Cancel result is handled in the last
    // branch.
    if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_SURE_CHANGE)
        && event.getResult() == MessageBoxResult.Yes) {
      // 方案切换后，清空缓存和条件分录信息，并重新设置渲染
      this.getPageCache().put("isAlreadySave", "false");
      // Called with the default false, so the grids and the old rows' cached conditions are
      // dropped before the rows are rebuilt.
      this.setEligibilityEntry();
    } else if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_CONFIRM_CHANGE)
        && event.getResult() == MessageBoxResult.Cancel) {
      // 职等方案或职级方案改变，重新初始化分录
      this.setEligibilityEntry();
    } else if (HRStringUtils.equals(callBackId, BASED_ON_CONFIRM_CHANGE)
        && event.getResult() == MessageBoxResult.Cancel) {
      // 基于职等或基于职级改变，按最新评定基础重置数据
      this.basedOnChanged();
    } else if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_CONFIRM_CHANGE_INEDITPAGE)
        && event.getResult() == MessageBoxResult.Cancel) {
      // beforeDoOperation sees "isJumpToChangePage" and calls handleJumpToChangePage instead of
      // checking again.
      this.getPageCache().put("isJumpToChangePage", "true");
      this.getView().invokeOperation("change");
    } else if (HRStringUtils.equals(callBackId, BASED_ON_CONFIRM_CHANGE_IN_EDIT_PAGE)
        && event.getResult() == MessageBoxResult.Cancel) {
      // The extra "isBasedOnChange" flag makes handleJumpToChangePage reset by basis rather than
      // rebuild from the scheme.
      this.getPageCache().put("isJumpToChangePage", "true");
      this.getPageCache().put("isBasedOnChange", "true");
      this.getView().invokeOperation("change");
    } else if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_CONFIRM_CHANGE_INCHANGEPAGE)
        && event.getResult() == MessageBoxResult.Cancel) {
      // The custom parameter is the one afterCreateNewData and afterBindData read to choose the
      // change-page handling.
      this.getView().getFormShowParameter().setCustomParam("isChangeJobGrade", "true");
      this.getView().invokeOperation("refresh");
    } else if (HRStringUtils.equals(callBackId, BASED_ON_CONFIRM_CHANGE_IN_CHANGE_PAGE)
        && event.getResult() == MessageBoxResult.Cancel) {
      this.getView().getFormShowParameter().setCustomParam("isBasedOnChange", "true");
      this.getView().invokeOperation("refresh");
    } else if (HRStringUtils.equals(callBackId, JOBGRADE_SCHEME_SURE_CHANGE)
        && event.getResult() == MessageBoxResult.Cancel) {

      // Restores the id saved by handleConditionRegion; this branch needs that cache entry to
      // exist, which the switch prompt guarantees.
      final Long oldScmDyId = Long.parseLong(this.getPageCache().get("oldScmDyId"));
      // The restore is done between beginInit and endInit, as setJobGLScm does.
      this.getModel().beginInit();
      final boolean basedOnJobGrade = this.isBasedOnJobGrade();
      if (basedOnJobGrade) {
        this.getModel().setValue("jobgradescmhr", oldScmDyId);
        this.getView().updateView("jobgradescmhr");
      } else {
        this.getModel().setValue("joblevelscmhr", oldScmDyId);
        this.getView().updateView("joblevelscmhr");
      }
      this.getModel().endInit();
    }
  }

  /**
   * Reads the basis before updating basedon, so it clears the scheme field of the old basis; it
   * then sets basedon to the system parameter and rebuilds the rows under the new basis.
   */
  private void basedOnChanged() {
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    final String basedon =
        (String) ExternalService.getSystemParam("tjga", "basedon");
    // Example: a grade-based form with the parameter now at the LEVEL code clears jobgradescmhr,
    // and setEligibilityEntry then looks at joblevelscmhr; if that is empty, the no-data panel is
    // shown.
    this.getModel().setValue("basedon", basedon);
    this.getModel().beginInit();
    if (basedOnJobGrade) {
      this.getModel().setValue("jobgradescmhr", null);
      this.getView().updateView("jobgradescmhr");
    } else {
      this.getModel().setValue("joblevelscmhr", null);
      this.getView().updateView("joblevelscmhr");
    }
    this.getModel().endInit();
    // Uses the default variant, so the grids and cached conditions of the old rows are dropped.
    this.setEligibilityEntry();
  }

  /**
   * Before closing, passes "basedon", "bsed" and the scheme field of the basis not in use to
   * FormCommonService.setPropertyNotDataChanged.
   */
  @Override
  public void beforeClosed(final BeforeClosedEvent e) {
    super.beforeClosed(e);
    final FormCommonService formCommonService = new FormCommonService();
    // The list's initial capacity of 16 only pre-sizes it; three keys are added.
    final List<String> notDataChangedField = new ArrayList<>(16);
    notDataChangedField.add("basedon");
    notDataChangedField.add("bsed");
    final boolean basedOnJobGrade = this.isBasedOnJobGrade();
    if (basedOnJobGrade) {
      notDataChangedField.add("joblevelscmhr");
    } else {
      notDataChangedField.add("jobgradescmhr");
    }
    formCommonService.setPropertyNotDataChanged(this.getModel(),
        notDataChangedField.toArray(new String[0]));
  }
}
