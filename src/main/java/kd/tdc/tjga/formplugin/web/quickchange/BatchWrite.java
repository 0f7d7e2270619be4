/*
 * Form plugin for the dialog where one set of adjustment values is entered for a batch
 * grade-and-level change. Choosing a job fills the grade and level schemes and locks them when the
 * job defines them. The grade and level pickers are limited to the job's range. On "ok", an
 * all-empty form is refused; otherwise the filled values are returned to the parent view and the
 * dialog closes. Field names are repeated as literals in every method, so renaming a field means
 * changing each of them.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.tjga.business.application.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;

public final class BatchWrite extends AbstractFormPlugin implements BeforeF7SelectListener, QuickChangeConstants {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The listener is registered on hrbu too, but beforeF7Select acts only on jobgrade and
        // joblevel, so the HR unit picker keeps its unfiltered list.
        BasedataEdit hrbu = this.getControl("hrbu");
        hrbu.addBeforeF7SelectListener(this);

        BasedataEdit jobGrade = this.getControl("jobgrade");
        jobGrade.addBeforeF7SelectListener(this);
        BasedataEdit jobLevel = this.getControl("joblevel");
        jobLevel.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        // 岗位职级档位、岗位职等档位按岗位的档位范围过滤并排序
        if ("jobgrade".equals(name) || "joblevel".equals(name)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject jobObj = dataEntity.getDynamicObject("job");
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            String scmName = "jobgrade".equals(name) ? "jobgradescm" : "joblevelscm";
            DynamicObject scmObj = dataEntity.getDynamicObject(scmName);
            String lowJobIdKey = "jobgrade".equals(name) ? "lowjobgrade.id" : "lowjoblevel.id";
            String highJobIdKey = "jobgrade".equals(name) ? "highjobgrade.id" : "highjoblevel.id";
            String sortKey = "jobgrade".equals(name) ? "jobgrade_seq" : "joblevel_seq";
            String sortStr = "jobgrade".equals(name) ? "jobgradeseq asc" : "joblevelseq asc";
            List<Long> ids = formService.getGradeOrLevelRangeIds(jobObj, lowJobIdKey, highJobIdKey, sortKey, scmObj);
            // The list is limited to the ids the service returns for the current job and scheme,
            // and sorted ascending by the sequence field.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", ids));
            formShowParameter.getListFilterParameter().setOrderBy(sortStr);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only a change of job re-derives the schemes, using the first entry of the change set.
        if ("job".equals(name)) {
            ChangeData[] changeDataArr = args.getChangeSet();
            Object newValue = changeDataArr[0].getNewValue();
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            Long jobGradeScmId = formService.getJobGradeOrLevelScm((DynamicObject) newValue, "jobgradescm");
            // A scheme id of 0 means the job supplies none, so the field stays editable for manual
            // entry; any other id locks it. setValue writes the id either way, replacing any
            // earlier choice.
            Boolean gradeScmEnable = jobGradeScmId == 0 ? Boolean.TRUE : Boolean.FALSE;
            this.getView().setEnable(gradeScmEnable, "jobgradescm");
            this.getModel().setValue("jobgradescm", jobGradeScmId);

            Long jobLevelScmId = formService.getJobGradeOrLevelScm((DynamicObject) newValue, "joblevelscm");
            Boolean levelScmEnable = jobLevelScmId == 0 ? Boolean.TRUE : Boolean.FALSE;
            this.getView().setEnable(levelScmEnable, "joblevelscm");
            this.getModel().setValue("joblevelscm", jobLevelScmId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        // Guard for the "ok" operation: setCancel stops it, so the dialog stays open with the
        // message.
        if ("ok".equals(opKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Object changeType = dataEntity.get("changetype");
            Object changeEffectDate = dataEntity.get("changeeffdate");
            Object hrBu = dataEntity.get("hrbu");
            Object job = dataEntity.get("job");
            Object jogGradeScm = dataEntity.get("jobgradescm");
            Object jobGrade = dataEntity.get("jobgrade");
            Object jobLevelScm = dataEntity.get("joblevelscm");
            Object jobLevel = dataEntity.get("joblevel");
            Object changeReason = dataEntity.get("changereason");
            // All nine adjustment fields are checked; filling any single one is enough to proceed.
            if (CommUtils.allObjectNull(changeType, changeEffectDate, hrBu, job,
                    jogGradeScm, jobGrade, jobLevelScm, jobLevel, changeReason)) {
                // 请至少填写一项调整信息。
                String confirmStr = ResManager.loadKDString("请至少填写一项调整信息。", "BatchWrite_1", "tdc-tjga-formplugin");
                this.getView().showMessage(confirmStr);
                args.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("ok".equals(operateKey)) {
            // Only non-empty fields are put, so the parent sees a key only for values the user
            // filled. Basedata fields are returned as ids and plain fields as values. At most ten
            // keys are put, below the resize threshold of 12 for a capacity of 16.
            Map<String, Object> returnDataMap = new HashMap<>(16);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (!HRObjectUtils.isEmpty(dataEntity.get("changetype"))) {
                returnDataMap.put("changetype", dataEntity.get("changetype"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("changeeffdate"))) {
                returnDataMap.put("changeeffdate", dataEntity.get("changeeffdate"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("hrbu"))) {
                returnDataMap.put("hrbu", dataEntity.get("hrbu.id"));
            }
            if (!HRObjectUtils.isEmpty(dataEntity.get("job"))) {
                returnDataMap.put("job", dataEntity.get("job.id"));
                DynamicObject jobObj = dataEntity.getDynamicObject("job");
                // Choosing a job also returns the sequence/family/class label derived from it,
                // under "seqfamclass", a key with no matching form field.
                returnDataMap.put("seqfamclass", new BatchChangeGradeLevelFormService().getAfterSeqFailyClass(jobObj));
            }

            if (!HRObjectUtils.isEmpty(dataEntity.get("jobgradescm"))) {
                returnDataMap.put("jobgradescm", dataEntity.get("jobgradescm.id"));
            }

            if (!HRObjectUtils.isEmpty(dataEntity.get("jobgrade"))) {
                returnDataMap.put("jobgrade", dataEntity.get("jobgrade.id"));
            }

            if (!HRObjectUtils.isEmpty(dataEntity.get("joblevelscm"))) {
                returnDataMap.put("joblevelscm", dataEntity.get("joblevelscm.id"));
            }

            if (!HRObjectUtils.isEmpty(dataEntity.get("joblevel"))) {
                returnDataMap.put("joblevel", dataEntity.get("joblevel.id"));
            }

            if (!HRObjectUtils.isEmpty(dataEntity.get("changereason"))) {
                returnDataMap.put("changereason", dataEntity.get("changereason"));
            }

            this.getView().returnDataToParent(returnDataMap);
            this.getView().close();
        }
    }

}
