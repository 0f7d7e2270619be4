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

/**
 * Implementing BeforeF7SelectListener lets this one instance receive the lookup events of every
 * field that registerListener wires to it: job, eligilibityv, reviewformv and the numbered grade
 * fields.
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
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
			List<Map<String, Object>> jobLevelGradeRanges = buildLatestJobLevelGradeRangesNew(buildCurrBaseOn());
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
			doSomthingWhenJobNull();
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
				List<Map<String, Object>> latestJobLevelGradeRanges = buildLatestJobLevelGradeRangesNew(currBaseOn);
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
}
