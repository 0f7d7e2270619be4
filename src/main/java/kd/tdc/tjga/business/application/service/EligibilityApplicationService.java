/*
 * Recomputes the exception flag of every eligibility record. Each record is checked against the
 * current system "basedon" parameter and against the number of levels or grades in its scheme.
 * Only records whose flag changes are saved, in one batch.
 */
package kd.tdc.tjga.business.application.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.IJobRepository;
import kd.tdc.tjga.common.enums.BasedOnEnum;

/**
 * 任职资格条件应用服务（实体 tjga_eligibility）
 */
public class EligibilityApplicationService {

    private static final HRBaseServiceHelper ELIGIBILITY_HELPER = new HRBaseServiceHelper("tjga_eligibility");

    /**
     * 更新任职资格条件是否存在异常（isexistexception："1" 异常，"0" 正常）：评定基于与系统参数不一致，
     * 或方案现有的职级（职等）数与条件配置行数不一致时为异常；只保存标识有变化的记录
     */
    public void updateEligibilityIsExistException() {
        // String.valueOf turns a null parameter into the text "null", which is then compared with
        // each record's value.
        String basedOn = String.valueOf(ExternalService.getSystemParam("tjga", "basedon"));
        DynamicObject[] eligibilities = ELIGIBILITY_HELPER.query("", new QFilter[0]);
        List<DynamicObject> changed = new ArrayList<>(eligibilities.length);
        for (DynamicObject eligibility : eligibilities) {
            String flag = isException(eligibility, basedOn) ? "1" : "0";
            if (!flag.equals(eligibility.getString("isexistexception"))) {
                eligibility.set("isexistexception", flag);
                changed.add(eligibility);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A record is an exception when its basis differs from the system one, or when its scheme's
     * level or grade count differs from its entry row count.
     */
    private static boolean isException(DynamicObject eligibility, String basedOn) {
        String recordBasedOn = eligibility.getString("basedon");
        if (!basedOn.equals(recordBasedOn)) {
            return true;
        }
        // A level basis reads the level scheme, and any other basis reads the grade scheme. For
        // example, a grade scheme with 5 grades and a record with 4 entry rows is flagged as an
        // exception.
        DynamicObject[] items = BasedOnEnum.LEVEL.getCode().equals(recordBasedOn)
                ? IJobRepository.queryJobLevelByScmId(eligibility.getLong("joblevelscmhr.id"))
                : IJobRepository.queryJobGradeByScmId(eligibility.getLong("jobgradescmhr.id"));
        // A null query result counts as zero items, so a record with no entry rows then counts as
        // normal.
        int itemCount = items == null ? 0 : items.length;
        return itemCount != eligibility.getDynamicObjectCollection("eligibilityentry").size();
    }
}
