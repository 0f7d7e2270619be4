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
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.service.CapacityService;
import kd.tdc.tjga.business.domain.baseconfig.HbssRepository;
import kd.tdc.tjga.common.entity.DimParamInfo;
import kd.tdc.tjga.common.entity.EvalSchParamInfo;
import kd.tdc.tjga.common.entity.ItemRefParamInfo;
import kd.tdc.tjga.common.enums.BasedOnEnum;

/**
 * Form plugin whose helpers below are private and are driven from property-change handling on
 * "job", "realevaldim" and "evaldim"; it also registers as an F7 selection listener.
 */
public final class RankStandardInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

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
				DynamicObject dynamicObject = (DynamicObject) realevaldim.get(j);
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
						DynamicObject row = (DynamicObject) entry.get(j);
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
				model.setValue("jobgradev", evalSchParamInfo.getCurrGradeId(), i);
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
			DynamicObject dyn = (DynamicObject) currevaldims.get(i);
			DynamicObject dim = dyn.getDynamicObject("fbasedataid");
			currevaldimids.add(dim.getLong("id"));
		}

		List<Long> oldevaldimids = new ArrayList<>(oldevaldims.size());//原先的维度信息
		for (int i = 0; i < oldevaldims.size(); i++) {
			DynamicObject dyn = (DynamicObject) oldevaldims.get(i);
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
			DynamicObject dyn = (DynamicObject) currevaldims.get(i);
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
					// This return leaves the whole method, so the grades after this one are not
					// processed.
					return;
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
			DynamicObject selectRow = (DynamicObject) realEvalDimS.get(i);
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
						DynamicObject dyn = (DynamicObject) allevaldims.get(i);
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
			DynamicObject dyn = (DynamicObject) realEvalDimS.get(i);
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
			DynamicObject dyn = (DynamicObject) allevaldims.get(i);
			DynamicObject dim = (DynamicObject) dyn.get("fbasedataid");
			ComboItem item = new ComboItem();
			item.setValue(String.valueOf(dim.getPkValue()));
			item.setCaption(new LocaleString(dim.getString("name")));
			comboItems.add(item);
		}
		mulEdit.setComboItems(comboItems);

		final StringBuilder evaldimvalue = new StringBuilder();
		for (int i = 0; i < realEvalDimS.size(); i++) {
			DynamicObject dyn = (DynamicObject) realEvalDimS.get(i);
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

}
