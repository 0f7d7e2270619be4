/*
 * Drives the edit form of a rank standard record by answering platform form events in order.
 * preOpenForm sets the caption. afterCreateNewData and beforeBindData prepare the model and the
 * grade tabs, and afterBindData picks the visible controls for the bill status. propertyChanged
 * and confirmCallBack route field edits and dialog answers to helper methods. beforeDoOperation
 * runs checks before save, submit, change and preview and cancels the operation on failure, while
 * afterDoOperation refreshes tabs and status afterwards. Events share state through the page cache
 * (originjobid, skipValidateVersionChange, joblevelgradeinfo, initTabPageFinished), and most steps
 * depend on the basis string that buildCurrBaseOn returns.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.dto.JobLevelGradeRangeInfo;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.service.IJobService;
import kd.tdc.tjga.business.domain.baseconfig.service.IRankStandardDomainService;
import kd.tdc.tjga.common.enums.BasedOnEnum;
import kd.tdc.tjga.common.util.ControlUtil;
import kd.tdc.tjga.common.util.TjgaObjectUtils;
import kd.tdc.tjga.formplugin.web.common.CommonFormService;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tdc.tdcs.bussiness.infrastructure.client.hrti.service.IHrtiService;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;
import kd.tdc.tjga.common.entity.CapItemEvalParamInfo;
import kd.tdc.tjga.common.enums.EmployeeEvalWayEnum;
import kd.tdc.tjga.common.enums.JudgeEvalWayEnum;
import kd.tdc.tjga.common.enums.reviewform.ReviewFormIsScoreEnum;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.metadata.form.container.FlexPanelAp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.util.StringUtils;
import kd.tdc.tjga.business.application.service.CapacityService;
import kd.tdc.tjga.business.domain.baseconfig.HbssRepository;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.EvalSchParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import com.google.common.collect.Lists;
import kd.bos.metadata.form.container.TabPageAp;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;
import kd.tdc.tjga.business.domain.baseconfig.service.IEligibilityDomainService;
import kd.tdc.tjga.common.entity.RealEvalDimParamInfo;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.tdc.tjga.common.enums.IsSumScoreEnum;
import kd.tdc.tjga.business.domain.baseconfig.RankStandardRepository;
import kd.bos.exception.KDBizException;

/**
 * Implementing BeforeF7SelectListener lets this one instance receive the lookup events of every
 * field that registerListener wires to it: job, eligilibityv, reviewformv and the numbered grade
 * fields.
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Within this class, only checkChildDataLoadFinished writes to this logger.
     */
	private static final Log LOGGER = LogFactory.getLog(RankStandardInfoEdit.class);

	private static final String JOBSEQFCLASSTXT = "jobseqfclasstxt";
	private static final String LEVELGRADERANGETXT = "levelgraderangetxt";

	private static final String ENTRYFIELD_GRADENW = "gradenw";
	private static final String ENTRYFIELD_GRADE = "grade";

	private static final String CACHEKEY_LEVELGRADENUM = "levelgradenum";

	private static final String OP_PREVIEWSCM = "previewscm";
	private static final String FLEXPANEL_BASEINFO = "baseinfoflexpanel";
	private static final String FLEXPANEL_JOB = "jobflexpanel";
	private static final String FLEXPANEL_ELIGILIBITY = "eligilibityflexpanel";

	private static final String BTN_ADDITEM = "btnadditem";
	/**
	 * Upper bound for the numbered field suffixes, so registerListener probes grade0 through
	 * grade19 and gradenw0 through gradenw19 and skips any control the view does not contain.
	 */
	private static final int STDENTRY_GRADE_MAXNUM = 20;

	private static final String BTN_PREPAGE = "btn_prepage";
	private static final String BTN_NEXTPAGE = "btn_nextpage";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_INSERTDATA = "btn_insertdata";
	private static final String BTN_CONFIRMCHANGE = "btn_confirmchange";
	private static final String BTN_HISVERSION = "btn_hisversion";

	private static final String CACHE_KEY_ELIGILIBITYCHANGETYPE = "eligilibityChangeType";
	private static final String CACHE_KEY_JOBOLDVALUE = "joboldvalue";

	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		FormShowParameter showParameter = (FormShowParameter) args.getSource();
		OperationStatus status = showParameter.getStatus();
		long boid = TjgaObjectUtils.getLongValOfObject(showParameter.getCustomParam("boid"));
		long id = TjgaObjectUtils.getLongValOfObject(((BillShowParameter)showParameter).getPkId());
		// The plain caption is used only for a new record opened without a boid. A new record
		// carrying a boid, and every non-new status, take the branch that loads the record name.
		if (OperationStatus.ADDNEW.equals(status) && boid == 0L) {
			
			// 新增页，设置基本信息
			showParameter.setCaption(ResManager.loadKDString("职级标准", "RankStandardInfoEdit_3",
					"tdc-tjga-formplugin"));
		} else {
			
			//变更、查看
			long pkid = (id == 0 ?  boid : id);
			// Only the name property is requested because the caption is its only use; pkid must
			// identify an existing record for getString below to return a name.
			DynamicObject rankStandard = IRankStandardDomainService.getInstance()
					.queryRankStandardById("name", pkid);
			
			String prefix = ResManager.loadKDString("职级标准", "RankStandardInfoEdit_3",
					"tdc-tjga-formplugin");
			
			showParameter.setCaption(prefix + "-" + rankStandard.getString("name"));
		}

	}

	@Override
	public void afterLoadData(EventObject eventObject) {
		BillOperationStatus billOpStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
		String status = getModel().getDataEntity().getString("status");
		if (billOpStatus.getValue() != BillOperationStatus.VIEW.getValue()
				&& billOpStatus.getValue() != BillOperationStatus.AUDIT.getValue() 
				&& !HRStringUtils.equals(status, "A")) {
		}
		// Any non-empty afterSave custom parameter shows the saved notification once data has
		// loaded, whatever its value.
		String afterSave = (String) this.getView().getFormShowParameter().getCustomParam("afterSave");
		if (HRStringUtils.isNotEmpty(afterSave)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
					"RankStandardInfoEdit_27", "tdc-tjga-formplugin"));
		}
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// 从历史版本插入数据打开
		Object his_action = customParams.get("his_action");
		Object option = customParams.get("option");
		Object fromPage = customParams.get("fromPage");
		// All three custom parameters must match exactly; if they do not, the whole rebuild is
		// skipped and only the status check at the end of the method runs.
		if ("open_insert_data_page".equals(his_action) && "insertdata_his".equals(option)
				&& "fromHisAction".equals(fromPage)) {
			// 从系统参数读取基于
			String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));

			// 基于未变化时不处理
			DynamicObject dataEntity = getModel().getDataEntity(true);
			if (ObjectUtils.nullSafeEquals(basedon, dataEntity.getString("basedon"))) {
				return;
			}

			DynamicObject job = dataEntity.getDynamicObject("job");
			if (null == job) {
				return;
			}
			// originjobid is written only when absent, so within one page the first job id seen is
			// kept even if this branch runs again.
			IPageCache pageCache = this.getPageCache();
			String originjobid = pageCache.get("originjobid");
			if (null == originjobid) {
				pageCache.put("originjobid", job.getString("id"));
			}

			// 根据职位带出考评维度/职位信息/是否加权计分
			this.buildEvalDimByJob();
			// The model receives the system basis before both entries are emptied, so the entries
			// rebuilt below are never mixed with rows built under the old basis.
			this.getModel().setValue("basedon", basedon);
			this.getModel().deleteEntryData("rankstdablentry");
			this.getModel().deleteEntryData("rankstdrentry");
			ControlUtil.setValueNoChangedEvent(getView(), "isweighton", false); // 是否考评维度加权计分
			ControlUtil.setValueNoChangedEvent(getView(), "eligilibityv", null); // 资格评审类型
			this.getView().updateView("rankstdablentry");
			this.getView().updateView("rankstdrentry");

			// 按新的key：grade/gradenw，需要重新插入新值
			List<Map<String, Object>> jobLevelGradeRanges = buildLatestJobLevelGradeRangeMaps(buildCurrBaseOn());
			// A null or empty range list stops here, leaving both entries empty and the range text
			// and review rows not rebuilt.
			if (null == jobLevelGradeRanges || jobLevelGradeRanges.isEmpty()) {
				return;
			}
			setGradeRangeTxt(jobLevelGradeRanges);
			// 用新key，重新插入
			initReviewEntryWithGrade(jobLevelGradeRanges);

			// 同步修改状态数据
			DynamicObjectCollection rankstdablentry = getModel()
					.getEntryEntity("rankstdablentry");
			// Every rebuilt row of both entries is marked biz-changed, dirty and push-changed, so
			// rows inserted by code carry the same modified state as rows a user edited.
			rankstdablentry.forEach(entry -> {
				entry.getDataEntityState().setBizChanged(true);
				entry.getDataEntityState().setDirty(true);
				entry.getDataEntityState().setPushChanged(true);
			});

			DynamicObjectCollection rankstdrentrys = getModel()
					.getEntryEntity("rankstdrentry");
			rankstdrentrys.forEach(entry -> {
				entry.getDataEntityState().setBizChanged(true);
				entry.getDataEntityState().setDirty(true);
				entry.getDataEntityState().setPushChanged(true);
			});
		}
		
		//状态为B时显示提交、撤销、审核按钮
		Object status = getModel().getDataEntity().get("status");
		// Only the exact string B shows the submit, unsubmit and audit buttons and then refreshes
		// the tbmain toolbar; any other status, including null, leaves them as they are.
		if("B".equals(status)) {
			this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_audit");
			this.getView().updateView("tbmain");
		}
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		
		// 移除页签初始化完成标记
		this.getPageCache().remove("initTabPageFinished");

		// 构建基于,用于判断是基于岗位级别还是基于岗位等级
		String currBaseOn = buildCurrBaseOn();

		// 1 岗位 监听-显隐岗位级别分段游标（根据岗位不同显示）
		showAndHiddenByJob();
		// 2 考评维度、描述信息
		initEvalDimAboutInfo();
		// 3 构建岗位级别选项卡
		buildJobLevelGradeTab(null, currBaseOn);
		// 4 缓存岗位级别及游标信息、缓存【岗位级别范围】
		cacheJobLevelGradeInfos();

		DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);

		// 5 岗位为空，改变一些连带的字段
		DynamicObject job = rankStandardInfo.getDynamicObject("job");
		if (job == null) {
			clearJobRelatedData();
		}

		// 初始化岗位级别标准实体
		initRankstdrEntry();

		// 设置成不改变
		getModel().setDataChanged(false);
		
		//状态为B时显示提交、撤销、审核按钮
		Object status = getModel().getDataEntity().get("status");
		if("B".equals(status)) {
			this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_audit");
			this.getView().updateView("tbmain");
		}
		//保存岗位级别序列
		
		DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject jobscm = dataEntity.getDynamicObject("jobscm");
        // The scheme value is copied only when both jobscm and job are present; the level basis
        // copies job.joblevelscm.id into joblevelscmv, and any other basis copies
        // job.jobgradescm.id into jobgradescmv.
        if(null != jobscm && null != job) {
        	if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            	ControlUtil.setValueNoChangedEvent(getView(), "joblevelscmv", dataEntity.getLong("job.joblevelscm.id"));
            }else {
            	ControlUtil.setValueNoChangedEvent(getView(), "jobgradescmv", dataEntity.getLong("job.jobgradescm.id"));
            }
        }
		
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		BillOperationStatus billOpStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
		// In the new and edit states the eligibility panel and the previous-page, insert-data and
		// history-version buttons are hidden, leaving next-page to move through the panels; every
		// other status goes to the read-only layout.
		if (BillOperationStatus.ADDNEW.equals(billOpStatus) || BillOperationStatus.EDIT.equals(billOpStatus)) {
			this.getView().setVisible(false, FLEXPANEL_ELIGILIBITY, BTN_PREPAGE, BTN_INSERTDATA, BTN_HISVERSION);
			this.getView().setVisible(true, BTN_NEXTPAGE);

			// 变更操作，重新初始化当前页签
			if (this.isChangingPage()) {
				getView().setEnable(false, "job");
				getView().setVisible(false, BTN_SAVE);
				// 跳过版本变更校验
				getPageCache().put("skipValidateVersionChange", "1");
				String currBaseOn = buildCurrBaseOn();
				doValidate("change", currBaseOn);
			}
		} else {
			setVisibleOnlyRead();
			String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
			// Only the showhisversion option also hides the insert-data and history-version
			// buttons on top of the read-only layout.
			if (HRStringUtils.equals("showhisversion", option)) {
				this.getView().setVisible(false, BTN_INSERTDATA, BTN_HISVERSION);
			}
		} 
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String name = args.getProperty().getName();
		// 构建基于,用于判断是基于岗位级别还是基于岗位等级
		String currBaseOn = buildCurrBaseOn();

		// 真实考评维度改变
		if (HRStringUtils.equals("realevaldim", name)) {
			changeByRealEvalDim(args, currBaseOn);
		}

		// 考评维度
		if (HRStringUtils.equals("evaldim", name)) {
			changeEvalDim(args);

			// 获取修改前考评维度
			Object oldValue = args.getChangeSet()[0].getOldValue();
			// 初始为",,"，从无值到有值时重新构建选项卡
			if (null == oldValue || ",,".equals(oldValue)) {
				// 显示/隐藏
				showAndHiddenByJob();
				// 重新构建选项卡
				List<Map<String, Object>> latestJobLevelGradeRanges = buildLatestJobLevelGradeRangeMaps(currBaseOn);
				if (!CollectionUtils.isEmpty(latestJobLevelGradeRanges)) {
					rebuildJobLevelGradeTab(latestJobLevelGradeRanges,currBaseOn);
				}
			}

		}

		// 岗位
		if (HRStringUtils.equals("job", name)) {
			changeByJob(args, currBaseOn);
		} else if ("isweighton".equals(name)) {
			// 是否多个考评维度进行加权计分

			boolean dataLoadFinished = checkChildDataLoadFinished(currBaseOn);
			if (dataLoadFinished) {
				changeByIsWeighton(args, currBaseOn);
			}
		} else if ("eligilibityv".equals(name)) {
			changeByEligilibityv();
			// changeByEligilibityv runs first, then the tab is rebuilt with the event args passed
			// in, whereas binding passes null.
			buildJobLevelGradeTab(args, currBaseOn);

		} else if ("reviewformv".equals(name)) {
			changeReviewFormv(args);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Callback ids are matched against the property names isweighton and job; any other id is
		// handled only by the superclass.
		String actionId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
		// 是否考评维度加权计分
		if (HRStringUtils.equals("isweighton", actionId)) {
			handleWeightByAction(resultValue);
		}
		// 岗位
		else if (HRStringUtils.equals("job", actionId)) {
			handleJobByAction(resultValue);
		}
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		
		DynamicObject dataEntity = getModel().getDataEntity(true);
		
		// This handler reads the basis from the stored basedon field, while the other handlers
		// call buildCurrBaseOn.
		String currBaseOn = dataEntity.getString("basedon");

		// If an earlier handler has already cancelled the operation, nothing else in this method
		// runs.
		if (args.isCancel()) {
			LOGGER.info("args isCancel, opKey:{}", opKey);
			return;
		}
		
		// viewjobinfo only needs a selected job and returns before any validation;
		// afterDoOperation then opens the job info.
		if("viewjobinfo".equals(opKey)) {
			DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
			DynamicObject job = rankStandardInfo.getDynamicObject("job");
			if(null == job) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。","RankStandardInfoEdit_29", "tdc-tjga-formplugin"));
				args.setCancel(true);
				return;
			}
			return;
		}

		// 预览前，构建岗位级别标准并预览方案
		if (OP_PREVIEWSCM.equals(opKey)) {

			buildRankStdEntryByGradeTab(currBaseOn);
			previewEvalScm(currBaseOn);
			// 设置成不改变
			getModel().setDataChanged(Boolean.FALSE);
			// 同步修改状态数据
			DynamicObjectCollection rankstdablentry = getModel()
					.getEntryEntity("rankstdablentry");
			rankstdablentry.forEach(entry -> {
				entry.getDataEntityState().setBizChanged(true);
				entry.getDataEntityState().setDirty(true);
				entry.getDataEntityState().setPushChanged(true);
			});

			DynamicObjectCollection rankstdrentrys = getModel()
					.getEntryEntity("rankstdrentry");
			rankstdrentrys.forEach(entry -> {
				entry.getDataEntityState().setBizChanged(true);
				entry.getDataEntityState().setDirty(true);
				entry.getDataEntityState().setPushChanged(true);
			});
			return;
		}

		if (HRStringUtils.equals("change", opKey) ||
		// 基于部分卡片切换
				HRStringUtils.equals("save", opKey) || HRStringUtils.equals("confirmchange", opKey)
				|| HRStringUtils.equals("confirmchangenoaudit", opKey) || HRStringUtils.equals("submit", opKey)) {
			// A failed basis check also drops the cached joblevelgradeinfo, so grade data is not
			// reused from the cache after the cancelled operation.
			boolean checkPass = checkBaseDonChange(opKey);
			if (!checkPass) {
				// 清除岗位级别缓存
				getPageCache().remove("joblevelgradeinfo");

				args.setCancel(Boolean.TRUE);
				return;
			}
		}

		// 变更操作时，适用职位必须维护“职等范围”、“职级范围”
		if (HRStringUtils.equals("change", opKey)) {

			// For change, the organisation check runs first, then the job's range info is loaded
			// by job.id. The level basis requires a non-empty level range list and any other basis
			// a non-empty grade range list; a null info object passes both checks.
			if (!checkUseOrg()) {
				args.setCancel(true);
				return;
			}
			DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
			long jobId = rankStandardInfo.getLong("job.id");
			JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IJobService.getInstance()
					.getJobLevelGradeRangeInfoByJobId(jobId);
			if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
				if (jobLevelGradeRangeInfo != null
						&& CollectionUtils.isEmpty(jobLevelGradeRangeInfo.getJoblevelRangesList())) {
					CommonFormService.showDialogTip(ResManager.loadKDString("检测到职位的最新“职级范围”为空，请先维护职位的“职级范围”，再变更职级标准。",
							"RankStandardInfoEdit_38", "tdc-tjga-formplugin"), this, "change");
					args.setCancel(true);
					return;
				}
			} else {
				if (jobLevelGradeRangeInfo != null
						&& CollectionUtils.isEmpty(jobLevelGradeRangeInfo.getJobgradeRangesList())) {
					CommonFormService.showDialogTip(ResManager.loadKDString("检测到职位的最新“职等范围”为空，请先维护职位的“职等范围”，再变更职级标准。",
							"RankStandardInfoEdit_23", "tdc-tjga-formplugin"), this, "change");
					args.setCancel(true);
					return;
				}
			}
		}

		// 校验规则判断
		boolean ifValidatePass = doValidate(opKey, currBaseOn);

		// 保存、确认变更、提交时，构建岗位级别标准实现保存
		if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("confirmchange", opKey)
				|| HRStringUtils.equals("confirmchangenoaudit", opKey) || HRStringUtils.equals("submit", opKey))

		{
			// Entries are rebuilt from the grade tab even when validation failed; only the bsed
			// timestamp depends on passing.
			buildRankStdEntryByGradeTab(currBaseOn);
			if (ifValidatePass) {
				this.getModel().setValue("bsed", new Date());
				
            }
		}

		// 变更操作直接跳出，否则根据仅校验结果取消
		if (!HRStringUtils.equals("change", opKey)) {
			args.setCancel(!ifValidatePass);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		String currBaseOn = buildCurrBaseOn();

		AbstractOperate operate = (AbstractOperate) args.getSource();
		
		// 变更确认
		if ((HRStringUtils.equals("confirmchange", operateKey) ||
				HRStringUtils.equals("confirmchangenoaudit", operateKey)) && args.getOperationResult().isSuccess()) {
			confirmChangeAfterOpHandle(currBaseOn);
		}
		// 保存操作后，刷新岗位级别标准选项卡
		else if ("save".equals(operateKey)) {
			if (args.getOperationResult().isSuccess()) {
				buildJobLevelGradeTab(null,currBaseOn);
			}  
			else {
				// 保存失败时重新构建岗位级别标准实体
				buildRankStdEntryByGradeTab(currBaseOn);
			}
		}
		// 查看职位信息
		if("viewjobinfo".equals(operateKey)){
			// Runs for viewjobinfo without checking the operation result.
			showRankStdJobInfo();
		}
		
		
		//操作成功
		if(("submit".equals(operateKey) || "unsubmit".equals(operateKey) ||  "unaudit".equals(operateKey)) && args.getOperationResult().isSuccess()) {
			//刷新岗位级别标准页签状态
		    this.refreshJobLevelGradeTabPageStatus(operateKey,currBaseOn);
		    if("unaudit".equals(operateKey)) {
		    	getView().setVisible(true, "bar_save");
		    }
		}

		// 预览后，更改状态为A
		if (OP_PREVIEWSCM.equals(operateKey)) {
			TextEdit number = (TextEdit) this.getControl("number");
			OperationResult operationResult = args.getOperationResult();
			LOGGER.info("HRBaseDataTplEdit operationResult:{}", operationResult.isSuccess());
			// Status becomes A only when checkEditFieldStatus on the number control returns true
			// and the preview succeeded; the changed flag is then cleared so this write does not
			// count as an edit.
			if (number.checkEditFieldStatus() && (args.getOperationResult().isSuccess())) {
				this.getModel().setValue("status", "A");
				getModel().setDataChanged(false);
			}
		}
		
		// Runs after every change operation whatever its result.
		if ("change".equals(operateKey)) {
			// 重新初始化岗位级别标准选项卡
			buildJobLevelGradeTabByChange(currBaseOn);
		}
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		addClickListeners(BTN_ADDITEM);
		addClickListeners(BTN_PREPAGE);
		addClickListeners(BTN_NEXTPAGE);

		// 加权计分维度，注册点击事件
		MulComboEdit mulComboEdit = (MulComboEdit) this.getControl("evaldim");
		mulComboEdit.addClickListener(this);
		mulComboEdit.addItemClickListener(this);

		addClickListeners("evaldim");

		// 为每个岗位级别字段注册F7选择监听事件
		for (int i = 0; i < STDENTRY_GRADE_MAXNUM; i++) {
			BasedataEdit gradeEdit = (BasedataEdit) this.getView().getControl(ENTRYFIELD_GRADE + i);
			// Grade fields absent from the view are skipped, so layouts with fewer than twenty
			// columns register without error.
			Optional.ofNullable(gradeEdit).ifPresent((edit) -> edit.addBeforeF7SelectListener(this));
			BasedataEdit gradeNwEdit = (BasedataEdit) this.getView().getControl(ENTRYFIELD_GRADENW + i);
			Optional.ofNullable(gradeNwEdit).ifPresent((edit) -> edit.addBeforeF7SelectListener(this));
		}

		// 资格评审类型
		BasedataEdit eligilibityEdit = (BasedataEdit) this.getView().getControl("eligilibityv");
		Optional.ofNullable(eligilibityEdit).ifPresent((edit) -> edit.addBeforeF7SelectListener(this));

		// 资格评审表
		BasedataEdit reviewformvEdit = (BasedataEdit) this.getView().getControl("reviewformv");
		Optional.ofNullable(reviewformvEdit).ifPresent((edit) -> edit.addBeforeF7SelectListener(this));

		// 岗位
		BasedataEdit jobEdit = (BasedataEdit) this.getControl("job");
		// Lookups on job are routed to this class's BeforeF7SelectListener handling.
		jobEdit.addBeforeF7SelectListener(this);
		BasedataEdit eligilibityvEdit = (BasedataEdit) this.getControl("eligilibityv");
		eligilibityvEdit.addBeforeF7SelectListener(this);

		// 快速匹配
		this.addClickListeners(new String[] { "quickadd" });

		// 使用其他配置
		this.addClickListeners(new String[] { "useotherconfig" });

	}

/*
 * Handles the edit form of a rank standard record: it reacts to button clicks, narrows F7 lookup
 * lists, and runs a fixed series of refresh steps after child dialogs close, chosen by each
 * dialog's action id. Much of the logic depends on the code returned by buildCurrBaseOn. When that
 * code equals BasedOnEnum.LEVEL's code, it uses the level fields (joblevel..., joblevelscm...);
 * otherwise it uses the grade fields. The level/grade list is kept in the page cache as a
 * Base64-serialized list and is checked against the current ranges before use. Child entry pages
 * are found through page-cache keys built from a level/grade id and a dimension id. The scheme
 * preview sends its parameters both to a slide form and to an application-service cache.
 */
/**
 * Registers itself as the F7 listener, so beforeF7Select below decides the list contents for
 * eligilibityv, reviewformv, job and mulcapacityitem.
 */
    /**
     * Acts on the clicked control's key after the superclass has handled the click; any key other
     * than the three listed does nothing more here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            switch (control.getKey()) {
                case "evaldim":
                    // The evaluation-dimension button needs an applicable job first; with no job
                    // the user sees a tip and the handler returns at once.
                    Object job = this.getModel().getValue("job");
                    if (null == job) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。", "RankStandardInfoEdit_29", "tdc-tjga-formplugin", new Object[0]));
                        return;
                    }
                    break;
                case "quickadd":
                    openMulCapacityItemF7();
                    break;
                case "useotherconfig":
                    useotherconfig();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adjusts the lookup list for each field by its property name; any other field opens with
        // its default filters.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals("eligilibityv", propertyName)) {
            DynamicObject rankStandardInfo = getModel().getDataEntity(true);
            String currBaseOn = this.buildCurrBaseOn();
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                // Copies the job's level or grade scheme id into joblevelscmv or jobgradescmv
                // without firing a change event; the filter built further down reads that same
                // field, so this write must come first.
                ControlUtil.setValueNoChangedEvent(this.getView(), "joblevelscmv", rankStandardInfo.getLong("job.joblevelscm.id"));
            } else {
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", rankStandardInfo.getLong("job.jobgradescm.id"));
            }
            DynamicObject job = rankStandardInfo.getDynamicObject("job");
            // Without a job, the lookup is cancelled after the tip, so the list never opens.
            if (null == job) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“适用职位”。", "RankStandardInfoEdit_29", "tdc-tjga-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject eligilibityv = this.getModel().getDataEntity(true).getDynamicObject("eligilibityv");
            // When a value is already chosen, its boid is preselected in the list so the current
            // choice is marked.
            if (null != eligilibityv) {
                Long eligilibityvboid = eligilibityv.getLong("boid");
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setSelectedRow(eligilibityvboid);
            }
            QFilter filter;
            // Only entries in the same scheme as the job are offered; for example, on the level
            // basis with joblevelscmv id 5 the filter is joblevelscmhr.id = 5.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                filter = new QFilter("joblevelscmhr.id", "=", rankStandardInfo.getLong("joblevelscmv.id"));
            } else {
                filter = new QFilter("jobgradescmhr.id", "=", rankStandardInfo.getLong("jobgradescmv.id"));
            }
            beforeF7SelectEvent.getCustomQFilters().add(filter);

        } else if (HRStringUtils.equals("reviewformv", propertyName)) {
            // Works on the current row of rankstdrentry. The list includes used items but leaves
            // out the form the row already holds, compared by boid.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
            DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
            long reviewformId = rowData.getLong("reviewformv.boid");
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("boid", "!=", reviewformId));
        } else if (HRStringUtils.equals("job", propertyName)) {
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("isShowUsed", Boolean.TRUE);
        } else if ("mulcapacityitem".equals(propertyName)) {
            // Limits the capacity item list to the ids returned for this record's job and creating
            // org.
            List<Long> allCapacityItemIds = getAllCapacityItemIds();
            QFilter capItemIdQFilter = new QFilter("id", "in", allCapacityItemIds);
            beforeF7SelectEvent.addCustomQFilter(capItemIdQFilter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off property-change notification first. Then, when checkEditFieldStatus is true
        // for the number field, the model is marked as unchanged before the form closes.
        this.setPropertyNotShowChangeNotify();
        TextEdit number = (TextEdit) this.getControl("number");
        if (number.checkEditFieldStatus()) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // showAndHiddenByJob runs after every close, whatever the action id. Each recognized id
        // then calls checkChildDataLoadFinished with the current basis, followed by its own fixed
        // sequence of refresh steps.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        String currBaseOn = this.buildCurrBaseOn();
        this.showAndHiddenByJob();
        if (HRStringUtils.equals("levelGradeDimCapacityCallBack", actionId)) {

            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByCapacity(currBaseOn);
            this.cancelEvalDim(false);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
        } else if (HRStringUtils.equals("joblevelgradescm", actionId) || HRStringUtils.equals("joblevelgraderange", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);

            this.callBackByJobLevelGrade(actionId, currBaseOn);
        } else if (HRStringUtils.equals("dimCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            // The branches that touch evaluation dimensions read buildOldRealEvalDimIdS before
            // calling cancelEvalDim and pass that list to allDimChange last. The comparison
            // therefore sees the dimensions as they were before the dialog's result was applied.
            // cancelEvalDim gets true in the dimCallBack and dimEligibilityCallBack branches and
            // false in the combined ones.
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.cancelEvalDim(true);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("capacityItem", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByCapacity(currBaseOn);
        } else if (HRStringUtils.equals("levelGradeDimCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.cancelEvalDim(false);
            callBackByEligilibity();
            callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("levelGradeCapacityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByCapacity(currBaseOn);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
        } else if (HRStringUtils.equals("dimCapacityCallBack", actionId)) {

            this.checkChildDataLoadFinished(currBaseOn);
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.callBackByCapacity(currBaseOn);
            this.callBackByEligilibity();
            this.cancelEvalDim(false);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("eligibilityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByEligilibity();
        } else if (HRStringUtils.equals("dimCapacityEligibilityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.callBackByEligilibity();
            this.callBackByCapacity(currBaseOn);
            this.cancelEvalDim(false);
            this.callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("capacityEligibilityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByEligilibity();
            this.callBackByCapacity(currBaseOn);
        } else if (HRStringUtils.equals("dimEligibilityCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            List<Long> oldRealEvalDimIdS = this.buildOldRealEvalDimIdS();
            this.cancelEvalDim(true);
            this.callBackByEligilibity();
            this.callBackByJobLevelGrade(actionId, currBaseOn);
            this.allDimChange(oldRealEvalDimIdS);
        } else if (HRStringUtils.equals("checkBaseDonChangeCallBack", actionId)
                || HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
            this.checkChildDataLoadFinished(currBaseOn);
            this.callBackByBaseDonChange(actionId);
        }
        // These two ids are checked outside the chain above, so they are handled on their own. For
        // useotherconfig the dialog returns the chosen level/grade id as a String, and a null
        // return changes nothing.
        if ("useotherconfig".equals(event.getActionId())) {
            this.checkChildDataLoadFinished(currBaseOn);
            String selectJobLevelGradeId = (String) event.getReturnData();
            if (null != selectJobLevelGradeId) {
                this.buildCurrGradeInfoBySelectGrade(selectJobLevelGradeId);
            }
        }
        if ("isChangeEvalDim".equals(event.getActionId())) {
            this.checkChildDataLoadFinished(currBaseOn);
            // After cancelEvalDim(true), the insertdata_his operation is invoked on this view.
            cancelEvalDim(true);
            getView().invokeOperation("insertdata_his");
        }
    }

    private Map<Integer, DynamicObject> getJobLevelGradeIndexMapFromCache() {
        // Returns the cached level/grade list keyed by position (0, 1, 2 and so on). If the key is
        // absent, cacheJobLevelGradeInfos is asked once to fill it; if the key is still absent, an
        // empty map is returned.
        String joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
        if (null == joblevelgradeinfoobj) {
            this.cacheJobLevelGradeInfos();
            joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
            if (null == joblevelgradeinfoobj) {
                return new HashMap<>(1);
            }
        } else {
            //缓存中的职级/职等与当前不一致时，重新缓存
            @SuppressWarnings("unchecked")
            List<DynamicObject> cachejoblevelgradeinfos = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(joblevelgradeinfoobj);
            List<DynamicObject> currjoblevelgradeinfos = this.buildCurrJobLevelGradeRanges(this.buildCurrBaseOn());
            // The cache is kept only if it matches the current ranges position by position. For
            // example, cached ids [A, B] against current [A, C] fail at index 1 and cause a
            // re-cache; the same ids in another order, or a different count, also cause one.
            if (cachejoblevelgradeinfos.size() == currjoblevelgradeinfos.size()) {
                for (int i = 0; i < cachejoblevelgradeinfos.size(); i++) {
                    DynamicObject cachejoblevelgradeinfo = cachejoblevelgradeinfos.get(i);
                    DynamicObject currjoblevelgradeinfo = currjoblevelgradeinfos.get(i);
                    if (cachejoblevelgradeinfo.getLong("id") != currjoblevelgradeinfo.getLong("id")) {
                        this.cacheJobLevelGradeInfos();
                        joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
                        break;
                    }
                }
            } else {
                this.cacheJobLevelGradeInfos();
                joblevelgradeinfoobj = this.getPageCache().get("joblevelgradeinfo");
            }
        }
        Map<Integer, DynamicObject> jobLevelGradeIndexMap;
        // A re-cache may still leave the key empty, so the null case is checked again here and
        // gives an empty map.
        if (null == joblevelgradeinfoobj) {
            jobLevelGradeIndexMap = new HashMap<>(1);
        } else {
            @SuppressWarnings("unchecked")
            List<DynamicObject> joblevelgradeinfos = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(joblevelgradeinfoobj);
            jobLevelGradeIndexMap = Maps.newHashMapWithExpectedSize(joblevelgradeinfos.size());
            for (int i = 0; i < joblevelgradeinfos.size(); i++) {
                jobLevelGradeIndexMap.put(i, joblevelgradeinfos.get(i));
            }
        }
        return jobLevelGradeIndexMap;
    }

    /**
     * 清空各职级/职等、各维度子页面分录中的权重
     */
    private void updateStdEntryWithWeightOn(List<DynamicObject> jobLevelGradeRanges) {
        // Sets to null every child-page weight that is not zero and leaves zero weights as they
        // are. The outer loop runs over the given ranges and the inner loop over the allevaldim
        // rows, visiting one child page per pair.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        // With no evaluation dimensions there are no child pages to visit, so nothing is cleared.
        if (CollectionUtils.isEmpty(allEvalDimS)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            for (int j = 0; j < allEvalDimS.size(); j++) {
                DynamicObject row = allEvalDimS.get(j);
                DynamicObject dim = row.getDynamicObject("fbasedataid");
                String dimid = dim.getString("id");
                // The key joins the level/grade id and the dimension id with no separator; for
                // example, ids 100 and 200 give rankstdbehandlevelentry_100200.
                String cachepageid = "rankstdbehandlevelentry_" + joblevelgradeid + dimid;
                String pageid = pageCache.get(cachepageid);
                IFormView entryview = this.getView().getView(pageid);
                // Skips a pair when no view exists for the cached page id.
                if (null != entryview) {
                    DynamicObject entrydataentity = entryview.getModel().getDataEntity(true);
                    DynamicObjectCollection entryentity = entrydataentity.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (int k = 0; k < entryentity.size(); k++) {
                            DynamicObject entryrow = entryentity.get(k);
                            int weight = entryrow.getInt("weight");
                            if (0 != weight) {
                                entryrow.set("weight", null);
                            }
                        }
                        // The child view is refreshed only when its entry had rows.
                        entryview.updateView("entryentity");
                    }
                }
            }
        }
    }

    private void initReviewEntryWithGrade(List<Map<String, Object>> jobLevelGradeRanges) {
        // Rebuilds rankstdrentry with one row per level/grade in the given list. A null or empty
        // list, or a model that is not an AbstractFormDataModel, leaves the entry as it is.
        if (jobLevelGradeRanges != null && !jobLevelGradeRanges.isEmpty()) {
            IDataModel dataModel = this.getModel();
            if (dataModel instanceof AbstractFormDataModel) {
                TableValueSetter vs = new TableValueSetter();
                vs.addField("seq");
                String currBaseDon = buildCurrBaseOn();
                // With basis code "10" the id goes into joblevelv, otherwise into jobgradev. The
                // fields added here set the column order for the addRow values below.
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseDon)) {
                    vs.addField("joblevelv");
                } else {
                    vs.addField("jobgradev");
                }
                vs.addField("reviewformv");
                vs.addField("issumscore");
                vs.addField("employeeevalway");
                vs.addField("judgeevalway");

                for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
                    Map<String, Object> joblevelgrade = jobLevelGradeRanges.get(i);
                    // Each row gets seq = index and jobLevelId, or jobGradeId when jobLevelId is
                    // absent. The review form and sum-score flag stay empty, and the employee and
                    // judge evaluation ways get the two enum defaults. For example, a third map
                    // holding only jobGradeId 7 gives row (2, 7, null, null, ...).
                    Object rowId = null == joblevelgrade.get("jobLevelId") ? joblevelgrade.get("jobGradeId") : joblevelgrade.get("jobLevelId");
                    vs.addRow(i, rowId, null, null, EmployeeEvalWayEnum.EVALUATION_ONLY_ITEM.getValue(), JudgeEvalWayEnum.EVALUATION_ITEM_GENERAL.getValue());
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // Deletes the old rows first so the entry holds only the new ones. The batch
                // insert runs between beginInit and endInit, and the view is refreshed afterwards.
                model.deleteEntryData("rankstdrentry");
                model.beginInit();
                model.batchCreateNewEntryRow("rankstdrentry", vs);
                model.endInit();
                this.getView().updateView("rankstdrentry");
            }
        }
    }

    private List<Long> getAllCapacityItemIds() {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        // Asks IHrtiService for the capacity item ids of the record's job and creating org; the
        // mulcapacityitem lookup filter uses this list.
        return IHrtiService.getInstance()
                .queryCapacityItemIds(rankStandardInfo.getLong("job.id"), rankStandardInfo.getLong("createorg.id"));
    }

    private void previewEvalScm(String currBaseOn) {
        // Opens a preview of the evaluation scheme for the level/grade on the active ranktab tab,
        // after checking that the row is complete.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Tab ranktab = (Tab) this.getControl("ranktab");
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        String currLevelGradeId = ranktab.getCurrentTab();
        // The current entry row index is the fallback. The loop replaces it with the first row
        // whose level/grade id equals the active tab key, and a row without a level/grade compares
        // as a null id.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            // 职级/职等已被删除的行没有对应数据
            String joblevelgradeid = joblevelgradev == null ? null : joblevelgradev.getString("id");
            if (ObjectUtils.nullSafeEquals(currLevelGradeId, joblevelgradeid)) {
                currentRowIndex = i;
                break;
            }
        }
        DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
        DynamicObject jobLevelGrade;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            jobLevelGrade = rowData.getDynamicObject("joblevelv");
        } else {
            jobLevelGrade = rowData.getDynamicObject("jobgradev");
        }

        // When the chosen row's level/grade is gone, the user sees a tip, the row is deleted from
        // rankstdrentry, and no preview opens.
        if (jobLevelGrade == null) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                this.getView().showTipNotification(ResManager.loadKDString("职级数据已被删除。", "RankStandardInfoEdit_44", "tdc-tjga-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("职等数据已被删除。", "RankStandardInfoEdit_24", "tdc-tjga-formplugin", new Object[0]));
            }
            this.getModel().deleteEntryRow("rankstdrentry", currentRowIndex);
            return;
        }
        DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
        // Requires a review form on the row; without one the preview stops after a tip.
        if (reviewformv == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“评议形式”。", "RankStandardInfoEdit_15", "tdc-tjga-formplugin", new Object[0]));
            return;
        }
        String issumscore = rowData.getString("issumscore");
        // A sum-score answer is required only when the review form scores, that is, when isscore
        // equals ReviewFormIsScoreEnum.SCORE's value.
        if (HRStringUtils.equals(reviewformv.getString("isscore"), ReviewFormIsScoreEnum.SCORE.getValue()) && HRStringUtils.isEmpty(issumscore)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“是否计算总分”。", "RankStandardInfoEdit_16", "tdc-tjga-formplugin", new Object[0]));
            return;
        }

        boolean isweighton = this.getModel().getDataEntity(true).getBoolean("isweighton");
        Long currJobLevelGradeId = jobLevelGrade.getLong("id");
        List<CapItemEvalParamInfo> capItemEvalParamInfos = new ArrayList<>();
        DynamicObjectCollection rankstdablentry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        // Collects every rankstdablentry row with the same level/grade id as the previewed row.
        // With the weight switch off, each item carries -1 as its weight. A missing capacity rank
        // is sent as id 0 with an empty name and an empty definition.
        for (DynamicObject rankstdabl : rankstdablentry) {
            DynamicObject joblevelgrade;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = rankstdabl.getDynamicObject("joblevel");
            } else {
                joblevelgrade = rankstdabl.getDynamicObject("jobgrade");
            }
            Long jobLevelGradeId = joblevelgrade.getLong("id");
            if (ObjectUtils.nullSafeEquals(currJobLevelGradeId, jobLevelGradeId)) {
                DynamicObject capacityItem = rankstdabl.getDynamicObject("capitemv");
                Integer weight = isweighton ? rankstdabl.getInt("weight") : -1;
                DynamicObject caprankv = rankstdabl.getDynamicObject("caprankv");
                capItemEvalParamInfos.add(new CapItemEvalParamInfo(capacityItem.getLong("id"),
                        capacityItem.getString("name"),
                        rankstdabl.getLong("rootgroup.id"),
                        rankstdabl.getString("rootgroup.name"),
                        caprankv == null ? 0L : caprankv.getLong("id"),
                        caprankv == null ? "" : caprankv.getString("rankname"),
                        caprankv == null ? "" : caprankv.getString("groupsubdefinition"),
                        weight));
            }
        }
        Map<String, Object> customParams = new HashMap<>(16);
        // The caption joins the level/grade name and the review form name with a hyphen; for
        // example, "P5" and "Panel" give "P5-Panel".
        customParams.put("caption", jobLevelGrade.getString("name") + "-" + reviewformv.getString("name"));
        customParams.put("capItemEvalParamInfos", TjgaObjectUtils.toJSONString(capItemEvalParamInfos));
        customParams.put("isweighton", isweighton);
        customParams.put("issumscore", issumscore);
        customParams.put("reviewformv", reviewformv.getString("id"));
        customParams.put("judgeevalway", rowData.getString("judgeevalway"));
        customParams.put("fromPage", this.getView().getEntityId());
        // Serializes the same parameters to JSON and passes them to putCacheForPreviewEvalScm
        // before the tjga_evaluation slide form opens with them.
        IRankStandardApplicationService.getInstance().putCacheForPreviewEvalScm(TjgaObjectUtils.toJSONString(customParams));
        ControlUtil.slidePreviewForm(this.getView(), "tjga_evaluation", customParams, true);
    }

/*
 * Drives the rank-standard edit form's tab area from the selected job and its chosen evaluation
 * dimensions ("realevaldim"). The currBaseOn code switches every read and write between level mode
 * (BasedOnEnum.LEVEL) and grade mode. When the job, its range list or the dimension set is empty,
 * "ranktab" is reset to a freshly built empty tab and "emptytipsflex" shows a matching message.
 * reloadJobLevelGradeTabData snapshots values from child views whose page ids sit in the page
 * cache, rebuilds the tab, then writes the snapshot back into the child views found under the same
 * cache keys. The two build methods apply the same guards before rebuilding the dynamic tab, and
 * showAndHiddenByJob only switches panel visibility and tip text.
 */
/**
 * 职级标准信息编辑态
 */
    /**
     * Only delegates to the parent, so the data-permission check is the inherited one.
     */
    @Override
    public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
        super.beforeCheckDataPermission(args);
    }

    /**
     * 根据职位重载职级标准Tab数据
     * @param currBaseOn 基于
     */
    private void reloadJobLevelGradeTabData(String currBaseOn) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        // Without a job the method returns before touching the tab or the tips, so the previous
        // display stays as it was.
        if (null == job) {
            return;
        }
        // This list decides the whole outcome: when it is null or empty, the tab is reset to an
        // empty state with a tip instead of being rebuilt.
        List<Map<String, Object>> jobLevelGradeRanges = buildLatestJobLevelGradeRangeMaps(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            // A blank TabAp with the same id and key as "ranktab" is built, its runtime items are
            // added to the live tab, and its control metadata replaces the tab's metadata on the
            // view, so the client shows one empty tab in place of the per-range tabs.
            Tab rankTab = getView().getControl("ranktab");
            TabAp rankTabAp = new TabAp();
            rankTabAp.setId("ranktab");
            rankTabAp.setKey("ranktab");
            rankTabAp.setName(new LocaleString("ranktab"));
            rankTabAp.setTabStyle(4);
            rankTab.getItems().addAll(((Container)rankTabAp.buildRuntimeControl()).getItems());
            getView().updateControlMetadata("ranktab",rankTabAp.createControl());
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            Label emptytipslabel = getControl("emptytipslabel");
            // Level mode gets the level-range message; any other code, meaning grade mode, gets
            // the grade-range message.
            if(BasedOnEnum.LEVEL.getCode().equals(currBaseOn)){
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
            }else{
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
            }
            return;
        }
        // Second guard: ranges exist but no evaluation dimension is chosen, so the same reset is
        // done with a "select a dimension" tip.
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            Tab rankTab = getView().getControl("ranktab");
            TabAp rankTabAp = new TabAp();
            rankTabAp.setId("ranktab");
            rankTabAp.setKey("ranktab");
            rankTabAp.setName(new LocaleString("ranktab"));
            rankTabAp.setTabStyle(4);
            rankTab.getItems().addAll(((Container)rankTabAp.buildRuntimeControl()).getItems());
            getView().updateControlMetadata("ranktab",rankTabAp.createControl());
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            Label emptytipslabel = getControl("emptytipslabel");
            emptytipslabel.setText(ResManager.loadKDString("请选择评估维度。", "RankStandardInfoEdit_47", "tdc-tjga-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = getPageCache();
        // Snapshot keyed by range-value id. Each value is a map holding "dimrefitemmap" (dimension
        // id to the child-form values) and "rankstdevalschmap" (the evaluation-scheme values).
        Map<Long,Map<String,Object>> beforerecoveryrankstdablentrymap = new HashMap<>(8);
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        for(int i =0;i<rankstdrentry.size();i++){
            Map<String,Object> joblevelgradetabinfo = new HashMap<>(rankstdrentry.size());
            DynamicObject row =  rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            // Each row must hold a value for the current mode ("joblevelv" or "jobgradev"),
            // because the id is read with no null check.
            Long joblevelgradevid = joblevelgradev.getLong("id");
            Map<Long,Map<String,Object>> dimrefitemmap = new HashMap<>(8);
            DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
            for(int j =0;j<realevaldim.size();j++){
                DynamicObject dynamicObject =  realevaldim.get(j);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                // The key joins the range-value id and the dimension id as text with no separator;
                // range id 12 and dimension id 345 give "rankstdbehandlevelentry_12345".
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_"+joblevelgradevid+rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = getView().getView(currbehandlevelentrypageId);
                // A dimension whose child view can't be found through the cache is skipped and is
                // not restored later.
                if(null!=currbehandlevelentryview) {
                    IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                    Map<String, Object> itemmap = new HashMap<>(8);
                    itemmap.put("mulcapacityitem", currbehandlevelentrymodel.getValue("mulcapacityitem"));
                    itemmap.put("rootgroup", currbehandlevelentrymodel.getValue("rootgroup"));
                    itemmap.put("weightpercent", currbehandlevelentrymodel.getValue("weightpercent"));
                    DynamicObjectCollection entryentity = currbehandlevelentrymodel.getDataEntity(true).
                        getDynamicObjectCollection("entryentity");
                    // A dimension is recorded only when its child entry has rows, so a child with
                    // an empty grid keeps whatever the rebuild gives it.
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        itemmap.put("entryentity",entryentity);
                        dimrefitemmap.put(rootgroupid,itemmap);
                    }
                }
            }
            joblevelgradetabinfo.put("dimrefitemmap",dimrefitemmap);
            String currevalschCacheKey = "rankstdevalsch_"+joblevelgradevid;
            String currevalschpageId = pageCache.get(currevalschCacheKey);
            IFormView currevalschview = getView().getView(currevalschpageId);
            // The row's snapshot is stored only when its evaluation-scheme view exists. Without
            // that view the dimension data gathered above for this range is dropped too.
            if(null!=currevalschview) {
                IDataModel currevalschmodel = currevalschview.getModel();
                Map<String, Object> rankstdevalschmap = new HashMap<>(8);
                rankstdevalschmap.put("reviewformv", currevalschmodel.getValue("reviewformv"));
                rankstdevalschmap.put("issumscore", currevalschmodel.getValue("issumscore"));
                rankstdevalschmap.put("judgeevalway", currevalschmodel.getValue("judgeevalway"));
                rankstdevalschmap.put("isweighton", currevalschmodel.getValue("isweighton"));
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    rankstdevalschmap.put("currlevel", currevalschmodel.getValue("currlevel"));
                } else {
                    rankstdevalschmap.put("currgrade", currevalschmodel.getValue("currgrade"));
                }
                joblevelgradetabinfo.put("rankstdevalschmap",rankstdevalschmap);
                beforerecoveryrankstdablentrymap.put(joblevelgradevid,joblevelgradetabinfo);
            }
        }
        // The snapshot is cached as Base64 before the rebuild, so every value placed in it must be
        // serializable by SerializationUtils.
        pageCache.put("recoveryrankstdablentrymap", SerializationUtils.serializeToBase64(beforerecoveryrankstdablentrymap));
        // A loading mask with empty text covers the rebuild and is removed right after it.
        getView().showLoading(new LocaleString());
        rebuildJobLevelGradeTab(jobLevelGradeRanges, currBaseOn);
        getView().hideLoading();
        String recoveryrankstdablentrymapobj = pageCache.get("recoveryrankstdablentrymap");
        if(null==recoveryrankstdablentrymapobj){
            return;
        }
        // The restore works from this deserialized copy, not from the map filled above.
        Map<Long,Map<String,Object>> recoveryrankstdablentrymap = (Map<Long,Map<String,Object>>)SerializationUtils.deSerializeFromBase64(recoveryrankstdablentrymapobj);
        // The same rows are walked, and ids are derived the same way as in the snapshot loop, so
        // only ranges whose id is in the snapshot are restored.
        for(int i =0;i<rankstdrentry.size();i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            Long joblevelgradevid = joblevelgradev.getLong("id");
            if(recoveryrankstdablentrymap.containsKey(joblevelgradevid)){
                Map<String, Object> joblevelgradetabinfo = recoveryrankstdablentrymap.get(joblevelgradevid);
                Map<Long, Map<String, Object>> dimrefitemmap = (Map<Long, Map<String, Object>>) joblevelgradetabinfo.get("dimrefitemmap");
                DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
                for (int k = 0; k < realevaldim.size(); k++) {
                    DynamicObject dynamicObject = realevaldim.get(k);
                    DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                    Long rootgroupid = rootgroup.getLong("id");
                    // Dimensions chosen after the snapshot, or skipped when it was taken, have no
                    // entry here and are left as the rebuild made them.
                    Map<String, Object> curriteminfomap = dimrefitemmap.get(rootgroupid);
                    if(null!=curriteminfomap) {
                        // The same key must now resolve to a view built by the rebuild; the view
                        // is used without a null check.
                        String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + joblevelgradevid + rootgroupid;
                        String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                        IFormView currbehandlevelentryview = getView().getView(currbehandlevelentrypageId);
                        IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                        currbehandlevelentrymodel.setValue("mulcapacityitem", curriteminfomap.get("mulcapacityitem"));
                        currbehandlevelentrymodel.setValue("rootgroup", curriteminfomap.get("rootgroup"));
                        currbehandlevelentrymodel.setValue("weightpercent", curriteminfomap.get("weightpercent"));
                        DynamicObjectCollection entryentity = (DynamicObjectCollection)curriteminfomap.get("entryentity");
                        if (!CollectionUtils.isEmpty(entryentity)) {

                            // The grid is replaced as a whole: existing rows are deleted, as many
                            // rows as the snapshot holds are created, and each is filled by
                            // position j.
                            currbehandlevelentrymodel.deleteEntryData("entryentity");
                            int newEntryRowCount = entryentity.size();
                            if (newEntryRowCount > 0) {
                                currbehandlevelentrymodel.batchCreateNewEntryRow("entryentity", newEntryRowCount);
                                // Rows are filled between beginInit and endInit, and the grid is
                                // refreshed once afterwards through updateView("entryentity").
                                currbehandlevelentrymodel.beginInit();
                                for (int j = 0; j < entryentity.size(); j++) {
                                    DynamicObject entryrow = entryentity.get(j);
                                    if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                                        currbehandlevelentrymodel.setValue("joblevel", entryrow.get("joblevel"), j);
                                    } else {
                                        currbehandlevelentrymodel.setValue("jobgrade", entryrow.get("jobgrade"), j);
                                    }
                                    currbehandlevelentrymodel.setValue("showcapacitydimname", entryrow.get("showcapacitydimname"), j);
                                    currbehandlevelentrymodel.setValue("capacityitem", entryrow.get("capacityitem"), j);
                                    currbehandlevelentrymodel.setValue("weight", entryrow.get("weight"), j);
                                    // The snapshot's "currrootgroup" column goes back into the
                                    // child's "currrootgroup" column, which the rebuild of the
                                    // parent entries reads.
                                    currbehandlevelentrymodel.setValue("currrootgroup", entryrow.get("currrootgroup"), j);
                                    currbehandlevelentrymodel.setValue("groupinheritpath", entryrow.get("groupinheritpath"), j);
                                    DynamicObject capacityitem = entryrow.getDynamicObject("capacityitem");
                                    // A capacity item of type "1" copies caprankv, keyword and
                                    // groupsubdefinition; every other type copies keyword,
                                    // definition and nagbehavior.
                                    String type = capacityitem.getString("type");
                                    if ("1".equals(type)) {
                                        currbehandlevelentrymodel.setValue("caprankv", entryrow.get("caprankv"), j);
                                        currbehandlevelentrymodel.setValue("keyword", entryrow.get("keyword"), j);
                                        currbehandlevelentrymodel.setValue("groupsubdefinition", entryrow.get("groupsubdefinition"), j);
                                    } else {
                                        currbehandlevelentrymodel.setValue("keyword", entryrow.get("keyword"), j);
                                        currbehandlevelentrymodel.setValue("definition", entryrow.get("definition"), j);
                                        currbehandlevelentrymodel.setValue("nagbehavior", entryrow.get("nagbehavior"), j);
                                    }
                                }
                                currbehandlevelentrymodel.endInit();
                                currbehandlevelentryview.updateView("entryentity");
                                // After each restored grid the main model is marked unchanged, so
                                // the restored values are not reported as unsaved edits of the
                                // main form.
                                getModel().setDataChanged(Boolean.FALSE);
                            }
                        }
                        // The child view's pending updates are pushed to the client for every
                        // restored dimension, even when its grid was not replaced.
                        getView().sendFormAction(currbehandlevelentryview);
                    }
                }
                String currevalschCacheKey = "rankstdevalsch_"+joblevelgradevid;
                String currevalschpageId = pageCache.get(currevalschCacheKey);
                IFormView currevalschview = getView().getView(currevalschpageId);
                // Every range in the snapshot had a scheme view before the rebuild, and one is
                // expected again here; no null check is made.
                IDataModel currevalschmodel = currevalschview.getModel();
                Map<String, Object> rankstdevalschmap = (Map<String, Object>)joblevelgradetabinfo.get("rankstdevalschmap");
                currevalschmodel.setValue("reviewformv",rankstdevalschmap.get("reviewformv"));
                currevalschmodel.setValue("issumscore",rankstdevalschmap.get("issumscore"));
                // judgeevalway is written only when the snapshot holds a value, while the other
                // scheme fields are overwritten even with null.
                if(null!=rankstdevalschmap.get("judgeevalway")) {
                    currevalschmodel.setValue("judgeevalway", rankstdevalschmap.get("judgeevalway"));
                }
                currevalschmodel.setValue("isweighton",rankstdevalschmap.get("isweighton"));

                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    currevalschmodel.setValue("currlevel", rankstdevalschmap.get("currlevel"));
                } else {
                    currevalschmodel.setValue("currgrade", rankstdevalschmap.get("currgrade"));
                }
                getView().sendFormAction(currevalschview);
            }
        }
    }

    /**
     * 根据职位构建职级标准Tab
     * @param args 变更属性参数
     * @param currBaseOn 基于
     */
    private void buildJobLevelGradeTab(PropertyChangedArgs args, String currBaseOn) {
        // Same three guards as the reload (job, ranges, dimensions), but failures return silently
        // without showing any tip.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        // A change to any property other than "job" is applied in place using the job id as a
        // string. A job change, or a call with null args, falls through to a full rebuild with the
        // flag FALSE.
        if (null != args) {
            String proName = args.getProperty().getName();
            if (null != args && !"job".equals(proName)) {
                updateJobLevelGradeInfoByChangeProp(args, jobLevelGradeRanges, realEvalDimS, job.getString("id"));
                return;
            }
        }
        getView().showLoading(new LocaleString());
        rebuildJobLevelGradeDyTab(jobLevelGradeRanges, currBaseOn, Boolean.FALSE);
        getView().hideLoading();
    }

    /**
     * 变更时构建职级标准Tab
     * @param currBaseOn 基于
     */
    private void buildJobLevelGradeTabByChange(String currBaseOn) {
        // The guards match buildJobLevelGradeTab, but there is no in-place path: this always
        // rebuilds, passing TRUE.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        getView().showLoading(new LocaleString());
        // The page cache value "eligilibityChangeType" selects the case; only "delete" clears
        // "eligilibityv" before the rebuild.
        String changeType = getPageCache().get(CACHE_KEY_ELIGILIBITYCHANGETYPE);
        if(HRStringUtils.equals(changeType, "delete")){
            //删除时清空资格体系
            ControlUtil.setValueNoChangedEvent(getView(),"eligilibityv",null);
        }
        rebuildJobLevelGradeDyTab(jobLevelGradeRanges, currBaseOn, Boolean.TRUE);
        getView().hideLoading();
    }

    /**
     * 根据职位显示隐藏职等/职级信息
     */
    private void showAndHiddenByJob() {
        // The default "select a job" tip is set first. The range and dimension branches below
        // overwrite it, and it stays when there is no job.
        Label emptytipslabel = getControl("emptytipslabel");
        emptytipslabel.setText(ResManager.loadKDString("暂无数据，请选择适用职位。", "RankStandardInfoEdit_48", "tdc-tjga-formplugin", new Object[0]));
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            getView().setVisible(false,"viewjobinfo");
            return;
        }
        // Both the latest and the current range lists are fetched, and the empty state is used
        // only when both are empty, so either one being non-empty shows the tab.
        String currBaseOn = buildCurrBaseOn();
        List<DynamicObject> latestJobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
        List<DynamicObject> currJobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (CollectionUtils.isEmpty(latestJobLevelGradeRanges) && CollectionUtils.isEmpty(currJobLevelGradeRanges)) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
            } else {
                emptytipslabel.setText(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
            }
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            getView().setVisible(false,"viewjobinfo");
            return;
        }
        getView().setVisible(false,"emptytipsflex");
        getView().setVisible(true,"leveldimtab");
        getView().setVisible(true,"viewjobinfo");
        // With ranges but no dimensions, the tab is reset and the tips are shown again, yet
        // "viewjobinfo" stays visible from the step above.
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            Tab rankTab = getView().getControl("ranktab");
            TabAp rankTabAp = new TabAp();
            rankTabAp.setId("ranktab");
            rankTabAp.setKey("ranktab");
            rankTabAp.setName(new LocaleString("ranktab"));
            rankTabAp.setTabStyle(4);
            rankTab.getItems().addAll(((Container)rankTabAp.buildRuntimeControl()).getItems());
            getView().updateControlMetadata("ranktab",rankTabAp.createControl());
            getView().setVisible(true,"emptytipsflex");
            getView().setVisible(false,"leveldimtab");
            emptytipslabel.setText(ResManager.loadKDString("请选择评估维度。", "RankStandardInfoEdit_47", "tdc-tjga-formplugin", new Object[0]));
        }
    }

/*
 * Form plugin for the rank standard master record that opens related dialogs and keeps the
 * per-level child pages inside the "ranktab" tabs in step with the master data. Each tab's key is
 * the numeric id of a job level or job grade, and the id of each embedded child page is kept in
 * the page cache under keys built from that id, such as "rankstdcapentry_" + id, "rankstdevalsch_"
 * + id and "rankstdbehandlevelentry_" + id + root group id. Methods look those ids up to reach the
 * child views, change their models, visibility or metadata, and then push the result with
 * sendFormAction. The "basedon" value, compared with BasedOnEnum.LEVEL's code, decides throughout
 * whether level fields or grade fields are used.
 */
/**
 * @description: 职级标准主档表单插件
 */
    /**
     * Opens "tjga_rankstdjobinfo" as a read-only modal and passes ids and display text as custom
     * params; returns without opening anything when no job is set.
     */
    private void showRankStdJobInfo() {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (null == job) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_rankstdjobinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("jobid", job.getString("id"));
        // Read from getDataEntity() without the flag used elsewhere, and passed only when present,
        // so the dialog can get no "jobscmid" at all.
        DynamicObject jobscm = this.getModel().getDataEntity().getDynamicObject("jobscm");
        if (null != jobscm) {
            formShowParameter.setCustomParam("jobscmid", jobscm.getString("id"));
        }
        DynamicObject jobseq = rankStandardInfo.getDynamicObject("jobseq");
        DynamicObject jobfamily = rankStandardInfo.getDynamicObject("jobfamily");
        DynamicObject jobclass = rankStandardInfo.getDynamicObject("jobclass");
        // Missing parts become "-", e.g. sequence "Sales", no family, class "Senior" gives
        // "Sales/-/Senior".
        String jobseqfclasstxt =
            (jobseq == null ? "-" : jobseq.getString("name")) + "/" + (jobfamily == null ? "-"
                : jobfamily.getString("name")) + "/" + (jobclass == null ? "-" : jobclass.getString("name"));
        // The same text is shown in this form's own field without firing change events, and is
        // also handed to the dialog below.
        ControlUtil.setValueNoChangedEvent(this.getView(), JOBSEQFCLASSTXT, jobseqfclasstxt);

        formShowParameter.setCustomParam("jobseqfclasstxt", jobseqfclasstxt);
        String currBaseOn = this.buildCurrBaseOn();
        // Only one scheme version id is sent: "joblevelscmvid" for the level basis and
        // "jobgradescmvid" for any other basis, and each is skipped when its field is empty.
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            DynamicObject joblevelscmv = rankStandardInfo.getDynamicObject("joblevelscmv");
            if (null != joblevelscmv) {
                Long joblevelScmid = joblevelscmv.getLong("id");
                formShowParameter.setCustomParam("joblevelscmvid", String.valueOf(joblevelScmid));
            }
        } else {
            DynamicObject jobgradescmv = rankStandardInfo.getDynamicObject("jobgradescmv");
            if (null != jobgradescmv) {
                Long jobgradeScmid = jobgradescmv.getLong("id");
                formShowParameter.setCustomParam("jobgradescmvid", String.valueOf(jobgradeScmid));
            }
        }
        List<DynamicObject> jobLevelGradeRanges = this.buildCurrJobLevelGradeRanges(currBaseOn);
        formShowParameter.setCustomParam("currbasedon", currBaseOn);
        // The range text joins the first and last names in list order, e.g. "P1", "P2", "P3" gives
        // "P1-P3"; a single entry gives "P3-P3", and an empty list sends no range param.
        if (!CollectionUtils.isEmpty(jobLevelGradeRanges)) {
            String levelgraderangetxt =
                jobLevelGradeRanges.get(0).getString("name") + "-" + jobLevelGradeRanges.get(jobLevelGradeRanges.size()
                    - 1).getString("name");
            formShowParameter.setCustomParam("levelgraderangetxt", levelgraderangetxt);
        }

        // The "viewjobinfo" key lets the close callback tell this dialog apart from the
        // reference-config dialog.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewjobinfo"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens "tjga_rankstdrefconfig" so the user can pick another level or grade whose
     * configuration the current tab should reuse.
     */
    private void useotherconfig() {

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        //判断是否有可配置的职级（大于1）
        if (1 >= rankstdrentry.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有其他可引用的等级。",
                "RankStandardInfoEdit_34", "tdc-tjga-formplugin"));
            return;
        }

        String currBaseOn = dataEntity.getString("basedon");
        // Rows are collected in entry order, taking "joblevelv" on the level basis and "jobgradev"
        // otherwise.
        List<DynamicObject> jobLevelGradeRanges = new ArrayList(rankstdrentry.size());

        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            jobLevelGradeRanges.add(joblevelgradev);
        }
        //获取当前页签的职级
        Tab ranktab = (Tab) this.getView().getControl("ranktab");
        String currentTabId = ranktab.getCurrentTab();
        // The current tab key must be a numeric id string; Long.parseLong throws
        // NumberFormatException for anything else.
        Long currJobLevelGradeId = Long.parseLong(currentTabId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tjga_rankstdrefconfig");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, String>> levelMap = new ArrayList(jobLevelGradeRanges.size());
        //将层级列表放入到弹窗表单中，供选择
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject jobGrade = jobLevelGradeRanges.get(i);
            long jobGradeId = jobGrade.getLong("id");
            // The primitive id is boxed and compared with the tab id, so only the current tab's
            // entry is dropped, e.g. rows 101, 102, 103 with tab "102" offer 101 and 103.
            if (!ObjectUtils.nullSafeEquals(jobGradeId, currJobLevelGradeId)) {
                //只有不是当前职级才可以被选择
                Map<String, String> map = new HashMap(2);
                map.put("id", jobGrade.getString("id"));
                map.put("name", jobGrade.getString("name"));
                levelMap.add(map);
            }
        }
        // The choices travel as one JSON string of {"id", "name"} maps, which the dialog must
        // parse back.
        formShowParameter.setCustomParam("rankstdrefconfig", SerializationUtils.toJsonString(levelMap));
        // The "useotherconfig" key routes the dialog's result back to this plugin's close
        // callback.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "useotherconfig"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * For each level or grade, rebuilds or hides the eligibility area on that level's capability
     * entry child page, depending on whether the master has an eligibility version.
     */
    private void changeEligilibityvInfo(List<DynamicObject> jobLevelGradeRanges) {
        //改变资格的页面也跟着变化呀
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String currbasedon = dataEntity.getString("basedon");
        DynamicObject eligilibityv = dataEntity.getDynamicObject("eligilibityv");
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String jobLevelGradeId = joblevelgrade.getString("id");
            IPageCache pageCache = this.getView().getPageCache();
            // The child page id comes from the cache; levels whose page cannot be resolved to a
            // view are skipped without error.
            String rankstdcapentrypageid = pageCache.get("rankstdcapentry_" + jobLevelGradeId);
            IFormView rankstdcapentrypageview = this.getView().getView(rankstdcapentrypageid);
            if (null != rankstdcapentrypageview) {
                // With no eligibility version the whole "eligibilityflex" panel is hidden and no
                // child form is embedded.
                if (null == eligilibityv) {
                    rankstdcapentrypageview.setVisible(Boolean.FALSE, new String[]{"eligibilityflex"});
                } else {
                    Container eligibilityContainer =
                        (Container) rankstdcapentrypageview.getControl("eligibilityflex");
                    FlexPanelAp eligibilityPanelAp = new FlexPanelAp();
                    // The outer panel reuses the existing key "eligibilityflex" so that its
                    // generated metadata replaces the existing container's on the client.
                    eligibilityPanelAp.setKey("eligibilityflex");
                    eligibilityPanelAp.setDirection("column");
                    eligibilityPanelAp.setJustifyContent("flex-start");
                    eligibilityPanelAp.setAlignItems("stretch");
                    eligibilityPanelAp.setWrap(false);

                    //要显示子分录的列信息
                    FlexPanelAp eligibilityflexshow = new FlexPanelAp();
                    // The inner panel key ends with the level id, so each level's embedded page
                    // gets its own distinct target container, e.g. "eligibilityflexshow101".
                    eligibilityflexshow.setKey("eligibilityflexshow" + jobLevelGradeId);
                    eligibilityflexshow.setDirection("column");
                    eligibilityflexshow.setJustifyContent("flex-start");
                    eligibilityflexshow.setAlignItems("stretch");
                    eligibilityflexshow.setWrap(false);
                    eligibilityPanelAp.getItems().add(eligibilityflexshow);

                    BaseShowParameter eligibilityShowParameter = new BaseShowParameter();
                    eligibilityShowParameter.setFormId("tjga_eligibilityflexshow");
                    // The new page id is cached under "eligibilityflexshow_" + id before the form
                    // is shown, so later code can find the embedded page by level.
                    this.getView().getPageCache().put("eligibilityflexshow_" + jobLevelGradeId,
                        eligibilityShowParameter.getPageId());
                    eligibilityShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    eligibilityShowParameter.setStatus(OperationStatus.VIEW);
                    eligibilityShowParameter.getOpenStyle().setTargetKey("eligibilityflexshow" + jobLevelGradeId);
                    // The basis and the level or grade id are passed so the embedded read-only
                    // form can show the data for this level.
                    eligibilityShowParameter.setCustomParam("currbasedon", currbasedon);
                    eligibilityShowParameter.setCustomParam("currjoblevelgradeid", jobLevelGradeId);
                    if (null != eligilibityv) {
                        eligibilityShowParameter.setPkId(eligilibityv.getPkValue());
                    }
                    rankstdcapentrypageview.showForm(eligibilityShowParameter);
                    // The built panel's runtime items are added to the live container and its
                    // metadata is sent to the client before the panel is made visible; the child
                    // form is shown into the inner target key.
                    eligibilityContainer.getItems().addAll(
                        ((Container) eligibilityPanelAp.buildRuntimeControl()).getItems());
                    rankstdcapentrypageview.updateControlMetadata("eligibilityflex",
                        eligibilityPanelAp.createControl());
                    rankstdcapentrypageview.setVisible(Boolean.TRUE,
                        new String[]{"eligibilityflex"});
                }
                //刷新资格分页面,pageview
                this.getView().sendFormAction(rankstdcapentrypageview);
            }
        }
    }

    /**
     * Shows or hides the "weight" column on every behavior or level entry child page, one page per
     * level or grade and evaluation dimension pair, following the master's "isweighton".
     */
    private void showAndHiddenWeightCol(List<DynamicObject> jobLevelGradeRanges,
        DynamicObjectCollection realEvalDimS) {
        //主档表
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isweighton = dataEntity.getBoolean("isweighton");
        //1.控制维度行分录
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            //这个维度是在职级标准主档上。
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgrouid = realEvalDim.getLong("id");
                // The key joins the level id and root group id with no separator, e.g.
                // "rankstdbehandlevelentry_" + "101" + 7 gives "rankstdbehandlevelentry_1017".
                String pageid = getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
                //该职级层次上能力维度root的分页面
                IFormView capacityEntryView = getView().getView(pageid);

                capacityEntryView.setVisible(isweighton, new String[]{"weight"});
                Map<String, Object> behCustomParams = capacityEntryView.getFormShowParameter().getCustomParams();
                // The flag is also written into the child's custom params so the child form can
                // read the current weight setting later, not only the column state.
                behCustomParams.put("isweighton", isweighton);
                getView().sendFormAction(capacityEntryView);
            }
        }
    }

    /**
     * Updates the dimension caption on every behavior or level entry child page, adding the
     * dimension's weight percent when weighting is on and resetting it otherwise.
     */
    private void showAndHiddenWeightPercent(List<DynamicObject> jobLevelGradeRanges,
        DynamicObjectCollection realEvalDimS) {
        //主档表
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isweighton = dataEntity.getBoolean("isweighton");
        //1.控制维度行分录
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            //这个维度是在职级标准主档上。
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgrouid = realEvalDim.getLong("id");
                String pageid = getPageCache().get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
                //该职级层次上能力维度root的分页面
                IFormView capacityEntryView = getView().getView(pageid);
                // Unlike the column toggle above, pairs without a live child view are skipped
                // here.
                if (null != capacityEntryView) {
                    IDataModel capacityEntryModel = capacityEntryView.getModel();
                    String firstdimname = realEvalDim.getString("name");
                    Map<String, Object> props = new HashMap(2);
                    // With weighting on, the caption is the dimension name followed by the child's
                    // stored "weightpercent" text, e.g. "Leadership" and "（30%）" give
                    // "Leadership（30%）"; with weighting off the caption is just the name.
                    if (isweighton) {
                        //维度权重需要显示，获取维度主根权重
                        String weightpercent = capacityEntryModel.getDataEntity().getString("weightpercent");
                        firstdimname = firstdimname + weightpercent;
                    } else {
                        //界面显示，先不更新到数据库
                        capacityEntryModel.setValue("weightpercent", "（0%）");
                    }
                    // The caption goes into the "text" metadata of "firstdimnamecontainer" as a
                    // LocaleString, and updateView redraws that control.
                    props.put("text", new LocaleString(String.valueOf(firstdimname)));
                    capacityEntryView.updateControlMetadata("firstdimnamecontainer", props);
                    capacityEntryView.updateView("firstdimnamecontainer");
                    Map<String, Object> behCustomParams = capacityEntryView.getFormShowParameter().getCustomParams();
                    behCustomParams.put("isweighton", isweighton);
                    getView().sendFormAction(capacityEntryView);
                }
            }
        }
    }

    /**
     * Groups the "rankstdablentry" rows by the id of their job level ("joblevel" field) or job
     * grade ("jobgrade" field), chosen by the given basis, keeping entry order within each group.
     */
    private Map<Long, List<DynamicObject>> buildLevelGradeRefItemMap(String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rankStdAblEntry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        Map<Long, List<DynamicObject>> rankStdAblMap = new HashMap(rankStdAblEntry.size());
        String joblevelgradeflag;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            joblevelgradeflag = "joblevel";
        } else {
            joblevelgradeflag = "jobgrade";
        }
        for (int i = 0; i < rankStdAblEntry.size(); i++) {
            DynamicObject rankStdAbl = rankStdAblEntry.get(i);
            DynamicObject joblevelgrade = rankStdAbl.getDynamicObject(joblevelgradeflag);
            // Each row is expected to carry the reference; e.g. rows pointing to 101, 101, 102
            // give {101: [r1, r2], 102: [r3]}.
            Long joblevelgradeid = joblevelgrade.getLong("id");
            if (rankStdAblMap.containsKey(joblevelgradeid)) {
                List<DynamicObject> currRankStdAblList = rankStdAblMap.get(joblevelgradeid);
                currRankStdAblList.add(rankStdAbl);
                rankStdAblMap.put(joblevelgradeid, currRankStdAblList);
            } else {
                List<DynamicObject> currRankStdAblList = new ArrayList();
                currRankStdAblList.add(rankStdAbl);
                rankStdAblMap.put(joblevelgradeid, currRankStdAblList);
            }
        }
        return rankStdAblMap;
    }

    /**
     * Copies the selected level's configuration onto the current tab's child pages: the capability
     * items, each dimension's behavior or level rows, and the evaluation scheme settings.
     */
    private void buildCurrGradeInfoBySelectGrade(String selectJobLevelGradeId) {
        Tab ranktab = (Tab) this.getView().getControl("ranktab");
        String currentTabId = ranktab.getCurrentTab();
        Long currJobLevelGradeId = Long.parseLong(currentTabId);
        String currcapentrycacheKey = "rankstdcapentry_" + currJobLevelGradeId;
        IPageCache pageCache = this.getView().getPageCache();
        String currcapentrypageId = pageCache.get(currcapentrycacheKey);
        IFormView currcapentryView = this.getView().getView(currcapentrypageId);
        // The current tab's capability entry page is resolved before the null check, so it must
        // exist even when the selected id is null, in which case nothing is copied.
        IDataModel currcapentryModel = currcapentryView.getModel();
        //1.职级分录-能力维度（多选）
        if (null != selectJobLevelGradeId) {
            // 获取选择能力维度分录
            String selectcapentryCacheKey = "rankstdcapentry_" + selectJobLevelGradeId;
            String selectcapentrypageId = pageCache.get(selectcapentryCacheKey);
            IFormView selectcapEntryView = this.getView().getView(selectcapentrypageId);
            IDataModel selectcapEntrymodel = selectcapEntryView.getModel();
            // The multi-select capability items are copied as one value from the selected page to
            // the current one.
            currcapentryModel.setValue("mulcapacityitem", selectcapEntrymodel.getValue("mulcapacityitem"));
            //刷新页面
            getView().sendFormAction(currcapentryView);
            //2.能力维度分录
            DynamicObjectCollection realevaldim = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                "realevaldim");
            String currBaseOn = this.getModel().getDataEntity(true).getString("basedon");
            // One behavior or level entry page exists per root group of each level, so source and
            // target are both found by level id plus root group id.
            for (int i = 0; i < realevaldim.size(); i++) {
                DynamicObject dynamicObject = realevaldim.get(i);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                String selectbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + selectJobLevelGradeId + rootgroupid;
                String selectbehandlevelentrypageId = pageCache.get(selectbehandlevelentryCacheKey);
                IFormView selectbehandlevelentryview = this.getView().getView(selectbehandlevelentrypageId);
                IDataModel selectbehandlevelentrymodel = selectbehandlevelentryview.getModel();
                //当前的分录
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + currJobLevelGradeId + rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = this.getView().getView(currbehandlevelentrypageId);
                IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                currbehandlevelentrymodel.setValue("mulcapacityitem",
                    selectbehandlevelentrymodel.getValue("mulcapacityitem"));
                currbehandlevelentrymodel.setValue("rootgroup",
                    selectbehandlevelentrymodel.getValue("rootgroup"));
                currbehandlevelentrymodel.setValue("weightpercent",
                    selectbehandlevelentrymodel.getValue("weightpercent"));
                //把选择的数据吧当前标准新建，清空先
                DynamicObjectCollection selectbehandlevelentryentryentity =
                        selectbehandlevelentrymodel.getDataEntity(true)
                        .getDynamicObjectCollection("entryentity");
                int newEntryRowCount = selectbehandlevelentryentryentity.size();
                // Target rows are cleared and the same number of blank rows is created, so row j
                // of the target mirrors row j of the source.
                currbehandlevelentrymodel.deleteEntryData("entryentity");
                if (newEntryRowCount > 0) {
                    currbehandlevelentrymodel.batchCreateNewEntryRow("entryentity", newEntryRowCount);
                    // Values set between beginInit and endInit do not fire change events, so the
                    // copied values do not trigger the target form's field-change handling.
                    currbehandlevelentrymodel.beginInit();
                    for (int j = 0; j < selectbehandlevelentryentryentity.size(); j++) {
                        DynamicObject row = selectbehandlevelentryentryentity.get(j);
                        // The capability item is written by id instead of as an object.
                        long itemId = row.getLong("capacityitem.id");
                        String entityId = currbehandlevelentryview.getEntityId();
                        // The target's entity id decides which columns exist: the level entry form
                        // takes "caprankv" and "groupsubdefinition", and any other form takes
                        // "definition" and "nagbehavior".
                        if ("tjga_rankstdlevelentry".equals(entityId)) {
                            DynamicObject caprankv = row.getDynamicObject("caprankv");
                            currbehandlevelentrymodel.setValue("caprankv", caprankv, j);
                            currbehandlevelentrymodel.setValue("groupsubdefinition", row.get("groupsubdefinition"), j);

                        } else {
                            currbehandlevelentrymodel.setValue("definition", row.get("definition"), j);
                            currbehandlevelentrymodel.setValue("nagbehavior", row.get("nagbehavior"), j);
                        }
                        currbehandlevelentrymodel.setValue("keyword", row.get("keyword"), j);
                        currbehandlevelentrymodel.setValue("capacityitem", itemId, j);
                        currbehandlevelentrymodel.setValue("weight", row.get("weight"), j);
                        // The level or grade column is set to the current tab id, not copied, so
                        // the copied rows belong to the current level.
                        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                            currbehandlevelentrymodel.setValue("joblevel", currJobLevelGradeId, j);
                        } else {
                            currbehandlevelentrymodel.setValue("jobgrade", currJobLevelGradeId, j);
                        }
                        currbehandlevelentrymodel.setValue("currrootgroup", row.get("currrootgroup"), j);
                        currbehandlevelentrymodel.setValue("groupinheritpath", row.get("groupinheritpath"), j);
                        currbehandlevelentrymodel.setValue("showcapacitydimname", row.get("showcapacitydimname"), j);
                    }
                    currbehandlevelentrymodel.endInit();
                }
                // The rows were filled during init, so the model is marked changed here so that
                // the copied content counts as an edit.
                currbehandlevelentrymodel.setDataChanged(Boolean.TRUE);
                //还需要更新权重列明
                DynamicObject dataEntity = this.getModel().getDataEntity();
                boolean isweighton = dataEntity.getBoolean("isweighton");
                // Column visibility follows the master's "isweighton", not the source page's
                // setting.
                currbehandlevelentryview.setVisible(isweighton, new String[]{"weight"});
                //刷新分录,能力维度分录（显示）
                currbehandlevelentryview.updateView("entryentity");
                //刷新页面
                getView().sendFormAction(currbehandlevelentryview);
            }

            //3.评估方案
            String selectevalschCacheKey = "rankstdevalsch_" + selectJobLevelGradeId;
            String selectevalschpageId = pageCache.get(selectevalschCacheKey);
            IFormView selectevalschview = this.getView().getView(selectevalschpageId);
            IDataModel selectevalschmodel = selectevalschview.getModel();
            String currevalschCacheKey = "rankstdevalsch_" + currJobLevelGradeId;
            String currevalschpageId = pageCache.get(currevalschCacheKey);
            IFormView currevalschview = this.getView().getView(currevalschpageId);
            IDataModel currevalschmodel = currevalschview.getModel();
            currevalschmodel.setValue("reviewformv", selectevalschmodel.getValue("reviewformv"));
            currevalschmodel.setValue("issumscore", selectevalschmodel.getValue("issumscore"));
            // "judgeevalway" is copied only when the source has a value, so an empty source keeps
            // the current page's existing choice; the other three fields are always copied.
            if (null != selectevalschmodel.getValue("judgeevalway")) {
                currevalschmodel.setValue("judgeevalway", selectevalschmodel.getValue("judgeevalway"));
            }
            currevalschmodel.setValue("isweighton", selectevalschmodel.getValue("isweighton"));
            //刷新页面
            getView().sendFormAction(currevalschview);
            // A single success message is shown after all three parts have been copied.
            this.getView().showSuccessNotification(ResManager.loadKDString("引用成功。",
                "RankStandardInfoEdit_30", "tdc-tjga-formplugin"));
        }

    }

/*
 * Backs the rank standard edit form. It derives the evaluation dimensions from the job's capacity
 * items and keeps three things in step: the multi-select combo "evaldim", the entry "realevaldim"
 * of chosen dimensions, and the entry "allevaldim" of every offered dimension. When the chosen
 * dimensions change, it hides, clears or shows the per-grade, per-dimension child views and prunes
 * capacity items from each grade's capacity distribution view. Child views are found through page
 * cache keys made of a prefix plus a grade id, and for behaviour views a dimension id.
 * buildRankStdEntryByGradeTab later copies the child views' data back into the parent entries
 * "rankstdablentry" and "rankstdrentry".
 */
/**
 * Form plugin whose helpers below are private and are driven from property-change handling on
 * "job", "realevaldim" and "evaldim"; it also registers as an F7 selection listener.
 */
	/**
	 * 构建标签页信息
	 * @param currBaseOn
	 */
	private void buildRankStdEntryByGradeTab(String currBaseOn) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject job = dataEntity.getDynamicObject("job");
		// Without a job, chosen dimensions or grade ranges nothing is copied, and the parent
		// entries keep whatever rows they already had.
		if (null == job) {
			return;
		}

		DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
		if (CollectionUtils.isEmpty(realevaldim)) {
			return;
		}

		//判断是基于职务级别还是职务等级
		List<DynamicObject> jobLevelGradeRanges = this.buildCurrJobLevelGradeRanges(currBaseOn);
		if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
			return;
		}

		/*
		先缓冲保存，然后循环将数据加载到分录表单中
		1、将能力项评价标准构建为动态对象集合
		2、将等级评价方式构建为动态对象集合
		 */
		IPageCache pageCache = this.getView().getPageCache();
		// Receives one collection per grade and dimension pair, in grade-major order: with 2
		// grades and 3 dimensions it ends up holding 6 collections, the 3 of the first grade
		// first.
		List<DynamicObjectCollection> behandlevelentryentryentitys = new ArrayList<>(jobLevelGradeRanges.size() + realevaldim.size());
		List<EvalSchParamInfo> evalSchParamInfos = new ArrayList<>(jobLevelGradeRanges.size());
		boolean allJobLevelGradeTabDataLoaded = true;
		for (int i = 0; i < jobLevelGradeRanges.size() && allJobLevelGradeTabDataLoaded; i++) {
			DynamicObject jobLevelGradeDyn = jobLevelGradeRanges.get(i);
			Long currJobLevelGradeId = jobLevelGradeDyn.getLong("id");

			//将当前能力项评价标准页面上数据构建到能利集合内
			for (int j = 0; j < realevaldim.size(); j++) {
				DynamicObject dynamicObject = realevaldim.get(j);
				DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
				Long rootgroupid = rootgroup.getLong("id");

				//寻找该等级下该维度的页面分录构建数据
				String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + currJobLevelGradeId + rootgroupid;
				String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);

				// Every grade and dimension pair is expected to have a cached child view here; the
				// view's "entryentity" rows are what get copied into the parent.
				IFormView currbehandlevelentryview = this.getView().getView(currbehandlevelentrypageId);
				IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
				DynamicObjectCollection currbehandlevelentryentryentity = currbehandlevelentrymodel.getDataEntity(true)
						.getDynamicObjectCollection("entryentity");
				behandlevelentryentryentitys.add(currbehandlevelentryentryentity);
			}

			// Each grade has one evaluation scheme child view, keyed by grade id alone; its header
			// fields become one EvalSchParamInfo per grade.
			String currstdevalschkey = "rankstdevalsch_" + currJobLevelGradeId;
			String currstdevalschpageid = pageCache.get(currstdevalschkey);
			IFormView currstdevalschview = this.getView().getView(currstdevalschpageid);
			IDataModel currstdevalschviewmodel = currstdevalschview.getModel();
			EvalSchParamInfo evalSchParamInfo = new EvalSchParamInfo();
			DynamicObject currstdevalschdataEntity = currstdevalschviewmodel.getDataEntity();
			evalSchParamInfo.setReviewFormvId(currstdevalschdataEntity.getLong("reviewformv.id"));
			evalSchParamInfo.setIsSumScore(currstdevalschdataEntity.getString("issumscore"));
			evalSchParamInfo.setJudgeEvalWay(currstdevalschdataEntity.getString("judgeevalway"));
			evalSchParamInfo.setCurrGradeId(currJobLevelGradeId);
			evalSchParamInfo.setWeightOn(currstdevalschdataEntity.getBoolean("isweighton"));
			evalSchParamInfos.add(evalSchParamInfo);
		}

		IDataModel model = this.getModel();
		if (!CollectionUtils.isEmpty(behandlevelentryentryentitys)) {
			// The parent entry is cleared first, so the rebuilt rows replace earlier rows rather
			// than being merged with them.
			model.deleteEntryData("rankstdablentry");
			//计算目前明细表总共多少条数据
			int newEntryRowCount = 0;
			// Total rows equals the sum of all collection sizes, so every row can be created in
			// one batch before values are written.
			for (int i = 0; i < behandlevelentryentryentitys.size(); i++) {
				DynamicObjectCollection entry = behandlevelentryentryentitys.get(i);
				for (int j = 0; j < entry.size(); j++) {
					newEntryRowCount++;
				}
			}

			if (newEntryRowCount > 0) {
				model.batchCreateNewEntryRow("rankstdablentry", newEntryRowCount);
				model.beginInit();
				// Running row index across all collections: with collections of 2 and 3 rows, the
				// rows land at parent indexes 0-1 and then 2-4.
				int idx = 0;
				for (int i = 0; i < behandlevelentryentryentitys.size(); i++) {
					DynamicObjectCollection entry = behandlevelentryentryentitys.get(i);
					for (int j = 0; j < entry.size(); j++) {
						DynamicObject row = entry.get(j);
						// When the basis is the level code the row carries "joblevel"; for any
						// other basis it carries "jobgrade".
						if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
							model.setValue("joblevel", row.get("joblevel"), idx);
						} else {
							model.setValue("jobgrade", row.get("jobgrade"), idx);
						}
						DynamicObject capacityitem = row.getDynamicObject("capacityitem");
						// A capacity item flagged as current version contributes its "sourcevid";
						// otherwise its own id is stored.
						model.setValue("capitemv",
								capacityitem.getBoolean("iscurrentversion") ? capacityitem.getLong("sourcevid")
										: capacityitem.getLong("id"),
								idx);
						model.setValue("weight", row.get("weight"), idx);
						String type = capacityitem.getString("type");
						// The capacity rank is copied only for items of type "1"; rows for other
						// types leave "caprankv" unset.
						if ("1".equals(type)) {
							model.setValue("caprankv", row.get("caprankv"), idx);
						}
						model.setValue("rootgroup", row.get("currrootgroup"), idx);
						model.setValue("groupinheritpath", row.get("groupinheritpath"), idx);
						idx++;
					}
				}
				// Values are written inside beginInit/endInit, so the grid is refreshed explicitly
				// and the model is marked changed afterwards.
				model.endInit();
				this.getView().updateView("rankstdablentry");
				this.getModel().setDataChanged(Boolean.TRUE);
			}
		}

		// Scheme values are written by index into "rankstdrentry" rows that must already exist,
		// one per grade in range order. No rows are created here.
		if (!CollectionUtils.isEmpty(evalSchParamInfos)) {
			model.beginInit();
			for (int i = 0; i < evalSchParamInfos.size(); i++) {
				EvalSchParamInfo evalSchParamInfo = evalSchParamInfos.get(i);
				model.setValue(BasedOnEnum.LEVEL.getCode().equals(currBaseOn) ? "joblevelv" : "jobgradev", evalSchParamInfo.getCurrGradeId(), i);
				model.setValue("issumscore", evalSchParamInfo.getIsSumScore(), i);
				model.setValue("reviewformv", evalSchParamInfo.getReviewFormvId(), i);
				// A null evaluation way leaves that row's existing "judgeevalway" value unchanged.
				if (null != evalSchParamInfo.getJudgeEvalWay()) {
					model.setValue("judgeevalway", evalSchParamInfo.getJudgeEvalWay(), i);
				}
			}
			model.endInit();
			this.getView().updateView("rankstdrentry");
			this.getModel().setDataChanged(Boolean.TRUE);
		}
	}

	/**
	 * Reacts to a change of "realevaldim". It compares the old and new dimension ids to decide
	 * which child views per grade to clear and hide and which to show. It then removes capacity
	 * items whose first-level dimension is no longer chosen from each grade's capacity
	 * distribution view.
	 */
	private void changeRealEvalDim(PropertyChangedArgs args, List<DynamicObject> jobLevelGradeRanges) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		//维度修改时，暂存修改前的维度信息
		DynamicObjectCollection oldevaldims = (DynamicObjectCollection) args.getChangeSet()[0].getOldValue();
		// When there was no previous selection, nothing is hidden, shown or pruned.
		if (CollectionUtils.isEmpty(oldevaldims)) {
			return;
		}

		//维度修改后的维度
		DynamicObjectCollection currevaldims = dataEntity.getDynamicObjectCollection("realevaldim");

		List<Long> needhiddendims = new ArrayList<>(currevaldims.size());//需要隐藏的维度信息
		List<Long> needshowdims = new ArrayList<>(currevaldims.size());//需要显示的维度信息

		List<Long> currevaldimids = new ArrayList<>(currevaldims.size());//当前的维度信息
		for (int i = 0; i < currevaldims.size(); i++) {
			DynamicObject dyn = currevaldims.get(i);
			DynamicObject dim = dyn.getDynamicObject("fbasedataid");
			currevaldimids.add(dim.getLong("id"));
		}

		List<Long> oldevaldimids = new ArrayList<>(oldevaldims.size());//原先的维度信息
		for (int i = 0; i < oldevaldims.size(); i++) {
			DynamicObject dyn = oldevaldims.get(i);
			DynamicObject dim = dyn.getDynamicObject("fbasedataid");
			Long olddimid = dim.getLong("id");
			oldevaldimids.add(olddimid);
			// Example: old dimensions {1,2,3} and current {2,4} give hidden {1,3}, and the loop
			// below gives shown {4}.
			if (!currevaldimids.contains(olddimid)) {
				needhiddendims.add(olddimid);
			}
		}

		for (int i = 0; i < currevaldims.size(); i++) {
			DynamicObject dyn = currevaldims.get(i);
			DynamicObject dim = dyn.getDynamicObject("fbasedataid");
			Long dimid = dim.getLong("id");
			if (!oldevaldimids.contains(dimid)) {
				needshowdims.add(dimid);
			}
		}

		List<Long> allCapacityItemIds = this.getAllCapacityItemIds();

		this.buildCurrBaseOn();
		// Item ids are mapped to their "sourcevid" before lookup, so itemRefParamInfos is keyed by
		// those version ids.
		DynamicObject[] capacityItemsLast = HbssRepository.queryCapacityItems(allCapacityItemIds);
		List<Long> allVerItemIds = new ArrayList<>(allCapacityItemIds.size());
		for (int i = 0; i < capacityItemsLast.length; i++) {
			DynamicObject capacityItem = capacityItemsLast[i];
			Long sourcevid = capacityItem.getLong("sourcevid");
			allVerItemIds.add(sourcevid);
		}
		Map<Long, ItemRefParamInfo> itemRefParamInfos = CapacityService.getDimInfoByItems(allVerItemIds);

		IPageCache pageCache = this.getView().getPageCache();
		//前一层处理的是每个等级下的数据
		for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
			DynamicObject currleveljobgrade = jobLevelGradeRanges.get(i);
			Long currleveljobgradeid = currleveljobgrade.getLong("id");

			//将需要隐藏的进行清空并隐藏
			for (int j = 0; j < needhiddendims.size(); j++) {
				Long dimId = needhiddendims.get(j);
				String behandlevelentrypageid = pageCache.get("rankstdbehandlevelentry_" + currleveljobgradeid + dimId);
				IFormView behandlevelentryview = this.getView().getView(behandlevelentrypageid);
				// Grade and dimension pairs with no cached child view are skipped.
				if (null != behandlevelentryview) {
					// A removed dimension loses its rows and its linked capacity items before its
					// container is hidden. sendFormAction pushes the child view's updates to the
					// client.
					behandlevelentryview.getModel().deleteEntryData("entryentity");
					//清空关联能力项多选控件
					behandlevelentryview.getModel().setValue("mulcapacityitem", null);
					behandlevelentryview.updateView("entryentity");
					behandlevelentryview.setVisible(false, "firstdimnamecontainer");
					this.getView().sendFormAction(behandlevelentryview);
				}
			}

			//进行按需显示
			for (int j = 0; j < needshowdims.size(); j++) {
				Long dimId = needshowdims.get(j);
				String behandlevelentrypageid = pageCache.get("rankstdbehandlevelentry_" + currleveljobgradeid + dimId);
				IFormView behandlevelentryview = this.getView().getView(behandlevelentrypageid);
				if (null != behandlevelentryview) {
					// Newly chosen dimensions are only made visible again; their earlier rows are
					// not restored.
					behandlevelentryview.setVisible(true, "firstdimnamecontainer");
					this.getView().sendFormAction(behandlevelentryview);
				}
			}

			//对能力分布中的关联能力项进行维度识别，保证能力分布中对应维度一致
			String capentrycachekey = "rankstdcapentry_" + currleveljobgradeid;
			String capentrypageid = pageCache.get(capentrycachekey);
			// Grades without a cached capacity distribution view are skipped.
			if (null != capentrypageid) {
				IFormView capentryview = this.getView().getView(capentrypageid);
				if (null == capentryview) {
					// This skips only the current grade; the grades after it are still processed.
					continue;
				}

				IDataModel capentrymodel = capentryview.getModel();
				DynamicObject capentrydataEntity = capentrymodel.getDataEntity();
				DynamicObjectCollection capentrymulcapacityitem = capentrydataEntity.getDynamicObjectCollection("mulcapacityitem");
				// Removal goes through the iterator so items can be dropped from the collection
				// while it is walked. Items with no reference info or no dimension info are kept.
				for (Iterator<DynamicObject> iterator = capentrymulcapacityitem.iterator(); iterator.hasNext(); ) {
					DynamicObject dyn = iterator.next();
					DynamicObject item = dyn.getDynamicObject("fbasedataid");
					Long itemId = item.getLong("id");
					ItemRefParamInfo itemRefParamInfo = itemRefParamInfos.get(itemId);
					if (null != itemRefParamInfo) {
						DimParamInfo dimParamInfo = itemRefParamInfo.getDimParamInfo();
						if (null != dimParamInfo) {
							Long rootgroupid = dimParamInfo.getFirstLevelDimId();
							//当前一级维度已经不存在于评价维度的信息中，则将能力项移除
							if (!currevaldimids.contains(rootgroupid)) {
								iterator.remove();
							}
						}
					}
				}

				capentryview.updateView("mulcapacityitem");
				this.getView().sendFormAction(capentryview);
			}
		}
	}

	/**
	 * 根据职务构建评价维度
	 */
	private void buildEvalDimByJob() {
		// Rebuilds all dimension fields from scratch for the current job. First-level dimensions
		// of every capacity item become both the chosen and the offered set. Both are sorted by
		// number, the combo options are rebuilt, and "evaldim" is set to the comma-wrapped id
		// string.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		//根据所有能力项，找出首层维度，同时缓冲评价维度信息
		List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
		final List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);

		// Clearing first makes the following assignment replace the existing rows rather than add
		// to them.
		this.getModel().setValue("realevaldim", null);

		this.getModel().setValue("realevaldim", allFirstDimIds.toArray());
		this.getModel().setValue("allevaldim", allFirstDimIds.toArray());

		DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
		// Sorted in place by the dimension's "number", so the combo options and the "evaldim"
		// string below follow number order.
		realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject(
				"fbasedataid").getString("number")));
		this.getView().updateView("realevaldim");

		DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
		allevaldims.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject(
				"fbasedataid").getString("number")));
		this.getView().updateView("allevaldim");

		MulComboEdit mulEdit = (MulComboEdit) this.getView().getControl("evaldim");

		List<ComboItem> comboItems = new ArrayList<>(realEvalDimS.size());
		StringBuilder evaldimvalue = new StringBuilder();
		for (int i = 0; i < realEvalDimS.size(); i++) {
			DynamicObject selectRow = realEvalDimS.get(i);
			DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
			ComboItem item = new ComboItem();
			item.setValue(String.valueOf(realEvalDim.getPkValue()));
			item.setCaption(new LocaleString(realEvalDim.getString("name")));
			comboItems.add(item);

			// Only the first id gets a leading comma, giving the form ",id,id,": ids 7 and 9
			// become ",7,9,".
			if (StringUtils.isEmpty(evaldimvalue.toString())) {
				evaldimvalue.append(",").append(realEvalDim.getString("id")).append(",");
			} else {
				evaldimvalue.append(realEvalDim.getString("id")).append(",");
			}
		}
		mulEdit.setComboItems(comboItems);
		this.getModel().setValue("evaldim", evaldimvalue.toString());
		this.getView().updateView("evaldim");
	}

	/**
	 * Handles a change to the "evaldim" combo, and only when a job is set. An empty selection
	 * shows a tip and restores the old value. Otherwise "realevaldim" is reset to the chosen ids,
	 * so the dimension diff in changeRealEvalDim follows.
	 */
	private void changeEvalDim(PropertyChangedArgs args) {
		DynamicObject dataEntity = this.getModel().getDataEntity();

		DynamicObject jobDyn = dataEntity.getDynamicObject("job");
		String evalDim = dataEntity.getString("evaldim");
		if (null != jobDyn) {
			//评价维度为空时给出提示，并恢复为修改前的值
			if (StringUtils.isEmpty(evalDim)) {
				final ChangeData[] changeSet = args.getChangeSet();
				final Object oldValue = changeSet[0].getOldValue();

				this.getView().showTipNotification(ResManager.loadKDString("请选择至少一项评估维度。",
						"RankStandardInfoEdit_28", "tdc-tjga-formplugin", new Object[0]));
				this.getModel().setValue("evaldim", oldValue);
			} else {
				final ChangeData[] changeSet = args.getChangeSet();
				String oldValue = (String) changeSet[0].getOldValue();
				// With no previous value there is nothing to compare, so "realevaldim" is left as
				// it is.
				if (null == oldValue) {
					return;
				}

				// Splitting and dropping empty pieces turns ",7,9," into ["7","9"].
				String[] oldevaldims = Arrays.stream(oldValue.split(",")).filter(value -> !value.isEmpty()).toArray(String[]::new);
				String[] currevaldims = Arrays.stream(evalDim.split(",")).filter(value -> !value.isEmpty()).toArray(String[]::new);

				List<Long> currdimids = new ArrayList<>(currevaldims.length);
				for (int i = 0; i < currevaldims.length; i++) {
					if (!StringUtils.isEmpty(currevaldims[i])) {
						currdimids.add(Long.parseLong(currevaldims[i]));
					}
				}

				//如果评价维度选择项增加了，则按照所有维度的顺序进行排序
				if (currevaldims.length > oldevaldims.length) {
					DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
					List<Long> sortevaldimids = new ArrayList<>(allevaldims.size());
					for (int i = 0; i < allevaldims.size(); i++) {
						DynamicObject dyn = allevaldims.get(i);
						DynamicObject dim = dyn.getDynamicObject("fbasedataid");
						Long dimid = dim.getLong("id");
						if (currdimids.contains(dimid)) {
							sortevaldimids.add(dimid);
						}
					}

					final StringBuilder evaldimvalue = new StringBuilder();
					for (int i = 0; i < sortevaldimids.size(); i++) {
						Long dimid = sortevaldimids.get(i);
						if (StringUtils.isEmpty(evaldimvalue.toString())) {
							evaldimvalue.append(",").append(dimid).append(",");
						} else {
							evaldimvalue.append(dimid).append(",");
						}
					}
					this.getModel().setValue("evaldim", evaldimvalue.toString());
					this.getModel().setValue("realevaldim", currdimids.toArray());
				} else {
					this.getModel().setValue("realevaldim", currdimids.toArray());
				}
				this.getView().updateView("evaldim");
			}
		}
	}

	/**
	 * 初始化评价维度相关信息
	 */
	private void initEvalDimAboutInfo() {
		// Sets up the dimension fields for an existing record. If the chosen dimensions no longer
		// match those used under the grades, cancelEvalDim(true) runs instead. Otherwise the
		// offered list becomes the first-level dimensions of the capacity items plus any chosen
		// dimension outside them. The combo offers that whole list, while "evaldim" holds only the
		// chosen ids and is made mandatory.
		List<String> dialogTipMsg = new ArrayList<>(1);
		//当实际评价维度与各等级下选择的维度信息不一致时，则取消选择维度的信息
		boolean isChangeEvalDim = this.checkIsChangeEvalDim(dialogTipMsg);
		if (isChangeEvalDim) {
			this.cancelEvalDim(true);
			return;
		}

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
		realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject(
				"fbasedataid").getString("number")));

		this.getView().updateView("realevaldim");

		//重新设定评价维度
		List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
		List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);

		//将不在首层维度中的实际评价维度补充进来
		for (int i = 0; i < realEvalDimS.size(); i++) {
			DynamicObject dyn = realEvalDimS.get(i);
			DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
			Long realEvalDimId = realEvalDim.getLong("id");

			if (!allFirstDimIds.contains(realEvalDimId)) {
				allFirstDimIds.add(realEvalDimId);
			}
		}

		this.getModel().setValue("allevaldim", allFirstDimIds.toArray());

		DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
		allevaldims.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject(
				"fbasedataid").getString("number")));
		this.getView().updateView("allevaldim");

		MulComboEdit mulEdit = (MulComboEdit) this.getView().getControl("evaldim");
		List<ComboItem> comboItems = new ArrayList<>(realEvalDimS.size());
		// Options come from the full offered list, while the selected value built below comes only
		// from "realevaldim".
		for (int i = 0; i < allevaldims.size(); i++) {
			DynamicObject dyn = allevaldims.get(i);
			DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
			ComboItem item = new ComboItem();
			item.setValue(String.valueOf(dim.getPkValue()));
			item.setCaption(new LocaleString(dim.getString("name")));
			comboItems.add(item);
		}
		mulEdit.setComboItems(comboItems);

		final StringBuilder evaldimvalue = new StringBuilder();
		for (int i = 0; i < realEvalDimS.size(); i++) {
			DynamicObject dyn = realEvalDimS.get(i);
			DynamicObject dim = dyn.getDynamicObject("fbasedataid");
			Long dimid = dim.getLong("id");

			if (StringUtils.isEmpty(evaldimvalue.toString())) {
				evaldimvalue.append(",").append(dimid).append(",");
			} else {
				evaldimvalue.append(dimid).append(",");
			}
		}
		this.getModel().setValue("evaldim", evaldimvalue.toString());
		MulComboEdit mulComboEdit = (MulComboEdit) this.getControl("evaldim");
		mulComboEdit.setMustInput(true);
		this.getView().updateView("evaldim");
	}

/*
 * Drives an HR edit form for a job's rank standard: it reacts to changes of the job, evaluation
 * dimensions, weight switch, eligibility version and review form, then rebuilds the level or grade
 * tabs and entry rows to match. Its methods share the page cache as state. cacheJobLevelGradeInfos
 * records the job and grade snapshot, and later handlers compare against it. Child page ids are
 * stored under "rankstdbehandlevelentry_" plus grade id plus dimension id, and the weight check
 * reads them back. Confirmation answers come back through handleWeightByAction and
 * handleJobByAction, which either apply the change or restore the previous value.
 */
/**
 * Edit plugin for the rank standard form; it also registers as an F7 selection listener so lookup
 * fields can be filtered before selection.
 */
    /**
     * Snapshots the current job and its grade ranges into the page cache; later handlers compare
     * against this to tell whether the job changed since.
     */
    private void cacheJobLevelGradeInfos() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        Long createOrdId = dataEntity.getLong("createorg.id");
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        IPageCache pageCache = this.getPageCache();
        // The snapshot is only taken when review rows exist and a job is chosen; otherwise the
        // grade info is dropped, and originjobid is dropped only when the job itself is empty.
        if (!rankstdrentry.isEmpty() && job != null) {
            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> joblevelgradeinfos = this.buildCurrJobLevelGradeRanges(currBaseOn);
            // Grade lists are stored Base64-serialized because the page cache holds strings only;
            // levelgradenum stores the count as text, e.g. "3" for three grades.
            pageCache.put("joblevelgradeinfo", SerializationUtils.serializeToBase64(joblevelgradeinfos));
            pageCache.put(CACHEKEY_LEVELGRADENUM, String.valueOf(joblevelgradeinfos.size()));
            String originjobid = job.getString("id");
            pageCache.put("originjobid", originjobid);
            List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(currBaseOn);
            pageCache.put("originjoblevelgraderanges", SerializationUtils.serializeToBase64(jobLevelGradeRanges));
            // The first-level dimension ids of the job's capacity items are cached so that
            // sub-page keys for the old job can be rebuilt and removed when the job changes.
            List<Long> allCapacityItemIds = IHrtiService.getInstance().queryCapacityItemIds(Long.parseLong(originjobid), createOrdId);
            List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
            pageCache.put("originallfirstdimids", SerializationUtils.serializeToBase64(allFirstDimIds));
        } else {
            pageCache.remove("joblevelgradeinfo");
            pageCache.remove(CACHEKEY_LEVELGRADENUM);
            if (job == null) {
                pageCache.remove("originjobid");
            }

        }
    }

    /**
     * Handles a change of the job field; currBaseOn is first re-synced with the "basedon" system
     * parameter of the tjga app, so a stale form value is overwritten before any tab is built.
     */
    private void changeByJob(PropertyChangedArgs args, String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        if (!HRStringUtils.equals(basedon, currBaseOn)) {
            ControlUtil.setValueNoChangedEvent(this.getView(), "basedon", basedon);
            currBaseOn = basedon;
        }

        DynamicObject jobDyn = dataEntity.getDynamicObject("job");
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change set entry is read, so the old value is that of the first changed
        // row.
        Object oldValue = changeSet[0].getOldValue();
        this.propertyChangeWithJob((DynamicObject)oldValue);
        // With no job, the level and grade scheme fields are cleared without firing change events.
        if (null == jobDyn) {
            ControlUtil.setValueNoChangedEvent(this.getView(), "joblevelscmv", null);
            ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", null);
        }

        // Going from no job to a job builds dimensions, visibility, tabs and the cache snapshot in
        // that order; the cache step runs last so it captures the freshly built grades. A switch
        // from one job to another takes neither branch here.
        if (null == oldValue) {
            if (null != jobDyn) {
                this.buildEvalDimByJob();
                this.showAndHiddenByJob();
                this.buildJobLevelGradeTab(args, currBaseOn);
                this.cacheJobLevelGradeInfos();
            }
        } else if (null == jobDyn) {
            // Visibility of viewjobinfo follows whether a job is set at this point, after
            // propertyChangeWithJob has run.
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (null == job) {
                this.getView().setVisible(false, new String[]{"viewjobinfo"});
            } else {
                this.getView().setVisible(true, new String[]{"viewjobinfo"});
            }
        }

    }

    /**
     * Asks for confirmation only when weighting is switched off while some weight is non-zero;
     * switching it on, or off with no weights entered, rebuilds the grade tab at once.
     */
    private void changeByIsWeighton(PropertyChangedArgs args, String currBaseOn) {
        boolean isweighton = this.getModel().getDataEntity(true).getBoolean("isweighton");
        boolean isChangeWeight = this.hasNonZeroWeight();
        if (!isweighton && isChangeWeight) {
            // The message warns that closing will clear the entered weights; the "isweighton"
            // callback id identifies this confirmation when the answer returns.
            this.getView().showConfirm(ResManager.loadKDString("关闭后，将清空已填写的权重信息，是否确认关闭？", "RankStandardInfoEdit_17", "tdc-tjga-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isweighton"));
        } else {
            this.buildJobLevelGradeTab(args, currBaseOn);
        }

    }

    /**
     * Keeps the selected evaluation dimensions sorted by their base data number, e.g. "D02","D01"
     * becomes "D01","D02", so the tabs appear in a stable order.
     */
    private void changeByRealEvalDim(PropertyChangedArgs args, String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
        realevaldim.sort(Comparator.comparing((dynamicObject) -> {
            return dynamicObject.getDynamicObject("fbasedataid").getString("number");
        }));
        this.getView().updateView("realevaldim");
        IPageCache pageCache = this.getPageCache();
        String originjobid = pageCache.get("originjobid");
        String currjobid = dataEntity.getString("job.id");
        // Tabs are rebuilt only when dimensions remain and the job still equals the cached
        // originjobid; nullSafeEquals also treats two nulls as equal.
        if (!CollectionUtils.isEmpty(realevaldim) && ObjectUtils.nullSafeEquals(originjobid, currjobid)) {
            this.buildJobLevelGradeTab(args, currBaseOn);
        }

    }

    /**
     * Applies a chosen eligibility version only if every cached level or grade of the job lies
     * inside that eligibility's range.
     */
    private void changeByEligilibityv() {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        // Only a version flagged as current is checked; it is reloaded from tjga_eligibility to
        // get its entry rows.
        if (eligibilityPage != null && HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "true")) {
            HRBaseServiceHelper eligibeilityHelper = new HRBaseServiceHelper("tjga_eligibility");
            DynamicObject eligibilityLastest = eligibeilityHelper.queryOne(Long.valueOf(eligibilityPage.getLong("id")));
            DynamicObjectCollection eligibilityentry = eligibilityLastest.getDynamicObjectCollection("eligibilityentry");
            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> levelGradesLastest;
            // The eligibility rows are reduced to the level or the grade column, depending on
            // basedon; rows with no value there are dropped.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                levelGradesLastest = eligibilityentry.stream().map((dy) -> {
                    return dy.getDynamicObject("joblevelvid");
                }).filter(Objects::nonNull).collect(Collectors.toList());
            } else {
                levelGradesLastest = eligibilityentry.stream().map((dy) -> {
                    return dy.getDynamicObject("jobgradevid");
                }).filter(Objects::nonNull).collect(Collectors.toList());
            }

            Map<Integer, DynamicObject> jobLevelGradeIndexMap = this.getJobLevelGradeIndexMapFromCache();
            Set<Long> eligibleLevelGradeIds = levelGradesLastest.stream().map((dy) -> {
                return dy.getLong("id");
            }).collect(Collectors.toSet());
            // Mismatch means any cached grade id is missing from the eligibility: cached {1,2,3}
            // against eligibility {1,2} fails on 3.
            boolean rangeNotMatch = jobLevelGradeIndexMap.values().stream().anyMatch((dy) -> {
                return !eligibleLevelGradeIds.contains(dy.getLong("id"));
            });
            if (rangeNotMatch) {
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("当前“%s”的职级范围不在所选申请资格的职级范围内。", "RankStandardInfoEdit_43", "tdc-tjga-formplugin", new Object[0]), rankStandardInfo.getString("job.name")));
                } else {
                    this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("当前“%s”的职等范围不在所选申请资格的职等范围内。", "RankStandardInfoEdit_20", "tdc-tjga-formplugin", new Object[0]), rankStandardInfo.getString("job.name")));
                }

                // On mismatch the field is cleared without a change event after the error is
                // shown.
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
            } else {
                // On match, the field is switched to the version's sourcevid through the model's
                // own setValue.
                this.getModel().setValue("eligilibityv", Long.valueOf(eligibilityPage.getLong("sourcevid")));
            }
        }

    }

    /**
     * Handles a review form change on the current review row, replacing a current-version
     * selection with its sourcevid.
     */
    private void changeReviewFormv(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("rankstdrentry");
        LOGGER.info("currentRowIndex:{}", currentRowIndex);
        DynamicObject rowData = this.getModel().getEntryRowEntity("rankstdrentry", currentRowIndex);
        DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
        if (reviewformv != null && HRStringUtils.equals(reviewformv.getString("iscurrentversion"), "true")) {
            // The replacement is written between beginInit and endInit, so it happens in the
            // model's init mode.
            this.getModel().beginInit();
            this.getModel().setValue(name, Long.valueOf(reviewformv.getLong("sourcevid")), currentRowIndex);
            this.getModel().endInit();
        }

        // Score-related enabling is recomputed and only this row is refreshed in the view.
        this.setEnableWithIssumscore(currentRowIndex);
        this.getView().updateView("rankstdrentry", currentRowIndex);
    }

    /**
     * Reports whether any weight is non-zero across all grade and dimension sub-pages; false when
     * there is no job, no grades or no selected dimension.
     */
    private boolean hasNonZeroWeight() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return false;
        } else {
            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> jobLevelGradeRanges = this.buildCurrJobLevelGradeRanges(currBaseOn);
            if (jobLevelGradeRanges != null && !jobLevelGradeRanges.isEmpty()) {
                DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
                if (CollectionUtils.isEmpty(realEvalDimS)) {
                    return false;
                } else {
                    IPageCache pageCache = this.getPageCache();
                    boolean hasNonZeroWeight = false;

                    // The outer loops also test hasNonZeroWeight, because the break below only
                    // leaves the innermost row loop.
                    for(int i = 0; i < jobLevelGradeRanges.size() && !hasNonZeroWeight; ++i) {
                        DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
                        String joblevelgradeid = joblevelgrade.getString("id");

                        for(int j = 0; j < realEvalDimS.size() && !hasNonZeroWeight; ++j) {
                            DynamicObject row = realEvalDimS.get(j);
                            DynamicObject realevaldim = row.getDynamicObject("fbasedataid");
                            String realevaldimid = realevaldim.getString("id");
                            // The child page id is looked up by grade id followed by dimension id,
                            // e.g. grade 101 and dimension 7 give "rankstdbehandlevelentry_1017".
                            String cachepageid = "rankstdbehandlevelentry_" + joblevelgradeid + realevaldimid;
                            String pageid = pageCache.get(cachepageid);
                            IFormView entryview = this.getView().getView(pageid);
                            DynamicObject entrydataentity = entryview.getModel().getDataEntity(true);
                            DynamicObjectCollection entryentity = entrydataentity.getDynamicObjectCollection("entryentity");
                            if (!CollectionUtils.isEmpty(entryentity)) {
                                for(int k = 0; k < entryentity.size(); ++k) {
                                    DynamicObject entryrow = entryentity.get(k);
                                    int weight = entryrow.getInt("weight");
                                    // A single non-zero weight in any row is enough to report a
                                    // change.
                                    if (0 != weight) {
                                        hasNonZeroWeight = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    return hasNonZeroWeight;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Applies the answer to the weight-off confirmation. On Yes the standard entry is rebuilt for
     * weight-off, then weight columns and percentages are re-evaluated. Any other answer turns
     * isweighton back to true.
     */
    private void handleWeightByAction(MessageBoxResult resultValue) {
        if (MessageBoxResult.Yes == resultValue) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (null == job) {
                return;
            }

            String currBaseOn = this.buildCurrBaseOn();
            List<DynamicObject> jobLevelGradeRanges = this.buildCurrJobLevelGradeRanges(currBaseOn);
            // Without grades nothing is updated; without dimensions the entry is updated but the
            // column steps are skipped.
            if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
                return;
            }

            this.updateStdEntryWithWeightOn(jobLevelGradeRanges);
            DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
            if (CollectionUtils.isEmpty(realEvalDimS)) {
                return;
            }

            this.showAndHiddenWeightCol(jobLevelGradeRanges, realEvalDimS);
            this.showAndHiddenWeightPercent(jobLevelGradeRanges, realEvalDimS);
        } else {
            ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", Boolean.TRUE);
        }

    }

    /**
     * Applies the answer to the job-change confirmation; any answer other than Yes restores the
     * job from the "joboldvalue" cache entry.
     */
    private void handleJobByAction(MessageBoxResult resultValue) {
        if (MessageBoxResult.Yes == resultValue) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject job = dataEntity.getDynamicObject("job");
            Long createOrdId = dataEntity.getLong("createorg.id");
            String currjobid = dataEntity.getString("job.id");
            IPageCache pageCache = this.getPageCache();
            String originjobid = pageCache.get("originjobid");
            // When the job differs from the snapshot, cached sub-page keys are removed for each
            // grade. Dimension ids for these keys come from the old job's capacity items, matching
            // the keys written when that job was shown.
            if (!ObjectUtils.nullSafeEquals(currjobid, originjobid)) {
                List<DynamicObject> jobLevelGradeRanges = this.buildLatestJobLevelGradeRanges(this.buildCurrBaseOn());
                List<Long> allCapacityItemIds = IHrtiService.getInstance().queryCapacityItemIds(Long.parseLong(originjobid), createOrdId);
                List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
                if (!CollectionUtils.isEmpty(jobLevelGradeRanges)) {
                    for(int i = 0; i < jobLevelGradeRanges.size(); ++i) {
                        DynamicObject joblevelgradev = jobLevelGradeRanges.get(i);
                        Long jobLevelGradeId = joblevelgradev.getLong("id");
                        pageCache.remove("rankstdcapentry_" + jobLevelGradeId);
                        pageCache.remove("eligibilityflexshow_" + jobLevelGradeId);
                        pageCache.remove("rankstdevalsch_" + jobLevelGradeId);

                        for(int j = 0; j < allFirstDimIds.size(); ++j) {
                            Long firstDimId = allFirstDimIds.get(j);
                            pageCache.remove("rankstdbehandlevelentry_" + jobLevelGradeId + firstDimId);
                        }
                    }
                }

                // The snapshot is retaken right after the stale keys are removed, and again at the
                // end once rows have been rebuilt.
                this.cacheJobLevelGradeInfos();
            }

            // With the job cleared, every dependent field, both entries and the evaluation
            // dimension options are emptied. The form is then marked unchanged, so this reset by
            // itself leaves no pending edits.
            if (null == job) {
                MulComboEdit mulEdit = (MulComboEdit)this.getView().getControl("evaldim");
                mulEdit.setComboItems(null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "allevaldim", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "realevaldim", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "mulcapacityitem", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobscm", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), JOBSEQFCLASSTXT, null);
                ControlUtil.setValueNoChangedEvent(this.getView(), "jobgradescmv", null);
                ControlUtil.setValueNoChangedEvent(this.getView(), LEVELGRADERANGETXT, null);
                this.getModel().deleteEntryData("rankstdablentry");
                this.getModel().deleteEntryData("rankstdrentry");
                this.getView().updateView("rankstdablentry");
                this.getView().updateView("rankstdrentry");
                this.showAndHiddenByJob();
                this.getModel().setDataChanged(false);
            } else {
                // With a new job, weighting is set off and eligibility cleared; review rows are
                // re-seeded from the latest grade ranges before dimensions and tabs are rebuilt.
                ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", false);
                ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
                this.getModel().deleteEntryData("rankstdablentry");
                this.getView().updateView("rankstdablentry");
                String currBaseOn = this.buildCurrBaseOn();
                List<Map<String, Object>> jobLevelGradeRanges = this.buildLatestJobLevelGradeRangeMaps(currBaseOn);
                this.initReviewEntryWithGrade(jobLevelGradeRanges);
                this.buildEvalDimByJob();
                this.showAndHiddenByJob();
                this.buildJobLevelGradeTab(null, currBaseOn);
            }

            this.cacheJobLevelGradeInfos();
        } else {
            Long jobOldValue = TjgaObjectUtils.getLongValOfObject(this.getView().getPageCache().get(CACHE_KEY_JOBOLDVALUE));
            ControlUtil.setValueNoChangedEvent(this.getView(), "job", jobOldValue);
        }

    }

    /**
     * Detects whether any selected evaluation dimension is no longer among the first-level
     * dimensions of the current capacity items, and adds one tip to dialogTipMsg if so.
     */
    private boolean checkIsChangeEvalDim(List<String> dialogTipMsg) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        // With no available dimensions at all, the check reports no change.
        if (CollectionUtils.isEmpty(allEvalDimS)) {
            return false;
        } else {
            List<Long> allCapacityItemIds = this.getAllCapacityItemIds();
            List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);
            DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
            boolean isChangeEvalDim = false;

            for(int i = 0; i < realEvalDimS.size(); ++i) {
                DynamicObject dyn = realEvalDimS.get(i);
                DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
                Long realEvalDimId = realEvalDim.getLong("id");
                // Example: current dimensions [5,8] and selected [5,9]: 9 is missing, so the tip
                // is added and the loop stops, giving one message however many are missing.
                if (!allFirstDimIds.contains(realEvalDimId)) {
                    isChangeEvalDim = true;
                    dialogTipMsg.add(ResManager.loadKDString("检测到勾选的“评估维度”发生变更，将会取消勾选发生变更的评估维度，请重新确认评估维度信息。", "RankStandardInfoEdit_32", "tdc-tjga-formplugin", new Object[0]));
                    break;
                }
            }

            return isChangeEvalDim;
        }
    }

/*
 * Backs the rank standard edit form. It keeps the evaluation-dimension fields in line with the
 * selected capacity items, and it refreshes entries and fields after pop-up callbacks for job
 * level/grade, capacity and eligibility. It also routes property changes to handlers and builds
 * one dynamic tab per job level or grade. Each tab hosts an embedded tjga_rankstdcapentry form,
 * fed through serialized custom parameters. The methods share the model, the view and several
 * page-cache keys: capacityItemIdMap, jobrefdimrefitem, originjobid, rankstdcapentry_<id> and
 * initTabPageFinished. Most steps depend on currBaseOn, which picks whether joblevel or jobgrade
 * fields are used.
 */
/**
 * Edit-form plugin built on HRDataBaseEdit. Its private helpers read and write the bill through
 * getModel() and refresh controls through getView().
 */
    /**
     * 注销不可用的评价维度
     * 1.编辑页面“实际评价维度”中录入的评价维度必须在能力项下的一级评价维度中，否则清空“实际评价维度”中录入的值；
     * 2.编辑页面“评价维度”重置为能力项下的一级评价维度；
     *
     * @param dataChange
     * 当前数据变更标识。true表示当前使用setValue设值，false:表示当前使用setValueNoChangedEvent设值
     */
    private void cancelEvalDim(Boolean dataChange) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // With no actual evaluation dimensions the method returns at once, so allevaldim and the
        // evaldim combo items are not refreshed either.
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }

        // 当前选中的所有能力项
        List<Long> allCapacityItemIds = getAllCapacityItemIds();
        // 能力项下的一级评价维度
        List<Long> allFirstDimIds = CapacityService.getAllFirstDimIdsByItemIds(allCapacityItemIds);

        // 分录1：评价维度
        getModel().setValue("allevaldim", allFirstDimIds.toArray());
        // allevaldim has just been set to the first-level dimension ids of the selected capacity
        // items. It is read back from the entity and sorted by dimension number, so both the grid
        // and the combo items built below follow number order.
        DynamicObjectCollection allevaldims = dataEntity.getDynamicObjectCollection("allevaldim");
        allevaldims.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
        getView().updateView("allevaldim");

        // 系统参数：可选评价维度
        MulComboEdit mulEdit = (MulComboEdit)this.getView().getControl("evaldim");
        // The evaldim combo choices are rebuilt from the sorted allevaldim rows, with the primary
        // key as a string for the value and the dimension name as the caption. Only first-level
        // dimensions of the current capacity items can be chosen.
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>(realEvalDimS.size());
        for (int i = 0; i < allevaldims.size(); i++) {
            DynamicObject dyn = allevaldims.get(i);
            DynamicObject dim = dyn.getDynamicObject("fbasedataid");
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(dim.getPkValue()));
            item.setCaption(new LocaleString(dim.getString("name")));
            comboItems.add(item);
        }
        mulEdit.setComboItems(comboItems);

        // 分录2：实际评价维度
        StringBuilder evaldimvalue = new StringBuilder();
        // 如果在实际评价维度中找到了不在评价维度范围中的维度
        boolean isChangeEvalDim = false;
        List<Long> latestEvalDimIds = new ArrayList<>(realEvalDimS.size());

        // Splits the actual dimensions into kept and dropped. Ids found in allFirstDimIds go into
        // latestEvalDimIds in their current order; any other id sets the flag. Example: allowed
        // {10, 20} and actual {10, 30} gives latestEvalDimIds [10] and isChangeEvalDim true.
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject dyn = realEvalDimS.get(i);
            DynamicObject realEvalDim = dyn.getDynamicObject("fbasedataid");
            Long realEvalDimId = realEvalDim.getLong("id");
            if (!allFirstDimIds.contains(realEvalDimId)) {
                isChangeEvalDim = true;
            } else {
                latestEvalDimIds.add(realEvalDimId);
            }
        }

        // 如果在实际评价维度中找到了不在评价维度范围中的维度
        if (isChangeEvalDim) {
            // 1、当前录入的所有实际评价维度都不在评价维度的范围中，那么实际评价维度应当被置空
            if (CollectionUtils.isEmpty(latestEvalDimIds)) {
                // 系统参数处理
                if (dataChange) {
                    // All actual dimensions were outside the allowed set, so both fields are
                    // cleared. setValue fires property-changed handling, while
                    // ControlUtil.setValueNoChangedEvent is used when dataChange is false.
                    // evaldimvalue stays empty here, so the re-entry block below is skipped.
                    getModel().setValue("evaldim", null);
                    getModel().setValue("realevaldim", null);
                } else {
                    ControlUtil.setValueNoChangedEvent(getView(), "evaldim",null);
                    ControlUtil.setValueNoChangedEvent(getView(), "realevaldim", null);
                }
            } else {
                // 2、有合法的实际评价维度，经处理后，重新录入合法的实际评价维度id字符串和实际评价维度id集合
                for (int i = 0; i < latestEvalDimIds.size(); i++) {
                    // Builds a comma-wrapped id string: the first id gets a leading and a trailing
                    // comma, and later ids only a trailing one. Example: kept ids [10, 20] give
                    // ",10,20,".
                    Long realEvalDimId = latestEvalDimIds.get(i);
                    if (StringUtils.isEmpty(evaldimvalue.toString())) {
                        evaldimvalue.append(",").append(realEvalDimId).append(",");
                    } else {
                        evaldimvalue.append(realEvalDimId).append(",");
                    }
                }
            }
        }

        // 重新录入合法的系统参数和实际评价维度
        if (!StringUtils.isEmpty(evaldimvalue)) {
            // Reached only when some, but not all, actual dimensions were dropped. If none were
            // dropped, evaldimvalue is empty and evaldim and realevaldim keep their current
            // values.
            if (dataChange) {
                getModel().setValue("evaldim", evaldimvalue.toString());
            } else {
                ControlUtil.setValueNoChangedEvent(getView(), "evaldim", evaldimvalue.toString());
            }

            MulComboEdit mulComboEdit = (MulComboEdit)this.getControl("evaldim");
            // Once evaldim holds a value again, the combo is marked as required before the view is
            // refreshed.
            mulComboEdit.setMustInput(true);
            getView().updateView("evaldim");
            if (dataChange) {
                // realevaldim is rewritten with only the kept ids, again choosing the event-firing
                // or silent setter by dataChange.
                getModel().setValue("realevaldim", latestEvalDimIds.toArray());
            } else {
                ControlUtil.setValueNoChangedEvent(getView(), "realevaldim", latestEvalDimIds.toArray());
            }

            // The rewritten collection is re-sorted by dimension number so the displayed order
            // matches allevaldim.
            realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));
            getView().updateView("realevaldim");
        }
    }

    /**
     * 设置字段变更不触发数据变更提示
     */
    private void setPropertyNotShowChangeNotify() {
        // A new service instance is created on each call. It marks the listed properties so that
        // changing them does not count as a data change for the form.
        FormCommonService FORM_COMMON_SERVICE = new FormCommonService();
        // Field keys whose edits should not count as unsaved changes, covering the dimension,
        // capacity and job level/grade fields and the detail-entry fields.
        List<String> propertyNameList = Lists.newArrayList("realevaldim","allevaldim", "mulcapacityitem", "jobscm", JOBSEQFCLASSTXT,
                "jobgradescmv", LEVELGRADERANGETXT, "jobseq", "jobfamily", "jobclass", "basedon", "joblevelscmv", "jobgrade",
                "joblevel", "capitemv", "type", "caprankv", "weight", "rootgroup", "groupinheritpath", "jobgradev",
                "joblevelv", "reviewformv", "issumscore", "employeeevalway", "judgeevalway");

        // Also adds the numbered keys entryjobgrade0 through entryjobgrade19.
        for (int i = 0; i < 20; i++) {
            propertyNameList.add("entryjobgrade" + i);
        }

        FORM_COMMON_SERVICE.setPropertyNotDataChanged(getModel(), propertyNameList.toArray(new String[0]));
    }

    /**
     * 弹窗回调
     */
    private void callBackByJobLevelGrade(String actionId, String currBaseOn) {
        // Only these five action ids clear eligilibityv. Any other action id still runs every step
        // below: tab reload, entry deletion, field clearing and job-based re-fill.
        if ("levelGradeDimCapacityCallBack".equals(actionId)
                || "joblevelgradescm".equals(actionId)
                || "joblevelgraderange".equals(actionId)
                || "levelGradeDimCallBack".equals(actionId)
                || "levelGradeCapacityCallBack".equals(actionId)) {
            // 清空任职资格
            getModel().setValue("eligilibityv", null);
        }
        // 重新加载职级/职等页签的数据
        reloadJobLevelGradeTabData(currBaseOn);

        // 删除可用性设置分录、详情设置分录
        getModel().deleteEntryData("rankstdablentry");
        // Both the availability entry and the detail entry are emptied, and each grid is refreshed
        // right after its delete so the client drops the old rows.
        getView().updateView("rankstdablentry");
        getModel().deleteEntryData("rankstdrentry");
        getView().updateView("rankstdrentry");

        //清空引用的用于职级、职等标准评价设置的职族职类职级职等
        getModel().setValue("jobgradescmv", null);
        // The level/grade scheme references and the range text are cleared before setValueWithJob
        // runs, so values derived from the job are written onto a cleared state.
        getModel().setValue("joblevelscmv", null);
        // 清空引用的用于职级、职等上级单位说明引用的职级/职等范围
        getModel().setValue(LEVELGRADERANGETXT, null);

        // 根据职位重新设值
        setValueWithJob(currBaseOn);
    }

    /**
     * 处理评价内容能力项变更后的展示的数据
     *
     * @param currBaseOn
     *            当前基于职级/职等
     */
    private void callBackByCapacity(String currBaseOn) {
        // 获取当前职级标准编辑页面数据实体
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Two Base64 strings from the page cache are deserialized here. capacityItemIdMap maps a
        // capacity item boid to its latest snapshot id. jobrefdimrefitem maps a level/grade id to
        // a rootgroup id and then to a list of capacity item vids.
        IPageCache pageCache = getPageCache();

        // 获取能力项boid与最新能力项快照id的映射关系
        Map<Long, Long> capacityItemIdMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("capacityItemIdMap"));
        Map<Long, Map<Long,List<Long>>> jobrefdimrefitem = (Map<Long, Map<Long,List<Long>>>) SerializationUtils.deSerializeFromBase64(pageCache.get("jobrefdimrefitem"));

        // With no jobrefdimrefitem data, neither the availability entry nor the tabs are touched.
        if (CollectionUtils.isEmpty(jobrefdimrefitem)) {
            return;
        }

        // 获取可用性设置分录
        DynamicObjectCollection rankstdablentry = dataEntity.getDynamicObjectCollection("rankstdablentry");
        // For each availability row, the joblevel field is read when currBaseOn equals the LEVEL
        // code and jobgrade otherwise. A row is updated only when its level/grade id is a key, its
        // rootgroup id is a key under it, and its capacity item vid is in the listed ids.
        for (int i = 0; i < rankstdablentry.size(); i++) {
            DynamicObject row = rankstdablentry.get(i);
            DynamicObject joblevelgrade;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = row.getDynamicObject("joblevel");
            } else {
                joblevelgrade = row.getDynamicObject("jobgrade");
            }
            if (null != joblevelgrade) {
              Long joblevelgradeid = joblevelgrade.getLong("id");
                if (jobrefdimrefitem.containsKey(joblevelgradeid)) {
                    Map<Long,List<Long>> dimrefitem = jobrefdimrefitem.get(joblevelgradeid);
                    if (null != dimrefitem) {
                        DynamicObject rootgroup = row.getDynamicObject("rootgroup");
                        Long rootgroupid = rootgroup.getLong("id");
                        if (dimrefitem.containsKey(rootgroupid)) {
                            // 能力项
                            DynamicObject capitemv = row.getDynamicObject("capitemv");
                            // 获取当前页面能力项快照的vid
                            long capItemVidPage = capitemv.getBoolean("iscurrentversion") ? capitemv.getLong("sourcevid") : capitemv.getLong("id");
                            List<Long> itemids = dimrefitem.get(rootgroupid);
                            // The page vid is sourcevid when the snapshot is the current version,
                            // otherwise its own id, so both kinds of snapshot compare against the
                            // listed vids.
                            if (itemids.contains(capItemVidPage)) {
                                Long capitemboid = capitemv.getLong("boid");
                                // The latest snapshot id is looked up by boid and written into row
                                // i, which moves the row onto the newest capacity item snapshot.
                                Long latestitemid = capacityItemIdMap.get(capitemboid);
                                // 更新能力项字段
                                getModel().setValue("capitemv", latestitemid, i);

                                // 判断能力项类型，类型为1时考核要求设置为空
                                String type = capitemv.getString("type");
                                // type is read from the capitemv object obtained before the
                                // update. For type "1" the row's caprankv requirement is cleared.
                                if ("1".equals(type)) {
                                    getModel().setValue("caprankv", null, i);
                                }
                            }
                        }
                    }
                }

            }
        }
        // The grid is refreshed once after all rows are updated, and then the job family/class and
        // level/grade tabs are rebuilt for currBaseOn.
        getView().updateView("rankstdablentry");

        // 加载职族职类、职级/职等页签数据
        buildJobLevelGradeTab(null, currBaseOn);
    }

    /**
     * 处理任职资格变更后的页面数据
     */
    private void callBackByEligilibity() {
        // 当前职级标准编辑界面数据实体
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        // 当前页面任职资格快照对象
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        // Nothing is done when the page has no eligibility snapshot.
        if (TjgaObjectUtils.isEmpty(eligibilityPage)) {
            return;
        }

        // Same vid rule as for capacity items, but iscurrentversion is compared here as the string
        // "1".
        long sourcevidPage = HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "1") ? eligibilityPage.getLong("sourcevid") : eligibilityPage.getLong("id");
        // 查询最新的的任职资格快照
        String properties = "sourcevid,jobgradescmhr,eligibilityentry,eligibilityentry.jobgradevid";
        // Loads the newest eligibility snapshot for the same boid, fetching only the listed
        // properties.
        DynamicObject eligibilityLast = IEligibilityDomainService.getInstance().queryEligibilityByBoId(properties, eligibilityPage.getLong("boid"));

        Long eligibilityLastId = eligibilityLast.getLong("sourcevid");

        // eligilibityv is replaced only when the latest sourcevid differs from the page vid. When
        // they are equal, the field and view stay untouched.
        if (sourcevidPage != eligibilityLastId.longValue()) {
            getModel().setValue("eligilibityv", eligibilityLastId);
            getView().updateView("eligilibityv");
        }
    }

    /**
     * 根据单据的属性变更信息，进行处理前端页面的值
     *
     * @param args
     *            属性变更信息
     * @param jobLevelGradeRanges
     *            用于职级、职等标准评价设置职族职类的权重占比列表
     * @param realEvalDimS
     *            实际评价维度
     * @param currjobid
     * 当前职位标准中选中的职位id
     */

    private void updateJobLevelGradeInfoByChangeProp(PropertyChangedArgs args, List<DynamicObject> jobLevelGradeRanges,
                                                     DynamicObjectCollection realEvalDimS, String currjobid) {
        // Dispatches on the changed property name. isweighton, eligilibityv and realevaldim each
        // end processing, and any other name does nothing.
        String proName = args.getProperty().getName();
        // 是否权重 职级/职等重新加载
        if ("isweighton".equals(proName)) {
            // 显示和隐藏权重列
            showAndHiddenWeightCol(jobLevelGradeRanges, realEvalDimS);
            // 显示和隐藏百分占比输入框
            showAndHiddenWeightPercent(jobLevelGradeRanges, realEvalDimS);
            return;
        }
        // 任职资格 重新加载职级/职等
        if ("eligilibityv".equals(proName)) {
            // An eligibility change reloads the level/grade data through changeEligilibityvInfo.
            changeEligilibityvInfo(jobLevelGradeRanges);
            return;
        }

        // 实际评价维度 重新加载职级/职等
        if ("realevaldim".equals(proName)) {
            // originjobid is the job id cached before the job standard changed. When the current
            // job differs from it, the realevaldim change is ignored. nullSafeEquals treats two
            // nulls as equal, so the change is still handled then.
            IPageCache pageCache = getPageCache();
            // 获取职位标准发生变化前选中的职位id
            String originjobid = pageCache.get("originjobid");
            // 当前页面选中的职位发生变更时不处理
            if (!ObjectUtils.nullSafeEquals(currjobid, originjobid)) {
                return;
            } else {
                changeRealEvalDim(args, jobLevelGradeRanges);
            }
        }
    }

    /**
     * 重新构建职级职等动态页签的数据
     *
     * @param jobLevelGradeRanges
     *            用于职级、职等标准评价设置职族职类的权重占比列表
     * @param currBaseOn
     *            当前选中职级/职等
     * @param changeFlag
     *            标记职级职等发生变化
     */
    private void rebuildJobLevelGradeDyTab(List<DynamicObject> jobLevelGradeRanges, String currBaseOn, boolean changeFlag) {

        // 获取职级标准编辑界面数据实体
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // 获取实际评价维度
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");

        // 实际评价维度为空，直接返回
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            // With no actual dimensions, no tab pages or embedded forms are built and
            // initTabPageFinished is not written.
            return;
        }

        // 能力标准编辑界面评价维度分录
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        // 获取当前职位
        DynamicObject job = dataEntity.getDynamicObject("job");
        // 创建组织
        Long createOrgId = dataEntity.getLong("createorg.id");
        // 是否权重
        boolean isweighton = dataEntity.getBoolean("isweighton");
        // 按照评价维度编码排序
        realEvalDimS.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));

        // 1.获取详情设置分录，遍历生成map
        // 如果当前动作为新增，那么页面中的详情设置分录为空，
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        // Indexes the detail rows by their joblevelv or jobgradev id, chosen by currBaseOn. A
        // later row with the same id replaces an earlier one. On a new bill the entry is empty and
        // so is the map.
        Map<Long, DynamicObject> rankstdrentrymap = new HashMap<>(rankstdrentry.size());
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject rankstdrentryrow = rankstdrentry.get(i);
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                DynamicObject joblevelv = rankstdrentryrow.getDynamicObject("joblevelv");
                long levelid = joblevelv.getLong("id");
                if ( null != rankstdrentryrow) {
                    rankstdrentrymap.put(levelid, rankstdrentryrow);
                }
            } else {
                DynamicObject jobgradev = rankstdrentryrow.getDynamicObject("jobgradev");
                long gradeid = jobgradev.getLong("id");
                if ( null != rankstdrentryrow) {
                    rankstdrentrymap.put(gradeid, rankstdrentryrow);
                }
            }
        }




        // Collects the actual dimension ids in the number order set above, plus an
        // id-to-RealEvalDimParamInfo map carrying each dimension's id, name and type.
        List<Long> realEvalDimIds = new ArrayList<>(realEvalDimS.size());
        // 实际评价维度id与RealEvalDimParamInfo的映射
        Map<Long, RealEvalDimParamInfo> realEvalDimParamInfoMap = new HashMap<>(realEvalDimS.size());
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject selectRow = realEvalDimS.get(i);
            DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
            realEvalDimIds.add(realEvalDim.getLong("id"));

            RealEvalDimParamInfo realEvalDimParamInfo = new RealEvalDimParamInfo();
            realEvalDimParamInfo.setId(realEvalDim.getLong("id"));
            realEvalDimParamInfo.setName(realEvalDim.getString("name"));
            realEvalDimParamInfo.setType(realEvalDim.getString("type"));
            realEvalDimParamInfoMap.put(realEvalDim.getLong("id"), realEvalDimParamInfo);
        }


        // 评价维度id集合
        List<Long> allEvalDimIds = new ArrayList<>(allEvalDimS.size());
        // Builds the same id list and map for allevaldim, in the entity's current row order.
        Map<Long, RealEvalDimParamInfo> allEvalDimParamInfoMap = new HashMap<>(allEvalDimS.size());
        for (int i = 0; i < allEvalDimS.size(); i++) {
            DynamicObject selectRow = allEvalDimS.get(i);
            DynamicObject evalDim = (DynamicObject) selectRow.get("fbasedataid");
            allEvalDimIds.add(evalDim.getLong("id"));
            RealEvalDimParamInfo realEvalDimParamInfo = new RealEvalDimParamInfo();
            realEvalDimParamInfo.setId(evalDim.getLong("id"));
            realEvalDimParamInfo.setName(evalDim.getString("name"));
            realEvalDimParamInfo.setType(evalDim.getString("type"));
            allEvalDimParamInfoMap.put(evalDim.getLong("id"), realEvalDimParamInfo);
        }



        //职族职级-可用性能力项分录
        Map<Long, List<DynamicObject>> levelGradeRefItemMap = buildLevelGradeRefItemMap(currBaseOn);
        // The tab container metadata is built in memory with key ranktab and tab style 4, and it
        // is filled with one tab page per range below.
        IFormView view = getView();
        // 职级/职等页签
        Tab rankTab = view.getControl("ranktab");
        // 构建tab元数据
        TabAp rankTabAp = new TabAp();
        rankTabAp.setId("ranktab");
        rankTabAp.setKey("ranktab");
        rankTabAp.setName(new LocaleString("ranktab"));
        rankTabAp.setTabStyle(4);
        // 默认显示的tabpage的key
        String firstTabPageKey = "";

        // 动态页签处理
        int length = jobLevelGradeRanges.size();
        // One tab page per jobLevelGradeRanges element. The page id and key are the element's
        // primary key as a string, and the first key seen is kept for activation.
        for (int i = 0; i < length; i++) {
            DynamicObject jobLevelGrade = jobLevelGradeRanges.get(i);
            Object pkValue = jobLevelGrade.getPkValue();
            String jobLevelGradeId = String.valueOf(pkValue);

            String jobGradeName = jobLevelGrade.getString("name");

            // 构造tabpageap元数据
            TabPageAp rankTabPageAp = new TabPageAp();
            rankTabPageAp.setId(jobLevelGradeId);
            rankTabPageAp.setKey(jobLevelGradeId);
            rankTabPageAp.setName(new LocaleString(jobGradeName));

            // 绑定表单
            rankTabAp.getItems().add(rankTabPageAp);

            if (StringUtils.isEmpty(firstTabPageKey)) {
                firstTabPageKey = jobLevelGradeId;
            }

            // Each page hosts a tjga_rankstdcapentry form. Its page id is cached under
            // rankstdcapentry_ plus the level/grade id, so the embedded page can be found again by
            // that key.
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("formId", "tjga_rankstdcapentry");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);

            getPageCache().put("rankstdcapentry_"+jobLevelGradeId, showParameter.getPageId());

            // 是否权重
            showParameter.setCustomParam("isweighton", isweighton);
            // 当前职位标准中选中的职位id
            showParameter.setCustomParam("jobid", job.getString("id"));
            // 创建组织
            showParameter.setCustomParam("createOrgId", createOrgId);

            // 当前职级标准单据id
            Long rankStdId = dataEntity.getLong("id");
            // rankStdId is passed only for a bill that already has a nonzero id.
            if (null != rankStdId && 0 != rankStdId) {
                showParameter.setCustomParam("rankStdId", dataEntity.getString("id"));
            }

            // 实际评价维度id集合
            showParameter.setCustomParam("realEvalDimIds", SerializationUtils.serializeToBase64(realEvalDimIds));
            // 评价维度id集合
            showParameter.setCustomParam("allEvalDimIds", SerializationUtils.serializeToBase64(allEvalDimIds));
            // 实际评价维度
            showParameter.setCustomParam("realEvalDimS", SerializationUtils.serializeToBase64(realEvalDimS));
            // 评价维度
            showParameter.setCustomParam("allEvalDimS", SerializationUtils.serializeToBase64(allEvalDimS));
            // 实际评价维度id与RealEvalDimParamInfo的映射
            showParameter.setCustomParam("realEvalDimParamInfoMap", SerializationUtils.serializeToBase64(realEvalDimParamInfoMap));
            // 评价维度id与RealEvalDimParamInfo的映射
            showParameter.setCustomParam("allEvalDimParamInfoMap", SerializationUtils.serializeToBase64(allEvalDimParamInfoMap));

            // The availability rows for this level/grade are passed only when the map has a
            // non-empty list for its primary key.
            List<DynamicObject> currRankStdAblList = levelGradeRefItemMap.get(pkValue);
            if (!CollectionUtils.isEmpty(currRankStdAblList)) {
                showParameter.setCustomParam("currRankStdAblList", SerializationUtils.serializeToBase64(currRankStdAblList));
            }

            // 当前正在选中的职级id
            // 基于/看重，为职级，存放职级id，为职等，存放职等id
            showParameter.setCustomParam("jobLevelGradeId", jobLevelGradeId);
            // 当前基于/看重
            showParameter.setCustomParam("currbasedon", currBaseOn);

            // 根据当前页签维度的值查询考核页面的值
            // 如果当前为新增操作，详情设置分录为空，那么查询出来的数据也为空
            DynamicObject rankstdrentryrow = rankstdrentrymap.get(pkValue);
            // When a detail row exists for this level/grade, its review form id, issumscore and
            // judgeevalway are handed to the embedded form. On a new bill none is passed.
            if (null != rankstdrentryrow) {
                String issumscore = rankstdrentryrow.getString("issumscore");
                String judgeevalway = rankstdrentryrow.getString("judgeevalway");

                DynamicObject reviewformv = rankstdrentryrow.getDynamicObject("reviewformv");
                if (null != reviewformv) {
                    showParameter.setCustomParam("reviewformvid", reviewformv.getString("id"));
                }
                showParameter.setCustomParam("issumscore", issumscore);
                showParameter.setCustomParam("judgeevalway", judgeevalway);
            }

            // 基础页面设置
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The form opens InContainer with the target key equal to the tab page key, so each
            // embedded form renders inside its own tab page.
            showParameter.getOpenStyle().setTargetKey(jobLevelGradeId);

            // 设置当前页面中选中的任职资格id
            DynamicObject eligilibityv = dataEntity.getDynamicObject("eligilibityv");
            if (null != eligilibityv) {
                showParameter.setCustomParam("eligilibityvid", eligilibityv.getString("id"));
            }
            // 根据编号字段的编辑状态设置详情设置页面的状态
            TextEdit number = (TextEdit)this.getControl("number");
            boolean fieldEditStatus = number.checkEditFieldStatus();
            LOGGER.info("tjga_rankstdcapentry showParameter.setStatus : {}", fieldEditStatus);
            if (fieldEditStatus) {
                // 编号字段可编辑时，详情设置可编辑，否则为只读状态
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            // 如果是新增操作，有change事件时，将状态设置为编辑状态
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // The status set last is EDIT when the parent form was opened as ADDNEW or changeFlag
            // is true, and VIEW otherwise.
            if (status == OperationStatus.ADDNEW || changeFlag) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }

            // Each embedded form is shown inside the loop, before the tab metadata is sent to the
            // client.
            view.showForm(showParameter);
        }
        // 将动态创建的页签控件添加到页签容器当中
        rankTab.getItems().addAll(((Container)rankTabAp.buildRuntimeControl()).getItems());
        // After the loop, the runtime tab pages are appended to the existing ranktab items and the
        // new metadata is pushed to the client. The first page is then activated and
        // initTabPageFinished is set to "yes" in the page cache.
        getView().updateControlMetadata("ranktab", rankTabAp.createControl());

        // 默认选中第一个页签
        rankTab.activeTab(firstTabPageKey);
        // 标志页签加载完成
        getPageCache().put("initTabPageFinished", "yes");
    }

/*
 * Builds and manages a rank-standard edit form that shows one tab page per job level or job grade,
 * each holding its own child form. rebuildJobLevelGradeTab collects the record's evaluation
 * dimensions, its explanation entry rows and the referenced items for each level or grade. It
 * serializes this data into custom parameters and opens child form tjga_rankstdcapentry inside
 * each tab page. It stores each child page id in the page cache under "rankstdcapentry_" plus the
 * level or grade id. Later handlers read child page ids from the cache under the
 * "rankstdcapentry_", "rankstdbehandlevelentry_" and "rankstdevalsch_" keys, switch those child
 * views between view and edit, and push the change to the client. doValidate, checkUseOrg and
 * saveAfterOpHandle handle operation checks, creating-org ownership and reopening the record after
 * save.
 */
/**
 * Form plugin for tjga rank standard records; all state shared between its methods lives in the
 * data model and the page cache, not in instance fields.
 */
    /**
     * Takes one map per level or grade range, read through the keys jobLevelId/jobGradeId and
     * jobLevelName/jobGradeName. For each range it adds a tab page and opens one child form, then
     * pushes the new tab metadata and activates the first page. currBaseOn decides whether entry
     * rows are matched by level or by grade.
     */
    private void rebuildJobLevelGradeTab(List<Map<String, Object>> jobLevelGradeRanges, String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // With no real evaluation dimensions, no tab is built and the "initTabPageFinished" cache
        // flag is never set.
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        DynamicObjectCollection allEvalDimS = dataEntity.getDynamicObjectCollection("allevaldim");
        DynamicObject job = dataEntity.getDynamicObject("job");
        Long createOrgId = dataEntity.getLong("createorg.id");
        final boolean isweighton = dataEntity.getBoolean("isweighton");
        // The real dimensions are sorted in place on the data entity by the number of the
        // referenced dimension, so the id list, map and collection sent to every child follow the
        // same order.
        realEvalDimS.sort(Comparator
                .comparing(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getString("number")));

        // 获取评价标准分录-正式解释分录的数据
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        // Maps a level or grade id to its explanation entry row; if two rows share an id, the
        // later row overwrites the earlier one.
        Map<Long /* 职级/职等id */, DynamicObject> rankstdrentrymap = new HashMap<>(rankstdrentry.size());
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject rankstdrentryrow = rankstdrentry.get(i);
            // The LEVEL code reads the joblevelv reference; any other base reads jobgradev, so
            // currBaseOn must match how the rows were filled.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                DynamicObject joblevelv = rankstdrentryrow.getDynamicObject("joblevelv");
                long levelid = joblevelv.getLong("id");
                if (null != rankstdrentryrow) {
                    rankstdrentrymap.put(levelid, rankstdrentryrow);
                }
            } else {
                DynamicObject jobgradev = rankstdrentryrow.getDynamicObject("jobgradev");
                long gradeid = jobgradev.getLong("id");
                if (null != rankstdrentryrow) {
                    rankstdrentrymap.put(gradeid, rankstdrentryrow);
                }
            }
        }

        // 返回的子页面中需要使用的评估维度相关数据
        List<Long> realEvalDimIds = new ArrayList<>(realEvalDimS.size());
        // Holds the id, name and type of each real dimension, keyed by dimension id; the id list
        // beside it keeps the sorted order.
        Map<Long, RealEvalDimParamInfo> realEvalDimParamInfoMap = new HashMap<>(realEvalDimS.size());
        for (int i = 0; i < realEvalDimS.size(); i++) {
            DynamicObject selectRow = realEvalDimS.get(i);
            DynamicObject realEvalDim = (DynamicObject) selectRow.get("fbasedataid");
            realEvalDimIds.add(realEvalDim.getLong("id"));
            RealEvalDimParamInfo realEvalDimParamInfo = new RealEvalDimParamInfo();
            realEvalDimParamInfo.setId(realEvalDim.getLong("id"));
            realEvalDimParamInfo.setName(realEvalDim.getString("name"));
            realEvalDimParamInfo.setType(realEvalDim.getString("type"));
            realEvalDimParamInfoMap.put(realEvalDim.getLong("id"), realEvalDimParamInfo);
        }

        // Same extraction for all dimensions; this collection is not sorted, so its order is
        // whatever the model holds.
        List<Long> allEvalDimIds = new ArrayList<>(allEvalDimS.size());
        Map<Long, RealEvalDimParamInfo> allEvalDimParamInfoMap = new HashMap<>(allEvalDimS.size());
        for (int i = 0; i < allEvalDimS.size(); i++) {
            DynamicObject selectRow = allEvalDimS.get(i);
            DynamicObject evalDim = (DynamicObject) selectRow.get("fbasedataid");
            allEvalDimIds.add(evalDim.getLong("id"));
            RealEvalDimParamInfo realEvalDimParamInfo = new RealEvalDimParamInfo();
            realEvalDimParamInfo.setId(evalDim.getLong("id"));
            realEvalDimParamInfo.setName(evalDim.getString("name"));
            realEvalDimParamInfo.setType(evalDim.getString("type"));
            allEvalDimParamInfoMap.put(evalDim.getLong("id"), realEvalDimParamInfo);
        }

        // 当前职级或职等被引用的标准能力项
        // key为职级/职等id，value为该职级/职等对应的所有标准能力DynamicObject集合
        Map<Long, List<DynamicObject>> levelGradeRefItemMap = this.buildLevelGradeRefItemMap(currBaseOn);

        IFormView view = this.getView();
        Tab rankTab = view.getControl("ranktab");
        // A fresh tab metadata object with key "ranktab" collects the pages built below, so the
        // runtime tab and the client metadata can both be updated from it after the loop.
        TabAp rankTabAp = new TabAp();
        rankTabAp.setId("ranktab");
        rankTabAp.setKey("ranktab");
        rankTabAp.setName(new LocaleString("ranktab"));
        rankTabAp.setTabStyle(4);
        String firstTabPageKey = "";
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            Map<String, Object> jobLevelGrade = jobLevelGradeRanges.get(i);
            // 职级标准使用
            Object pkValue = null == jobLevelGrade.get("jobLevelId") ? jobLevelGrade.get("jobGradeId") : jobLevelGrade.get("jobLevelId");
            // This string is the tab page key, the child's target container and the cache-key
            // suffix; if both ids are null it becomes "null".
            String jobLevelGradeId = String.valueOf(pkValue);
            String jobGradeName = (String) (null == jobLevelGrade.get("jobLevelName") ? jobLevelGrade.get("jobGradeName") : jobLevelGrade.get("jobLevelName"));
            TabPageAp rankTabPageAp = new TabPageAp();
            rankTabPageAp.setId(jobLevelGradeId);
            rankTabPageAp.setKey(jobLevelGradeId);
            rankTabPageAp.setName(new LocaleString(jobGradeName));
            rankTabAp.getItems().add(rankTabPageAp);
            // Remembers the first range's id so that page can be activated once all pages exist.
            if (StringUtils.isEmpty(firstTabPageKey)) {
                firstTabPageKey = jobLevelGradeId;
            }

            // 每个职级打开自已的能力分录页面
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
            param.put("formId", "tjga_rankstdcapentry");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
            IPageCache pageCache = this.getPageCache();
            // The child page id is cached before the form is shown; openMulCapacityItemF7 and the
            // status handlers use this key to find the child view again.
            pageCache.put("rankstdcapentry_" + jobLevelGradeId, showParameter.getPageId());

            showParameter.setCustomParam("isweighton", isweighton);
            showParameter.setCustomParam("jobid", job.getString("id"));
            showParameter.setCustomParam("createOrgId", createOrgId);

            Long rankStdId = dataEntity.getLong("id");
            // The rank standard id is passed only when the record already has a non-zero id, so a
            // new unsaved record sends no rankStdId.
            if (null != rankStdId && 0L != rankStdId) {
                showParameter.setCustomParam("rankStdId", dataEntity.getString("id"));
            }

            // Lists, maps and collections are sent as Base64 strings, because custom parameters
            // carry them to the separately opened child page.
            showParameter.setCustomParam("realEvalDimIds", SerializationUtils.serializeToBase64(realEvalDimIds));
            showParameter.setCustomParam("allEvalDimIds", SerializationUtils.serializeToBase64(allEvalDimIds));
            showParameter.setCustomParam("realEvalDimS", SerializationUtils.serializeToBase64(realEvalDimS));
            showParameter.setCustomParam("allEvalDimS", SerializationUtils.serializeToBase64(allEvalDimS));
            showParameter.setCustomParam("realEvalDimParamInfoMap",
                    SerializationUtils.serializeToBase64(realEvalDimParamInfoMap));
            showParameter.setCustomParam("allEvalDimParamInfoMap",
                    SerializationUtils.serializeToBase64(allEvalDimParamInfoMap));

            // The lookup uses the raw pkValue taken from the range map; when no referenced items
            // are found, currRankStdAblList is simply not set.
            List<DynamicObject> currRankStdAblList = levelGradeRefItemMap.get(pkValue);
            if (!CollectionUtils.isEmpty(currRankStdAblList)) {
                showParameter.setCustomParam("currRankStdAblList",
                        SerializationUtils.serializeToBase64(currRankStdAblList));
            }
            showParameter.setCustomParam("jobLevelGradeId", jobLevelGradeId);
            showParameter.setCustomParam("currbasedon", currBaseOn);

            // 以下自定义参数为：评价标准分录-正式解释分录部分信息
            DynamicObject rankstdrentryrow = rankstdrentrymap.get(pkValue);
            if (null != rankstdrentryrow) {
                String issumscore = rankstdrentryrow.getString("issumscore");
                String judgeevalway = rankstdrentryrow.getString("judgeevalway");

                DynamicObject reviewformv = rankstdrentryrow.getDynamicObject("reviewformv");
                if (null != reviewformv) {
                    showParameter.setCustomParam("reviewformvid", reviewformv.getString("id"));
                }

                showParameter.setCustomParam("issumscore", issumscore);
                showParameter.setCustomParam("judgeevalway", judgeevalway);
            }

            // Showing in-container with the tab page key as target renders each child inside its
            // own tab page rather than in a new window.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(jobLevelGradeId);
            DynamicObject eligilibityv = dataEntity.getDynamicObject("eligilibityv");
            if (null != eligilibityv) {
                showParameter.setCustomParam("eligilibityvid", eligilibityv.getString("id"));
            }

            // Whether the number field is editable decides the child's status: editable opens the
            // child in EDIT, otherwise in VIEW, so children follow the parent's editability.
            TextEdit number = this.getControl("number");
            boolean fieldEditStatus = number.checkEditFieldStatus();
            LOGGER.info("tjga_rankstdcapentry showParameter.setStatus : {}", fieldEditStatus);
            if (fieldEditStatus) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            view.showForm(showParameter);
        }
        // Adds the built pages to the runtime tab and sends the new metadata to the client;
        // activeTab needs the page from firstTabPageKey to exist, so it runs after these calls.
        rankTab.getItems().addAll(((Container) rankTabAp.buildRuntimeControl()).getItems());
        this.getView().updateControlMetadata("ranktab", rankTabAp.createControl());
        rankTab.activeTab(firstTabPageKey);
        // Marks in the page cache that the level or grade tabs have been built.
        this.getPageCache().put("initTabPageFinished", "yes");
    }

    /**
     * Forwards the "openmulcapacityitemf7" operation to the child form of the active tab. The
     * child is found through the "rankstdcapentry_" cache key written when the tabs were built, so
     * the tabs must exist first. sendFormAction pushes the child's changes to the client.
     */
    private void openMulCapacityItemF7() {
        Tab ranktab = this.getControl("ranktab");
        // 当前职级
        String currGradeId = ranktab.getCurrentTab();
        IPageCache pageCache = this.getPageCache();
        String pageId = pageCache.get("rankstdcapentry_" + currGradeId);
        IFormView currGradeView = this.getView().getView(pageId);
        currGradeView.invokeOperation("openmulcapacityitemf7");
        // 重新渲染
        this.getView().sendFormAction(currGradeView);
    }

    /**
     * 按照操作结果刷新职级/职等分录
     *
     * @param operateKey  操作标识
     * @param currBaseOn  基于维度
     */
    private void refreshJobLevelGradeTabPageStatus(String operateKey, String currBaseOn) {
        // Returns early when no job is chosen or no ranges are found, leaving the child views
        // unchanged.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        // Each range's id must match the key used when the tab pages were built, or the cache
        // lookups below find no page id.
        List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        // 从页面缓存取出职级或职等下，所有子页标识
        IPageCache pageCache = this.getPageCache();

        DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");

        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String jobLevelGradeId = joblevelgrade.getString("id");
            if (null == jobLevelGradeId) {
                continue;
            }
            //职级或职等评估标准能力项适配分录
            String capentryCacheKey = "rankstdcapentry_" + jobLevelGradeId;
            String capentrypageId = pageCache.get(capentryCacheKey);
            IFormView capEntryView = this.getView().getView(capentrypageId);

            // submit switches the child to VIEW, unsubmit or unaudit switches it back to EDIT, and
            // any other operation key only re-renders it.
            if ("submit".equals(operateKey)) {
                capEntryView.setStatus(OperationStatus.VIEW);
            } else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                capEntryView.setStatus(OperationStatus.EDIT);
            }
            // 重新渲染
            this.getView().sendFormAction(capEntryView);

            // 职级或职等评估标准功分列规则分录
            for (int j = 0; j < realevaldim.size(); j++) {
                DynamicObject dynamicObject = realevaldim.get(j);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                // The level or grade id and the dimension id are joined with no separator, e.g.
                // level 12 and dimension 345 give "rankstdbehandlevelentry_12345".
                String behandlevelentryCacheKey = "rankstdbehandlevelentry_" + jobLevelGradeId + rootgroupid;
                String behandlevelentrypageId = pageCache.get(behandlevelentryCacheKey);
                IFormView behandlevelentryview = this.getView().getView(behandlevelentrypageId);

                if ("submit".equals(operateKey)) {
                    behandlevelentryview.setStatus(OperationStatus.VIEW);
                    // Besides the form status, the entryentity grid is disabled on submit and
                    // enabled again on unsubmit or unaudit.
                    behandlevelentryview.setEnable(Boolean.FALSE, "entryentity");
                } else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                    behandlevelentryview.setStatus(OperationStatus.EDIT);
                    behandlevelentryview.setEnable(Boolean.TRUE, "entryentity");
                }
                // 重新渲染
                this.getView().sendFormAction(behandlevelentryview);
            }

            // 职级或职等评估标准信息分录
            String evalschCacheKey = "rankstdevalsch_" + jobLevelGradeId;
            String evalschpageId = pageCache.get(evalschCacheKey);
            IFormView evalschview = this.getView().getView(evalschpageId);

            if ("submit".equals(operateKey)) {
                evalschview.setStatus(OperationStatus.VIEW);
            } else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                evalschview.setStatus(OperationStatus.EDIT);
            }
            // 重新渲染
            this.getView().sendFormAction(evalschview);
        }
    }

    /**
     * 职级或职等操作结果处理
     */
    private void confirmChangeAfterOpHandle(String currBaseOn) {
        // After a confirmed change, every per-dimension child and every evaluation-scheme child is
        // forced to VIEW regardless of operation key.
        setVisibleOnlyRead();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.getDynamicObject("job");
        // Uses the latest ranges rather than the current ones, so only pages for the latest ranges
        // are locked.
        List<DynamicObject> jobLevelGradeRanges = buildLatestJobLevelGradeRanges(currBaseOn);
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        DynamicObjectCollection realEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // With no real dimensions nothing is locked, including the evaluation-scheme pages.
        if (CollectionUtils.isEmpty(realEvalDimS)) {
            return;
        }
        for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
            DynamicObject joblevelgrade = jobLevelGradeRanges.get(i);
            String joblevelgradeid = joblevelgrade.getString("id");
            //评估标准的评估维度
            for (int j = 0; j < realEvalDimS.size(); j++) {
                DynamicObject realEvalDimSRow = realEvalDimS.get(j);
                DynamicObject realEvalDim = realEvalDimSRow.getDynamicObject("fbasedataid");
                Long rootgrouid = realEvalDim.getLong("id");

                // Uses the same key format as refreshJobLevelGradeTabPageStatus: prefix, then
                // level or grade id, then dimension id.
                String pageid = this.getPageCache()
                        .get("rankstdbehandlevelentry_" + joblevelgradeid + rootgrouid);
                IFormView capacityEntryView = this.getView().getView(pageid);
                capacityEntryView.setStatus(OperationStatus.VIEW);
                capacityEntryView.setEnable(Boolean.FALSE, "entryentity");
                // 重新渲染
                this.getView().sendFormAction(capacityEntryView);
            }
            //评估标准的评估信息
            String currevalschCacheKey = "rankstdevalsch_" + joblevelgradeid;
            String currevalschpageId = this.getPageCache().get(currevalschCacheKey);
            IFormView currevalschview = this.getView().getView(currevalschpageId);
            currevalschview.setStatus(OperationStatus.VIEW);
            // 重新渲染
            this.getView().sendFormAction(currevalschview);
        }
    }

    /**
     * 保存操作结果处理
     *
     * @param currBaseOn 基于维度
     */
    private void saveAfterOpHandle(String currBaseOn) {
        // 从父页面中找到列表视图
        IFormView parentView = this.getView().getParentView();
        // When audit is configured for this form id, the record is not reopened here.
        String formId = getView().getFormShowParameter().getFormId();
        if (HRBaseDataConfigUtil.getAudit(formId)) {
            return;
        }
        if (null != parentView) {
            Object pkId = this.getModel().getDataEntity(true).getPkValue();
            // The page id joins the parent page id, form id and primary key, e.g. parent "p1" and
            // pk 100 give "p1_tjga_rankstandardinfo_100", so each saved record reopens under its
            // own page id.
            String pageId = parentView.getPageId() + "_" + "tjga_rankstandardinfo"
                    + "_" + pkId;
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("tjga_rankstandardinfo");
            showParameter.setPkId(pkId);
            showParameter.setPageId(pageId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Flags the reopened form as shown right after a save.
            showParameter.setCustomParam("afterSave", "1");
            parentView.showForm(showParameter);
            this.getView().sendFormAction(parentView);
            // The edit page closes after the view page has been opened and pushed to the parent.
            this.getView().close();
        }
    }

    /**
     * Returns true when there is no creating org or no use org to compare with. Otherwise it
     * returns true only when the creating org's key string equals the use org id, and shows a tip
     * on mismatch. For example, createorg 100 and useorgId "200" give false.
     */
    private boolean checkUseOrg() {
        String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam("useorgId");
        DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
        // The use org passed in the form's custom parameters takes precedence; the model's useorg
        // field is used only when that parameter is absent.
        if (null == useOrgID && null != this.getModel().getValue("useorg")) {
            useOrgID = this.getModel().getDataEntity().getDynamicObject("useorg").getPkValue().toString();
        }
        if (null == createorg || HRStringUtils.isEmpty(useOrgID)) {
            // 如果为null,说明创建组织被清空了
            return true;
        } else {
            String createorgId = String.valueOf(createorg.getPkValue());
            if (!createorgId.equals(useOrgID)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("不能变更非本组织创建的数据。",
                                "RankStandardInfoEdit_22", "tdc-tjga-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean doValidate(String opKey, String currBaseOn) {
        // Only save, confirmchange, confirmchangenoaudit, change and submit are checked; every
        // other operation passes.
        if (!HRStringUtils.equals("save", opKey) && !HRStringUtils.equals("confirmchange", opKey)
                && !HRStringUtils.equals("confirmchangenoaudit", opKey) && !HRStringUtils.equals("change", opKey)
                && !HRStringUtils.equals("submit", opKey)) {
            return true;
        }
        if (HRStringUtils.equals("save", opKey)) {
            DynamicObjectCollection entityData = this.getModel().getEntryEntity("rankstdablentry");
            DynamicObjectCollection rankstdrentry = this.getModel().getEntryEntity("rankstdrentry");
            // On save, if either the ability entry or the explanation entry is empty, the entries
            // are rebuilt from the tabs before the checks run.
            if (CollectionUtils.isEmpty(entityData) || CollectionUtils.isEmpty(rankstdrentry)) {
                //刷新职级评估标准分录
                buildRankStdEntryByGradeTab(currBaseOn);
            }
        }
        boolean validResult = true;
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);

        // 校验必填项是否都有值
        String checkMandatoryMsg = validateFieldMandatory(opKey);
        if (checkMandatoryMsg != null) {
            this.getView().showTipNotification(checkMandatoryMsg);
            validResult = false;
        } else if (IRankStandardApplicationService.getInstance().checkIfDuplicateByNumber(rankStandardInfo)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString(
                            "“编码”、“创建组织” 的组合值与其他职级标准重复，请至少修改一项。", "RankStandardInfoEdit_8",
                            "tdc-tjga-formplugin", new Object[0]));
            validResult = false;
        } else if (IRankStandardApplicationService.getInstance().checkIfDuplicateByJob(rankStandardInfo)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("所选职位已经存在对应的职级标准。", "RankStandardInfoEdit_5",
                            "tdc-tjga-formplugin", new Object[0]));
            validResult = false;
        } else if (!validateJobLevelGradeScmAndEligibility(currBaseOn)) {
            validResult = false;
        } else if (this.getJobLevelGradeIndexMapFromCache().size() == 0) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39",
                                "tdc-tjga-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25",
                                "tdc-tjga-formplugin", new Object[0]));
            }
            validResult = false;
        }
        return validResult;
    }

/*
 * Drives the edit form for a rank standard, which binds a job to the level or grade range used for
 * its review-form entries. When the job changes, the form checks for a duplicate standard and
 * loads the job's range. It then either fills the form straight away or asks the user to confirm.
 * It also refills the job sequence, family, class and scheme fields, the summary texts and the
 * review entries, and it clears all of them when no usable job or range remains. Other helpers
 * cover mandatory-field checks, change-detection dialogs, read-only button visibility and the
 * rules that lock the sum-score column.
 */
/**
 * Form plugin that works on the page model and view. Several steps pass state between events
 * through the page cache under keys such as joboldvalue and levelgradenum.
 */
    /**
     * 对字段进行前端必录控制
     */
    private String validateFieldMandatory(String opKey) {
        // Stays null when neither the header check nor the entry check reports anything, so
        // callers read null as passing.
        String result = null;
        Optional<String> checkMainMandatoryMsg =
                ControlUtil.validateFieldMandatory(
                        getView(), Lists.newArrayList("number","name", "job"));
        if (checkMainMandatoryMsg.isPresent()) {
            result = checkMainMandatoryMsg.get();
        }
        // The review entry rankstdrentry is only checked for save, confirmchange and
        // confirmchangenoaudit. For any other operation the entry check gets a null key.
        String entryKey = null;
        if (HRStringUtils.equals("save", opKey)
                || HRStringUtils.equals("confirmchange", opKey)
                || HRStringUtils.equals("confirmchangenoaudit", opKey)) {
            entryKey = "rankstdrentry";
        }
        Optional<String> checkEntryMandatoryMsg =
                ControlUtil.validateEntryFieldMandatory(getView(), entryKey);
        if (checkEntryMandatoryMsg.isPresent()) {
            // Entry messages are appended after the header message on a new line. For example,
            // "Name is required" plus an entry message becomes a two-line result; an entry message
            // alone is returned as it is.
            result =
                    result == null
                            ? checkEntryMandatoryMsg.get()
                            : result + System.lineSeparator() + checkEntryMandatoryMsg.get();
        }
        return result;
    }

    /**
     * 校验是否有字段值发生修改
     *
     * @param currBaseOn 当前抽取岗位序列的依据
     */
    private boolean validateJobLevelGradeScmAndEligibility(String currBaseOn) {
        // One message list is shared by every check below. Whatever it holds is joined with line
        // separators into a single dialog. The callback key passed with the dialog names the
        // combination of changes that was found.
        List<String> dialogTipMsg = new ArrayList<>(4);
        // 岗位 序列 族 类 编码
        boolean isLevelGradeRangeChange =
                checkIfChangeJobLevelGradeScmAndRange(dialogTipMsg, currBaseOn);
        // 职级等级范围
        if (isLevelGradeRangeChange && whenLevelGradeRangeIsNull(dialogTipMsg, currBaseOn)) {
            // 如果职级为空，则直接返回
            return false;
        }
        // 测评维度
        boolean isEvalDimChange = checkIsChangeEvalDim(dialogTipMsg);
        // 任职资格
        boolean isCapacityItemChange = checkIfChangeCapacityItem(dialogTipMsg, currBaseOn);
        // If the level or grade range changed, the eligibility check is skipped. The outcome then
        // depends only on the dimension and capacity flags.
        if (isLevelGradeRangeChange) {
            // 有变更职级等级范围的时候
            if (!isEvalDimChange && !isCapacityItemChange) {
                if (!CollectionUtils.isEmpty(dialogTipMsg)) {
                    CommonFormService.showDialogTip(
                            String.join(System.lineSeparator(), dialogTipMsg),
                            this,
                            "joblevelgraderange");
                }
                // Returns false even when no dialog was shown, so a range change with no other
                // change always stops the caller.
                return false;
            }
            if (isEvalDimChange && isCapacityItemChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
                CommonFormService.showDialogTip(
                        String.join(System.lineSeparator(), dialogTipMsg),
                        this,
                        "levelGradeDimCapacityCallBack");
                return false;
            }
            if (isEvalDimChange && !isCapacityItemChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
                CommonFormService.showDialogTip(
                        String.join(System.lineSeparator(), dialogTipMsg),
                        this,
                        "levelGradeDimCallBack");
                return false;
            }
            if (isCapacityItemChange && !isEvalDimChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
                CommonFormService.showDialogTip(
                        String.join(System.lineSeparator(), dialogTipMsg),
                        this,
                        "levelGradeCapacityCallBack");
                return false;
            }
            // Reached only when a dimension or capacity change was found but the message list is
            // empty.
            return true;
        }
        // 无变更职级等级范围的时候
        boolean isEligibilityChange = checkIfChangeEligibility(dialogTipMsg, currBaseOn);
        // Nothing changed, so the caller may go on without a dialog.
        if (!isEligibilityChange && !isEvalDimChange && !isCapacityItemChange) {
            return true;
        }
        if (isEvalDimChange && isCapacityItemChange && isEligibilityChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "dimCapacityEligibilityCallBack");
            return false;
        }
        if (isEvalDimChange
                && !isCapacityItemChange
                && isEligibilityChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "dimEligibilityCallBack");
            return false;
        }
        if (isEvalDimChange
                && isCapacityItemChange
                && !isEligibilityChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "dimCapacityCallBack");
            return false;
        }
        if (!isEvalDimChange
                && isCapacityItemChange
                && isEligibilityChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "capacityEligibilityCallBack");
            return false;
        }
        if (isEvalDimChange
                && !isLevelGradeRangeChange
                && !isCapacityItemChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "dimCallBack");
            return false;
        }
        if (isCapacityItemChange && !isEvalDimChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "capacityItem");
            return false;
        }
        if (isEligibilityChange
                && !isCapacityItemChange
                && !isLevelGradeRangeChange
                && !isEvalDimChange && !CollectionUtils.isEmpty(dialogTipMsg)) {
            CommonFormService.showDialogTip(
                    String.join(System.lineSeparator(), dialogTipMsg),
                    this,
                    "eligibilityCallBack");
            return false;
        }
        // Also reached when some combination of changes was found but no message was collected. In
        // that case no branch above shows a dialog, and the method returns true.
        return true;
    }

    /**
     * 查看页面控制显示页签
     *
     */
    private void setVisibleOnlyRead() {
        // The read-only view always shows the three content panels and hides the paging, save,
        // confirm-change and add-item buttons. Which other buttons appear depends on the enable
        // and status values.
        getView()
                .setVisible(
                        Boolean.TRUE,
                        new String[] {
                                FLEXPANEL_BASEINFO, FLEXPANEL_JOB, FLEXPANEL_ELIGILIBITY
                        });
        String enable = getModel().getDataEntity().getString("enable");
        // Insert and history-version buttons appear only when enable is "1". Any other value, null
        // included, hides them.
        if (HRStringUtils.equals(enable, "1")) {
            getView()
                    .setVisible(
                            Boolean.TRUE, new String[] {BTN_INSERTDATA, BTN_HISVERSION});
        } else {
            getView()
                    .setVisible(
                            Boolean.FALSE, new String[] {BTN_INSERTDATA, BTN_HISVERSION});
        }
        getView()
                .setVisible(
                        Boolean.FALSE,
                        new String[] {
                                BTN_PREPAGE,
                                BTN_NEXTPAGE,
                                BTN_SAVE,
                                BTN_CONFIRMCHANGE,
                                BTN_ADDITEM
                        });
        Object status = getModel().getDataEntity().get("status");
        // The submit, unsubmit and audit bar items are shown and the main toolbar is refreshed
        // only for status "B". For other statuses this method leaves those items unchanged.
        if ("B".equals(status)) {
            getView()
                    .setVisible(
                            Boolean.TRUE, new String[] {"bar_submit", "bar_unsubmit", "bar_audit"});
            getView().updateView("tbmain");
        }
    }

    /**
     * 根据“是否评分”字段置灰“是否总分评估”字段
     *
     * @param currentRowIndex 审评表分录行号
     */
    private void setEnableWithIssumscore(int currentRowIndex) {
        // All row writes happen between beginInit and endInit. The entry grid is refreshed once
        // after the loop instead of once per row.
        getModel().beginInit();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("rankstdrentry");
        DynamicObject reviewformv;
        // Goes through every review row, but only the row at currentRowIndex has a scoring form
        // cleared. Example with rows 0–2 and currentRowIndex 1: row 0 has no form and is cleared,
        // row 1 has a scoring form and is cleared, and row 2 keeps its issumscore.
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject rowData = entryEntity.get(rowIndex);
            reviewformv = rowData.getDynamicObject("reviewformv");
            if (reviewformv == null) {
                // A row with no review form always has issumscore cleared, whatever row was
                // edited.
                getModel().setValue("issumscore", null, rowIndex);
            } else {
                // Rows whose review form is not scored get the empty sum-score value and are
                // locked. This method never unlocks a row.
                if (HRStringUtils.equals(reviewformv.getString("isscore"), ReviewFormIsScoreEnum.NO_SCORE.getValue())) {
                    getModel()
                            .setValue(
                                    "issumscore",
                                    IsSumScoreEnum.SUM_SCORE_EMPTY.getValue(),
                                    rowIndex);
                    getView().setEnable(Boolean.FALSE, rowIndex, "issumscore");
                } else if (currentRowIndex == rowIndex) {
                    getModel().setValue("issumscore", null, rowIndex);
                }
            }
        }
        getModel().endInit();
        getView().updateView("rankstdrentry");
    }

    /**
     * 是否发生了关联页面跳转
     * @return true 若是基于时间轴某条数据弹出编辑页面, 否则返回 false
     */
    private boolean isChangingPage() {
        String option = (String) getView().getFormShowParameter().getCustomParam("option");
        String fromPage = (String) getView().getFormShowParameter().getCustomParam("fromPage");
        // True only when the show parameters carry option "change" and fromPage "fromHisAction"
        // together. Either one alone gives false.
        return HRStringUtils.equals("change", option)
                && HRStringUtils.equals("fromHisAction", fromPage);
    }

    private void propertyChangeWithJob(DynamicObject oldValue) {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        // The job was cleared. The old job id is stored in the page cache and the user is asked to
        // confirm before anything is reset; the answer comes back under callback key "job".
        if (job == null) {
            getView().getPageCache().put(CACHE_KEY_JOBOLDVALUE, oldValue.getString("id"));
            getView()
                    .showConfirm(
                            ResManager.loadKDString(
                                    "切换职位后，将清除已填写的标准配置信息，是否确认切换？",
                                    "RankStandardInfoEdit_18", "tdc-tjga-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("job"));
            return;
        }
        LOGGER.info("oldValue:{}", oldValue);
        // A job that another rank standard already uses is rejected. The field goes back to the
        // old job through setValueNoChangedEvent, so the rest of this method is not run again.
        if (IRankStandardApplicationService.getInstance().checkIfDuplicateByJob(rankStandardInfo)) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString(
                                    "所选职位已经存在对应的职级标准。", "RankStandardInfoEdit_5", "tdc-tjga-formplugin",
                                    new Object[0]));
            ControlUtil.setValueNoChangedEvent(getView(), "job", oldValue);
            return;
        }
        // 当前选择依据：职级或职等
        String currBaseOn = buildCurrBaseOn();
        List<Map<String, Object>> jobLevelGradeRanges =
                buildLatestJobLevelGradeRangeMaps(currBaseOn);
        // A range was found. With no previous job the form is filled at once. Otherwise the old
        // job id is cached and filling waits for the "job" confirmation, because switching jobs
        // clears entries already entered.
        if (jobLevelGradeRanges != null && !jobLevelGradeRanges.isEmpty()) {
            if (oldValue == null) {
                setValueWithJob(currBaseOn);
            } else {
                getView().getPageCache().put(CACHE_KEY_JOBOLDVALUE, oldValue.getString("id"));
                getView()
                        .showConfirm(
                                ResManager.loadKDString(
                                        "切换职位后，将清除已填写的标准配置信息，是否确认切换？",
                                        "RankStandardInfoEdit_18", "tdc-tjga-formplugin",
                                        new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("job"));
            }
        } else {
            // The error text follows the basis. The level basis gets the missing level-range
            // message, and every other basis gets the grade-range message.
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                getView()
                        .showErrorNotification(
                                ResManager.loadKDString(
                                        "找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                                        "RankStandardInfoEdit_39", "tdc-tjga-formplugin",
                                        new Object[0]));
            } else {
                getView()
                        .showErrorNotification(
                                ResManager.loadKDString(
                                        "找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                                        "RankStandardInfoEdit_25", "tdc-tjga-formplugin",
                                        new Object[0]));
            }
            // With no range the selection is undone, so the job field never holds a job without a
            // range.
            ControlUtil.setValueNoChangedEvent(getView(), "job", oldValue);
        }
    }

    /**
     * Fills the form from the selected job. If the job is gone or no range can be built, it falls
     * back to clearing everything.
     */
    private void setValueWithJob(String currBaseOn) {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (job == null) {
            clearJobRelatedData();
            return;
        }
        JobLevelGradeRangeInfo jobLevelGradeRangeInfo =
                IJobService.getInstance().getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
        List<Map<String, Object>> jobLevelGradeRanges =
                buildLatestJobLevelGradeRangeMaps(buildCurrBaseOn());
        if (jobLevelGradeRanges != null && !jobLevelGradeRanges.isEmpty()) {
            // 岗位序列编码
            ControlUtil.setValueNoChangedEvent(
                    getView(), "jobscm", jobLevelGradeRangeInfo.getJobscm());
            // 岗位序列、岗位族、岗位类
            DynamicObject jobseq = jobLevelGradeRangeInfo.getJobseq();
            // Sequence, family and class are written to the model before setJobSeqfclassTxt runs.
            // That method reads them back from the data entity, so reversing the order would build
            // the text from stale values.
            ControlUtil.setValueNoChangedEvent(getView(), "jobseq", jobseq);
            DynamicObject jobfamily = jobLevelGradeRangeInfo.getJobfamily();
            ControlUtil.setValueNoChangedEvent(getView(), "jobfamily", jobfamily);
            DynamicObject jobclass = jobLevelGradeRangeInfo.getJobclass();
            ControlUtil.setValueNoChangedEvent(getView(), "jobclass", jobclass);
            // 岗位等级编码、岗位职等编码
            ControlUtil.setValueNoChangedEvent(
                    getView(), "joblevelscmv", jobLevelGradeRangeInfo.getJoblevelScmid());
            ControlUtil.setValueNoChangedEvent(
                    getView(), "jobgradescmv", jobLevelGradeRangeInfo.getJobgradeScmid());
            // 岗位序列、岗位族、岗位类txt字段
            setJobSeqfclassTxt();
            // 职级等级范围txt字段
            setGradeRangeTxt(jobLevelGradeRanges);
            // 审评表字段初始化
            initReviewEntryWithGrade(jobLevelGradeRanges);
        } else {
            clearJobRelatedData();
        }
    }

    private void setJobSeqfclassTxt() {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        DynamicObject jobseq = rankStandardInfo.getDynamicObject("jobseq");
        DynamicObject jobfamily = rankStandardInfo.getDynamicObject("jobfamily");
        DynamicObject jobclass = rankStandardInfo.getDynamicObject("jobclass");
        // Builds "sequence/family/class" from the names, with "-" for any empty part. Example:
        // sequence "R&D", no family, class "Tech" gives "R&D/-/Tech".
        String jobseqfclasstxt =
                (jobseq == null ? "-" : jobseq.getString("name"))
                        + "/"
                        + (jobfamily == null ? "-" : jobfamily.getString("name"))
                        + "/"
                        + (jobclass == null ? "-" : jobclass.getString("name"));
        ControlUtil.setValueNoChangedEvent(getView(), JOBSEQFCLASSTXT, jobseqfclasstxt);
    }

    private void setGradeRangeTxt(List<Map<String, Object>> jobLevelGradeRanges) {
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            return;
        }
        // Only the first and last entries are read, so the list is taken to be ordered from the
        // lowest to the highest level or grade. A single entry gives that name twice, as in
        // "P3-P3".
        Map<String, Object> jobLevelGradeFirst = jobLevelGradeRanges.get(0);
        Map<String, Object> jobLevelGradeLast = jobLevelGradeRanges.get(jobLevelGradeRanges.size() - 1);
        String jobGradeNameFirst;
        String jobGradeNameLast;
        // Each end uses the level name when there is one and otherwise the grade name. Example:
        // first {jobLevelName: "P3"} and last {jobGradeName: "G5"} give "P3-G5".
        jobGradeNameFirst =
                (String) (null == jobLevelGradeFirst.get("jobLevelName")
                        ? jobLevelGradeFirst.get("jobGradeName")
                        : jobLevelGradeFirst.get("jobLevelName"));
        jobGradeNameLast =
                (String) (null == jobLevelGradeLast.get("jobLevelName")
                        ? jobLevelGradeLast.get("jobGradeName")
                        : jobLevelGradeLast.get("jobLevelName"));
        String levelgraderangetxt = jobGradeNameFirst + "-" + jobGradeNameLast;
        getModel().setValue(LEVELGRADERANGETXT, levelgraderangetxt);
    }

    private void clearJobRelatedData() {
        DynamicObject job = getModel().getDataEntity().getDynamicObject("job");
        // Scheme, sequence, family and class are cleared only when the job itself is empty. When a
        // job is kept but has no range, those values stay and only the range-related data below is
        // reset.
        if (job == null) {
            getModel().setValue("jobscm", null);
            // 岗位序列、岗位族、岗位类
            getModel().setValue("jobseq", null);
            getModel().setValue("jobfamily", null);
            getModel().setValue("jobclass", null);
        }
        getModel().setValue("jobgradescmv", null);
        getModel().setValue("joblevelscmv", null);
        // 岗位序列、岗位族、岗位类txt字段
        ControlUtil.setValueNoChangedEvent(getView(), JOBSEQFCLASSTXT, null);
        // 职级等级范围txt字段
        getModel().setValue(LEVELGRADERANGETXT, null);
        // 任职条件
        getModel().setValue("eligilibityv", null);
        // 可参评职级数量缓存
        getView().getPageCache().put(CACHEKEY_LEVELGRADENUM, "0");
        // 明细层级1
        getModel().deleteEntryData("rankstdablentry");
        getView().updateView("rankstdablentry");
        // 明细层级2
        getModel().deleteEntryData("rankstdrentry");
        // 刷新
        getView().updateView("rankstdrentry");
    }

/*
 * Detects whether data the rank standard page refers to has changed since it was saved: the job's
 * level or grade range, the eligibility version, and the capacity item versions in the ability
 * entry. Each check method takes the shared dialogTipMsg list and the current basis code (level or
 * grade). When it finds a change it adds a localized message and returns true, so a caller can
 * gather every message into one prompt. Follow-up work is passed through the page cache under the
 * keys capacityItemIdMap, jobrefdimrefitem and eligilibityChangeType. buildCurrBaseOn resolves the
 * basis, and initRankstdrEntry prunes the standard detail rows and sets their defaults.
 */
    /**
     * 检查能力素质项是否发生变更，变更时缓存变更信息并添加提示
     */
    private boolean checkIfChangeCapacityItem(List<String> dialogTipMsg, String currBaseOn) {
        DynamicObjectCollection entityData = getModel().getEntryEntity("rankstdablentry");
        DynamicObjectCollection rankstdrentry = getModel().getEntryEntity("rankstdrentry");

        // When either entry is empty, the ability rows are rebuilt from the grade tab. A current
        // version whose stored basis differs from the system parameter returns false with no
        // message instead. If no current version exists (dyns is empty), the rebuild still goes
        // ahead.
        if (CollectionUtils.isEmpty(entityData) || CollectionUtils.isEmpty(rankstdrentry)) {
            String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject[] dyns = RankStandardRepository.queryRankStandards("basedon",
                    new QFilter[] { new QFilter("number", "=", dataEntity.get("number")),
                            new QFilter("iscurrentversion", "=", "1") });
            if (dyns.length != 0 && !StringUtils.pathEquals(dyns[0].getString("basedon"), basedon)) {
                return false;
            }

            // 重新构建明细以初始化数据
            this.buildRankStdEntryByGradeTab(currBaseOn);
            // The entry is read again because the rebuild replaces the model's rows; if it is
            // still empty there is nothing to compare.
            entityData = getModel().getEntryEntity("rankstdablentry");

            if (CollectionUtils.isEmpty(entityData)) {
                return false;
            }
        }

        // 根据能力项Boid，获取能力项最新版本id
        List<Long> itemBoids = entityData.stream().map(rowData -> rowData.getDynamicObject("capitemv").getLong("boid")).collect(Collectors.toList());
        DynamicObject[] capacityItemsLast = HbssRepository.queryCapacityItems(itemBoids);
        // Maps each capacity item boid to the sourcevid of its latest record. On a duplicate boid
        // the later record wins, so the last one returned by queryCapacityItems decides.
        Map<Long, Long> capacityItemIdMap = Arrays.stream(capacityItemsLast).collect(Collectors.toMap(item -> item.getLong("boid"), item -> item.getLong("sourcevid"), (oldValue, newValue) -> newValue));

        Map<Long, Map<Long, List<Long>>> jobrefdimrefitem = new HashMap<>(8);
        // 获取页面上的能力项
        for (int i = 0; i < entityData.size(); i++) {
            DynamicObject rowData = entityData.get(i);
            DynamicObject joblevelgrade;

            // 根据基准取职级或职等，为空的行跳过
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgrade = rowData.getDynamicObject("joblevel");
            } else {
                joblevelgrade = rowData.getDynamicObject("jobgrade");
            }
            if (null == joblevelgrade) {
                continue;
            }
            Long joblevelgradeid = joblevelgrade.getLong("id");

            DynamicObject rootgroup = rowData.getDynamicObject("rootgroup");
            Long rootgroupid = rootgroup.getLong("id");

            DynamicObject capacityItemPage = rowData.getDynamicObject("capitemv");
            // A row pointing at the current-version record compares by its sourcevid, otherwise by
            // its own id, so both sides are version ids; e.g. a historical record with id 501
            // compares 501 against the latest sourcevid.
            long capItemVidPage = capacityItemPage.getBoolean("iscurrentversion") ? capacityItemPage.getLong("sourcevid") : capacityItemPage.getLong("id");

            // 查看页面能力项与最新版本是否一致
            Long capItemVidLast = capacityItemIdMap.get(capacityItemPage.getLong("boid"));
            // A boid with no latest record, or with the same version, is not a change;
            // capItemVidLast is unboxed here for the comparison with the primitive long.
            if (capItemVidLast == null || capItemVidLast == capItemVidPage) {
                continue;
            }

            // 记录变更的能力项：职级/职等ID -> 维度大类ID -> 页面能力项版本ID集合
            if (jobrefdimrefitem.containsKey(joblevelgradeid)) {
                Map<Long, List<Long>> dimrefitem = jobrefdimrefitem.get(joblevelgradeid);
                if (dimrefitem.containsKey(rootgroupid)) {
                    List<Long> itemids = dimrefitem.get(rootgroupid);
                    itemids.add(capItemVidPage);
                } else {
                    List<Long> itemids = new ArrayList<>(8);
                    itemids.add(capItemVidPage);
                    dimrefitem.put(rootgroupid, itemids);
                }
            } else {
                Map<Long, List<Long>> dimrefitem = new HashMap<>(16);
                List<Long> itemids = new ArrayList<>(8);
                itemids.add(capItemVidPage);
                dimrefitem.put(rootgroupid, itemids);
                jobrefdimrefitem.put(joblevelgradeid, dimrefitem);
            }
        }

        // Both maps are stored Base64-serialized in the page cache so a later step on this page
        // can apply the update after the user confirms; capacityItemIdMap also holds items that
        // did not change.
        if (!CollectionUtils.isEmpty(jobrefdimrefitem)) {
            this.getView().getPageCache().put("capacityItemIdMap", SerializationUtils.serializeToBase64(capacityItemIdMap));
            this.getView().getPageCache().put("jobrefdimrefitem", SerializationUtils.serializeToBase64(jobrefdimrefitem));
            dialogTipMsg.add(ResManager.loadKDString("检测到“能力素质项”发生变更，将会更新发生变化的能力素质项，请重新确认能力素质项配置信息。", "RankStandardInfoEdit_12", "tdc-tjga-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * 检查申请资格是否变更
     */
    private Boolean checkIfChangeEligibility(List<String> dialogTipMsg, String currBaseOn) {
        DynamicObject rankStandardInfo = getModel().getDataEntity(true);
        DynamicObject eligibilityPage = rankStandardInfo.getDynamicObject("eligilibityv");
        // With no eligibility selected there is nothing to compare, so no message is added.
        if (TjgaObjectUtils.isEmpty(eligibilityPage)) {
            return false;
        }

        // Here iscurrentversion is read as a string and compared with "1"; the same
        // sourcevid-or-id rule as for capacity items picks the page's version id.
        long sourcevidPage = HRStringUtils.equals(eligibilityPage.getString("iscurrentversion"), "1") ?
                eligibilityPage.getLong("sourcevid") : eligibilityPage.getLong("id");

        // Only the fields needed for the chosen basis are loaded: the sourcevid plus each
        // eligibility entry's level or grade version.
        String properties;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            properties = "sourcevid,joblevelscmhr,eligibilityentry,eligibilityentry.joblevelvid";
        } else {
            properties = "sourcevid,jobgradescmhr,eligibilityentry,eligibilityentry.jobgradevid";
        }
        DynamicObject eligibilityLast = IEligibilityDomainService.getInstance().queryEligibilityByBoId(properties, eligibilityPage.getLong("boid"));
        // 版本不符
        if (sourcevidPage != eligibilityLast.getLong("sourcevid")) {

            DynamicObjectCollection eligibilityentry = eligibilityLast.getDynamicObjectCollection("eligibilityentry");
            // The latest levels or grades, with nulls dropped and sorted ascending by sequence, so
            // they line up by position with the page's indexed map; a missing entry collection
            // gives an empty list.
            List<DynamicObject> levelGradesLastest;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                levelGradesLastest = eligibilityentry == null ? new ArrayList<>() :
                        eligibilityentry.stream().map(dy -> dy.getDynamicObject("joblevelvid"))
                                .filter(Objects::nonNull)
                                .sorted(Comparator.comparing(jobGrade -> jobGrade.getInt("joblevelseq")))
                                .collect(Collectors.toList());
            } else {
                levelGradesLastest = eligibilityentry == null ? new ArrayList<>() :
                        eligibilityentry.stream().map(dy -> dy.getDynamicObject("jobgradevid"))
                                .filter(Objects::nonNull)
                                .sorted(Comparator.comparing(jobGrade -> jobGrade.getInt("jobgradeseq")))
                                .collect(Collectors.toList());
            }

            // Index-keyed levels or grades for the page, read back through
            // getJobLevelGradeIndexMapFromCache.
            Map<Integer, DynamicObject> jobLevelGradeIndexMap = this.getJobLevelGradeIndexMapFromCache();

            // A false result means the page range still fits the latest eligibility, so the change
            // type is cached as new. A true result caches delete, and the message tells the user
            // the selected eligibility will be removed.
            if (!this.isRangeChangedFromEligibility(jobLevelGradeIndexMap, levelGradesLastest)) {
                // 范围未变，更新申请资格
                this.getView().getPageCache().put(CACHE_KEY_ELIGILIBITYCHANGETYPE, "new");
                dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，将会更新申请资格配置信息。", "RankStandardInfoEdit_13", "tdc-tjga-formplugin", new Object[0]));
            } else {
                this.getView().getPageCache().put(CACHE_KEY_ELIGILIBITYCHANGETYPE, "delete");
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                    dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，和当前职位的职级范围不一致，将会删除所选的申请资格，请重新调整申请资格配置信息。", "RankStandardInfoEdit_42", "tdc-tjga-formplugin", new Object[0]));
                } else {
                    dialogTipMsg.add(ResManager.loadKDString("检测到“申请资格”发生变化，和当前职位的职等范围不一致，将会删除所选的申请资格，请重新调整申请资格配置信息。", "RankStandardInfoEdit_14", "tdc-tjga-formplugin", new Object[0]));
                }
            }

            // Any version mismatch returns true, whichever change type was cached.
            return true;
        }
        return false;
    }

    /**
     * 初始化明细：移除没有职级/职等的行，并设置默认评价方式
     */
    private void initRankstdrEntry() {
        DynamicObjectCollection rankstdrEntry = this.getModel().getEntryEntity("rankstdrentry");

        // Rows missing the level or grade version for the current basis are removed before the
        // loop, so rowIndex matches the remaining rows when cells are disabled.
        String currBaseOn = this.buildCurrBaseOn();
        List<DynamicObject> errorDatas;
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            errorDatas = rankstdrEntry.stream().filter(rowData -> rowData.getDynamicObject("joblevelv") == null).collect(Collectors.toList());
        } else {
            errorDatas = rankstdrEntry.stream().filter(rowData -> rowData.getDynamicObject("jobgradev") == null).collect(Collectors.toList());
        }

        rankstdrEntry.removeAll(errorDatas);

        for (int rowIndex = 0; rowIndex < rankstdrEntry.size(); rowIndex++) {
            DynamicObject rowData = rankstdrEntry.get(rowIndex);

            DynamicObject reviewformv = rowData.getDynamicObject("reviewformv");
            // A review form marked as not scoring disables the issumscore cell of that row; rows
            // with scoring forms keep the cell as it is.
            if (reviewformv != null && HRStringUtils.equals(reviewformv.getString("isscore"), ReviewFormIsScoreEnum.NO_SCORE.getValue())) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"issumscore"});
            }
            // Every kept row gets the evaluation-only-item way, replacing any earlier value.
            rowData.set("employeeevalway", EmployeeEvalWayEnum.EVALUATION_ONLY_ITEM.getValue());
        }

    }

    /**
     * Returns the form's basedon. When it is blank, the tjga system parameter is fetched, written
     * to the model and returned, so later calls read the stored value.
     */
    private String buildCurrBaseOn() {
        // 未设置基准时，取系统参数中的基准
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String currBaseOn = dataEntity.getString("basedon");

        if (StringUtils.isEmpty(currBaseOn)) {
            String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
            this.getModel().setValue("basedon", basedon);
            currBaseOn = basedon;
        }
        return currBaseOn;
    }

    /**
     * 检查职位的职级范围或职等范围是否发生变化，变化时添加提示信息
     */
    private boolean checkIfChangeJobLevelGradeScmAndRange(List<String> dialogTipMsg, String currBaseOn) {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        // Without a job there is no range to check, so no message is added.
        if (job == null) {
            return false;
        }

        // The range is built with the basis from buildCurrBaseOn, while field names and messages
        // below follow the currBaseOn argument. An empty result blocks configuration: a message is
        // added and true is returned.
        List<Map<String, Object>> levelGradeRangeLastest = this.buildLatestJobLevelGradeRangeMaps(this.buildCurrBaseOn());
        if (CollectionUtils.isEmpty(levelGradeRangeLastest)) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                dialogTipMsg.add(ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。", "RankStandardInfoEdit_39", "tdc-tjga-formplugin", new Object[0]));
            } else {
                dialogTipMsg.add(ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。", "RankStandardInfoEdit_25", "tdc-tjga-formplugin", new Object[0]));
            }
            return true;
        }

        DynamicObjectCollection rankstdrentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("rankstdrentry");
        // A different row count alone counts as a change, e.g. 5 latest entries against 4 rows.
        // Otherwise the rows are compared in order, each latest map against the row at the same
        // index.
        boolean rangeChanged = levelGradeRangeLastest.size() != rankstdrentry.size();//最新的数据的行数和之前标准数据的行数
        if (!rangeChanged) {
            for (int i = 0; i < rankstdrentry.size(); i++) {//遍历标准明细中的数据
                Map<String, Object> jobLevelGradeLast = levelGradeRangeLastest.get(i);//最新的职级配置
                DynamicObject row = rankstdrentry.get(i);
                if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {

                    DynamicObject jobLevelGradePage = row.getDynamicObject("joblevelv");
                    // 最新的版本，和页面展示的版本，职级ID以及seq不一样，视为范围变更
                    if ((Long) jobLevelGradeLast.get("jobLevelId") != jobLevelGradePage.getLong("id") ||
                            (Integer) jobLevelGradeLast.get("jobLevelSeq") != jobLevelGradePage.getInt("joblevelseq")) {
                        rangeChanged = true;
                        break;
                    }
                } else {
                    DynamicObject jobLevelGradePage =
                            row.getDynamicObject("jobgradev");
                    if ((Long) jobLevelGradeLast.get("jobGradeId") != jobLevelGradePage.getLong("id") ||
                            (Integer) jobLevelGradeLast.get("jobGradeSeq") != jobLevelGradePage.getInt("jobgradeseq")) {
                        rangeChanged = true;
                        break;
                    }

                }
            }
        }

        // One message per basis covers both the count difference and the positional mismatch.
        if (rangeChanged) {
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                dialogTipMsg.add(ResManager.loadKDString("检测到当前职位对应的“职级范围”发生变更，将会清空您已录入的部分信息，请重新确认标准配置及申请资格信息。", "RankStandardInfoEdit_40", "tdc-tjga-formplugin", new Object[0]));
            } else {
                dialogTipMsg.add(ResManager.loadKDString("检测到当前职位对应的“职等范围”发生变更，将会清空您已录入的部分信息，请重新确认标准配置及申请资格信息。", "RankStandardInfoEdit_7", "tdc-tjga-formplugin", new Object[0]));
            }
        }

        return rangeChanged;
    }

    /**
     * 比较最新职级/职等范围和标准/申请资格中的职级/职等范围是否一致，不一致时返回true
     */
    private boolean isRangeChangedFromEligibility(Map<Integer, DynamicObject> jobLevelGradeIndexMap, List<DynamicObject> levelGradesLastest) {
        // The map is keyed by position from 0, since the loop below reads it with get(i). The
        // result is true when the ranges differ.
        int jobLevelGradeNum = jobLevelGradeIndexMap.size();
        // 页面职位绑定的职等，超过版本获取的职等
        boolean rangeChanged = jobLevelGradeNum > levelGradesLastest.size();

        if (!rangeChanged) {
            // An empty page map returns true and is treated as a change.
            if (jobLevelGradeNum == 0) {
                return true;
            }
            // Latest entries whose id appears on the page are kept in latest order. Fewer hits
            // than page entries means some page level or grade has left the latest range.
            Set<Long> jobLevelGradeIds = jobLevelGradeIndexMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            List<DynamicObject> gradeRangeEli = new ArrayList<>();
            for (DynamicObject dynamicObject : levelGradesLastest) {
                if (jobLevelGradeIds.contains(dynamicObject.getLong("id"))) {
                    gradeRangeEli.add(dynamicObject);
                }
            }

            //标准页面的职级或职等不在最新的范围内，返回true变更职级/职等范围
            if (gradeRangeEli.size() < jobLevelGradeNum) {
                return true;
            }

            // The sequence field follows the resolved basis, which can write the system parameter
            // into the model if basedon is blank.
            String currBaseOn = this.buildCurrBaseOn();
            String seqFlag = "";
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                seqFlag = "joblevelseq";
            } else {
                seqFlag = "jobgradeseq";
            }

            // The filtered latest list and the page map are compared by position on id and
            // sequence; e.g. page {0: A, 1: B} against filtered [B, A] differs at index 0 and
            // returns true. Extra latest entries not on the page are ignored.
            for (int i = 0; i < jobLevelGradeNum; i++) {
                DynamicObject jobGradeLast = gradeRangeEli.get(i);
                DynamicObject jobGradePage = jobLevelGradeIndexMap.get(i);
                // 最新的版本，和页面展示的版本，职级ID以及seq不一样，视为范围变更
                if (jobGradeLast.getLong("id") != jobGradePage.getLong("id") ||
                        jobGradeLast.getInt(seqFlag) != jobGradePage.getInt(seqFlag)) {
                    rangeChanged = true;
                    break;
                }
            }
        }
        // False only when every page entry is found in the latest range in the same order with the
        // same sequence.
        return rangeChanged;
    }

/*
 * Keeps a rank standard record's "basedon" value in step with the system parameter of the same
 * name and rebuilds the record's level or grade data from the selected job. checkBaseDonChange
 * compares the two values and, on a mismatch, opens a dialog tagged with a callback flag;
 * callBackByBaseDonChange then handles that flag. It writes the system value into the record,
 * clears the entries and rebuilds the tabs from the job's latest ranges. Child tab views are found
 * through page-cache keys made from a level or grade id plus an evaluation-dimension id.
 * allDimChange empties those views, and isDataLoadFinished and checkChildDataLoadFinished poll
 * them until their models report loaded.
 */
/**
 * Edit plugin whose state is split between the data model and the page cache. Which of the row
 * references "joblevelv" or "jobgradev" is read always depends on whether the mode equals
 * BasedOnEnum.LEVEL.
 */
    /**
     * 检测职级评定参数设置是否变化
     *
     * @param opKey 操作标识
     * @return 未变化返回 true，已变化时弹出提示并返回 false
     */
    private boolean checkBaseDonChange(String opKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 当前职级评定参数
        String currBaseOn = dataEntity.getString("basedon");
        // 系统设置中的职级评定参数
        String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        // nullSafeEquals treats two nulls as equal, so the dialog appears only when the stored and
        // system values differ.
        if (!ObjectUtils.nullSafeEquals(currBaseOn, basedon)) {
            // The flag picks the close callback: "change" gives "checkBaseDonChangeHisCallBack";
            // save, submit and both confirm-change keys give "checkBaseDonChangeCallBack"; any
            // other key leaves it empty.
            String closeBackFlag = "";
            if (HRStringUtils.equals("change", opKey)) {
                closeBackFlag = "checkBaseDonChangeHisCallBack";
            }
            if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("confirmchange", opKey)
                    || HRStringUtils.equals("confirmchangenoaudit", opKey) || HRStringUtils.equals("submit", opKey)) {
                closeBackFlag = "checkBaseDonChangeCallBack";
            }
            String dialogTipMsg;
            // The message names the mode the record is moving to. A stored LEVEL value yields the
            // grade-based text (key _46), and any other stored value yields the level-based text
            // (_45).
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                dialogTipMsg = ResManager.loadKDString(
                        "检测到职级评定参数设置更改为“基于职等进行评定”，将会清空您已录入的部分信息，请重新调整标准配置信息。",
                        "RankStandardInfoEdit_46", "tdc-tjga-formplugin");
            } else {
                dialogTipMsg = ResManager.loadKDString(
                        "检测到职级评定参数设置更改为“基于职级进行评定”，将会清空您已录入的部分信息，请重新调整标准配置信息。",
                        "RankStandardInfoEdit_45", "tdc-tjga-formplugin");
            }
            // Joining a single string returns it unchanged. Returning false tells the caller to
            // stop the operation until the dialog callback has run.
            CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this, closeBackFlag);
            return false;
        }
        return true;
    }

    /**
     * 职级评定参数变化提示关闭后的处理：同步参数并按新参数重建职等职级页签
     *
     * @param actionId 回调标识
     */
    private void callBackByBaseDonChange(String actionId) {
        // 当前职级评定参数
        String currBaseOn = this.getModel().getDataEntity().getString("basedon");
        // 系统设置中的职级评定参数
        String basedon = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        // The record is overwritten with the system value before any branch. This happens even
        // when a later return leaves the entries untouched.
        this.getModel().setValue("basedon", basedon);
        // On the "change" path, ranges are checked before anything is cleared. If the job has
        // none, only a dialog is shown and "change" is re-invoked, so the entries keep their old
        // values.
        if (HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
            // 当前基本信息下选择的岗位信息对应的等级等级范围
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject job = dataEntity.getDynamicObject("job");
            if (null == job) {
                return;
            }
            // 岗位对应的等级等级范围(岗位维护的)
            List<Map<String, Object>> jobLevelGradeRanges = buildLatestJobLevelGradeRangeMaps(buildCurrBaseOn());
            if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
                if (BasedOnEnum.LEVEL.getCode().equals(basedon)) {
                    CommonFormService.showDialogTip(
                            ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                                    "RankStandardInfoEdit_39", "tdc-tjga-formplugin"),
                            this, "");
                } else {
                    CommonFormService.showDialogTip(
                            ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                                    "RankStandardInfoEdit_25", "tdc-tjga-formplugin"),
                            this, "");
                }
                this.getView().invokeOperation("change");
                return;
            }
        }
        // 当前基本信息下选择的岗位信息对应的等级等级范围
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject job = dataEntity.getDynamicObject("job");
        if (null == job) {
            return;
        }
        // 岗位对应的等级等级范围(岗位维护的)
        List<Map<String, Object>> jobLevelGradeRanges = buildLatestJobLevelGradeRangeMaps(buildCurrBaseOn());

        // 清空原有录入值
        this.getModel().deleteEntryData("rankstdablentry");
        this.getModel().deleteEntryData("rankstdrentry");
        // The values are set through ControlUtil.setValueNoChangedEvent rather than
        // model.setValue.
        ControlUtil.setValueNoChangedEvent(this.getView(), "isweighton", false);
        ControlUtil.setValueNoChangedEvent(this.getView(), "eligilibityv", null);
        this.getView().updateView("rankstdablentry");
        this.getView().updateView("rankstdrentry");
        // The model is marked unmodified so that this clearing does not count as a user edit.
        this.getModel().setDataChanged(false);

        // This branch is reached only for the non-"change" flag, since the "change" path already
        // returned on empty ranges. It uses a notification rather than a dialog and clears the
        // evaluation dimension before reloading the tabs.
        if (jobLevelGradeRanges == null || jobLevelGradeRanges.isEmpty()) {
            // 如果职等职级为空，把评定维度置空，清空按照等级等级分组的页签
            if (BasedOnEnum.LEVEL.getCode().equals(basedon)) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                                        "RankStandardInfoEdit_39", "tdc-tjga-formplugin"));
            } else {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                                        "RankStandardInfoEdit_25", "tdc-tjga-formplugin"));
            }

            // 清空评定维度
            ControlUtil.setValueNoChangedEvent(this.getView(), "evaldim", null);
            // 根据职级评定配置，重新加载职等职级页签
            reloadJobLevelGradeTabData(basedon);
            return;
        }

        // 设置职等职级范围
        setGradeRangeTxt(jobLevelGradeRanges);
        // 根据岗位的职等职级范围，初始化评定分录
        initReviewEntryWithGrade(jobLevelGradeRanges);

        // A loading mask surrounds the tab rebuild and is removed right after it.
        this.getView().showLoading(new LocaleString());
        // 根据新的职级评定配置，刷新职等职级页签
        rebuildJobLevelGradeTab(jobLevelGradeRanges, basedon);
        this.getView().hideLoading();

        // Re-invoking "change" lets the original operation run again against the record, which now
        // matches the system setting.
        if (HRStringUtils.equals("checkBaseDonChangeHisCallBack", actionId)) {
            this.getView().invokeOperation("change");
        }

    }

    /**
     * 评定维度修改事件处理
     *
     * @param oldRealEvalDimIdS 修改前的评定维度id
     */
    private void allDimChange(List<Long> oldRealEvalDimIdS) {
        // The caller must capture oldRealEvalDimIdS, usually through buildOldRealEvalDimIdS,
        // before "realevaldim" changes. This method reads only the new value from the model.
        String currBaseOn = buildCurrBaseOn();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection newRealEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        // 评定维度全部删除的情况
        if (CollectionUtils.isEmpty(newRealEvalDimS) && !CollectionUtils.isEmpty(oldRealEvalDimIdS)) {
            // Ids come from the current "rankstdrentry" rows, because the child tab keys were
            // built from those ids.
            List<DynamicObject> jobLevelGradeRanges = buildCurrJobLevelGradeRanges(currBaseOn);
            IPageCache pageCache = this.getView().getPageCache();
            for (int i = 0; i < jobLevelGradeRanges.size(); i++) {
                DynamicObject currleveljobgrade = jobLevelGradeRanges.get(i);
                Long currleveljobgradeid = currleveljobgrade.getLong("id");

                for (int j = 0; j < oldRealEvalDimIdS.size(); j++) {
                    Long dimId = oldRealEvalDimIdS.get(j);
                    // Ids are concatenated with no separator. For example, grade id 12 and
                    // dimension id 345 give the key "rankstdbehandlevelentry_12345".
                    String behandlevelentrypageid = pageCache
                            .get("rankstdbehandlevelentry_" + currleveljobgradeid + dimId);
                    // If no view is returned for the cached page id, that tab is skipped.
                    IFormView behandlevelentryview = this.getView().getView(behandlevelentrypageid);
                    if (null != behandlevelentryview) {
                        // 清空单页签下的录入项
                        behandlevelentryview.getModel().deleteEntryData("entryentity");
                        behandlevelentryview.getModel().setValue("mulcapacityitem", null);
                        behandlevelentryview.updateView("entryentity");
                        behandlevelentryview.setVisible(false, "firstdimnamecontainer");
                        // 需要通知主页面刷新
                        this.getView().sendFormAction(behandlevelentryview);
                    }
                }
            }
        }

    }

    /**
     * Collects the "fbasedataid" id of each multi-select row in order and keeps duplicates. An
     * empty field yields an empty list. Every row must hold a base-data object, or getLong is
     * called on null.
     */
    private List<Long> buildOldRealEvalDimIdS() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection oldRealEvalDimS = dataEntity.getDynamicObjectCollection("realevaldim");
        List<Long> oldRealEvalDimIdS = new ArrayList<>(oldRealEvalDimS.size());
        for (int i = 0; i < oldRealEvalDimS.size(); i++) {
            DynamicObject dyn = oldRealEvalDimS.get(i);
            DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
            oldRealEvalDimIdS.add(dim.getLong("id"));
        }
        return oldRealEvalDimIdS;
    }

    /**
     * 检测单页签data的加载情况，未加载完成时轮询等待
     *
     * @param currBaseOn 职级评定参数
     * @return 加载完成标识
     */
    private boolean checkChildDataLoadFinished(String currBaseOn) {
        // Polls on the current thread every 500 ms. The loop ends only when isDataLoadFinished
        // returns true or the sleep is interrupted.
        boolean dataLoadFinished;
        dataLoadFinished = isDataLoadFinished(currBaseOn);
        // 如果这时的数据还没加载完，就下沉监控
        while (false == dataLoadFinished) {
            // The loading mask is shown again on each pass while children are still loading.
            this.getView().showLoading(new LocaleString());
            // 睡眠500
            try {
                Thread.sleep(500);
            } catch (InterruptedException interruptedException) {
                LOGGER.error("checkChildDataLoadFinished", interruptedException);
                // An interruption is logged and rethrown as KDBizException carrying the
                // interruption's message.
                throw new KDBizException(interruptedException.getMessage());
            }
            dataLoadFinished = isDataLoadFinished(currBaseOn);
        }
        // 数据加载完成，直接往下跑就行
        this.getView().hideLoading();
        // This is always true when reached, because the loop exits only on true.
        return dataLoadFinished;
    }

    /**
     * 判断子页面的加载情况
     *
     * @param currBaseOn 职级评定参数
     * @return 加载完成标识
     */
    private boolean isDataLoadFinished(String currBaseOn) {
        // Starts as true, so an empty "rankstdrentry", or children with no cached view, count as
        // loaded.
        boolean dataLoadFinished = true;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IPageCache pageCache = this.getPageCache();
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            // Every row must hold the reference that matches the mode, otherwise getLong is called
            // on null.
            Long joblevelgradevId = joblevelgradev.getLong("id");
            DynamicObjectCollection realevaldim = dataEntity.getDynamicObjectCollection("realevaldim");
            for (int j = 0; j < realevaldim.size(); j++) {
                DynamicObject dynamicObject = realevaldim.get(j);
                DynamicObject rootgroup = dynamicObject.getDynamicObject("fbasedataid");
                Long rootgroupid = rootgroup.getLong("id");
                // Uses the same key scheme as allDimChange: prefix, then the level or grade id,
                // then the dimension id, with no separator.
                String currbehandlevelentryCacheKey = "rankstdbehandlevelentry_" + joblevelgradevId + rootgroupid;
                String currbehandlevelentrypageId = pageCache.get(currbehandlevelentryCacheKey);
                IFormView currbehandlevelentryview = this.getView().getView(currbehandlevelentrypageId);
                if (null != currbehandlevelentryview) {
                    IDataModel currbehandlevelentrymodel = currbehandlevelentryview.getModel();
                    boolean dataLoaded = currbehandlevelentrymodel.isDataLoaded();
                    if (false == dataLoaded) {
                        dataLoadFinished = false;
                        // The first unloaded dimension tab ends the dimension loop, and the check
                        // below returns false at once.
                        break;
                    }
                }
            }
            if (false == dataLoadFinished) {
                return dataLoadFinished;
            }
            // Each row also has one evaluation-scheme child, keyed only by the level or grade id,
            // for example "rankstdevalsch_12".
            String currevalschCacheKey = "rankstdevalsch_" + joblevelgradevId;
            String currevalschpageId = pageCache.get(currevalschCacheKey);
            IFormView currevalschview = this.getView().getView(currevalschpageId);
            if (null != currevalschview) {
                IDataModel currevalschmodel = currevalschview.getModel();
                boolean dataLoaded = currevalschmodel.isDataLoaded();
                if (false == dataLoaded) {
                    dataLoadFinished = false;
                }
                if (false == dataLoadFinished) {
                    return dataLoadFinished;
                }
            }
        }
        return dataLoadFinished;
    }

    /**
     * 当该岗位的职等职级信息为空时的处理
     *
     * @param dialogTipMsg 前面已经提示过的传入的dialog提示信息
     * @param currBaseOn   确认本次要走的是职级还是职等
     * @return 职等职级信息为空时返回 true
     */
    private boolean whenLevelGradeRangeIsNull(List<String> dialogTipMsg, String currBaseOn) {
        // Both lookups use buildCurrBaseOn(), while the currBaseOn parameter only selects which
        // error message is shown.
        List<DynamicObject> currLevelGradeRange = buildCurrJobLevelGradeRanges(buildCurrBaseOn());
        List<DynamicObject> levelGradeRangeLastest = buildLatestJobLevelGradeRanges(buildCurrBaseOn());
        // No rows and no job ranges gives an error notification and true. Existing rows with no
        // job ranges shows the passed messages, if any, in a dialog with callback
        // "joblevelgraderange" and returns true. Ranges on the job give false.
        if (CollectionUtils.isEmpty(currLevelGradeRange) && CollectionUtils.isEmpty(levelGradeRangeLastest)) {
            // 基于职级
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到所选职位对应的职级范围，无法进行职级标准配置，请先维护职位的职级范围。",
                                        "RankStandardInfoEdit_39", "tdc-tjga-formplugin"));
            }
            // 基于职等
            else {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("找不到所选职位对应的职等范围，无法进行职级标准配置，请先维护职位的职等范围。",
                                        "RankStandardInfoEdit_25", "tdc-tjga-formplugin"));
            }
            return true;
        }
        if (CollectionUtils.isEmpty(levelGradeRangeLastest)) {
            if (!CollectionUtils.isEmpty(dialogTipMsg)) {
                CommonFormService.showDialogTip(String.join(System.lineSeparator(), dialogTipMsg), this,
                        "joblevelgraderange");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns one element per "rankstdrentry" row in row order. An element is null when that row
     * lacks the reference for the mode.
     */
    private List<DynamicObject> buildCurrJobLevelGradeRanges(String currBaseOn) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rankstdrentry = dataEntity.getDynamicObjectCollection("rankstdrentry");
        List<DynamicObject> jobLevelGradeRanges = new ArrayList<>(rankstdrentry.size());
        for (int i = 0; i < rankstdrentry.size(); i++) {
            DynamicObject row = rankstdrentry.get(i);
            DynamicObject joblevelgradev;
            if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
                joblevelgradev = row.getDynamicObject("joblevelv");
            } else {
                joblevelgradev = row.getDynamicObject("jobgradev");
            }
            jobLevelGradeRanges.add(joblevelgradev);
        }
        return jobLevelGradeRanges;
    }

    @SuppressWarnings("unchecked")
    private List<DynamicObject> buildLatestJobLevelGradeRanges(String currBaseOn) {
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (null == job) {
            return new ArrayList<>(1);
        }
        List<DynamicObject> levelGradeRangeLastest;
        JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IJobService.getInstance()
                .getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJoblevelRanges();
        } else {
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJobgradeRanges();
        }
        if (null == levelGradeRangeLastest) {
            levelGradeRangeLastest = new ArrayList<>(1);
        }
        return levelGradeRangeLastest;
    }

    /**
     * 岗位对应的等级范围，按 Map 返回
     *
     * @param currBaseOn 职级评定参数
     * @return 岗位的职级或职等范围
     */
    private List<Map<String, Object>> buildLatestJobLevelGradeRangeMaps(String currBaseOn) {
        // Same lookup as buildLatestJobLevelGradeRanges, but it reads the map-based list getters.
        // callBackByBaseDonChange passes this result to the range text, entry initialisation and
        // tab rebuild.
        DynamicObject rankStandardInfo = this.getModel().getDataEntity(true);
        DynamicObject job = rankStandardInfo.getDynamicObject("job");
        if (null == job) {
            return new ArrayList<>(1);
        }
        List<Map<String, Object>> levelGradeRangeLastest;
        JobLevelGradeRangeInfo jobLevelGradeRangeInfo = IJobService.getInstance()
                .getJobLevelGradeRangeInfoByJobId(job.getLong("id"));
        if (BasedOnEnum.LEVEL.getCode().equals(currBaseOn)) {
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJoblevelRangesList();
        } else {
            levelGradeRangeLastest = jobLevelGradeRangeInfo.getJobgradeRangesList();
        }
        if (null == levelGradeRangeLastest) {
            levelGradeRangeLastest = new ArrayList<>(1);
        }
        return levelGradeRangeLastest;
    }
}
