/*
 * Validates imported batch grade-and-level adjustment rows and fills each passing row's JSON with
 * talent file, employee and current job references. validate collects the employee numbers, then
 * queries talent files twice: once unfiltered, to detect unknown numbers, and once restricted to
 * effective files inside the user's data and organisation permissions. A first pass logs at most
 * one error per row and gathers the numbers that passed. A second pass batch-loads dimission
 * flags, in-process messages and job info, then either logs an error or calls buildEntryValue.
 * paramMap, given at construction, supplies the primary-file switch, the org and the bill number.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.tdc.tdcs.bussiness.application.service.PermissionApplicationService;
import kd.tdc.tdcs.bussiness.domain.talentfile.TalentFileQueryHelper;
import kd.tdc.tjga.business.application.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.business.application.formservice.PermissionFormService;
import kd.tdc.tjga.business.application.service.BatchChangeGradeLevelApplication;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

public class BatchChangeGradeLevelValidator extends AbstractEntryValidateHandler implements QuickChangeConstants {

    private static final Log logger = LogFactory.getLog(BatchChangeGradeLevelValidator.class);

    /**
     * Caller parameters read by validate: "isMainTalentFile" (Boolean; missing counts as false),
     * "org" (only checked for null) and "billnoentry" (String, copied into passing rows).
     */
    private Map<String, Object> paramMap;

    BatchChangeGradeLevelValidator(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Places this handler in the AFTER slot of the import framework's validator ordering.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<EntryImptBillData> list, ImportLog importLog) {
        // An empty batch writes no log entries.
        if (HRCollUtil.isEmpty(list)) {
            return;
        }

        List<String> numbers = getExcelNumber(list);
        // If every row has a blank number, nothing is queried and no row gets an error here.
        if (HRCollUtil.isEmpty(numbers)) {
            return;
        }

        //  根据工号查询人才档案
        DynamicObject[] allTalnetFiles = querTalentFileByNumber(numbers, null);
        // When no number matches any talent file, every row of every bill gets the number error
        // and the permission query is skipped.
        if (HRArrayUtils.isEmpty(allTalnetFiles)) {
            for (EntryImptBillData importBillData : list) {
                // 请确认员工工号填写正确。
                importBillData.getData().forEach((k, v) -> importLog.writeRowLog(importBillData.getSheetName(),
                        importBillData.getStartIndex(),
                        importBillData.getEndIndex(),
                        ResManager.loadKDString("请确认员工工号填写正确。", "BatchChangeGradeLevelValidator_1", "tdc-tjga-formplugin")));
            }

            return;
        }

        //  数据状态=1
        QFilter dataStatus = new QFilter("datastatus", "=", "1");
        PermissionFormService permissionFormService = new PermissionFormService();
        // 人才档案字段的过滤
        QFilter talentFileFilter = permissionFormService.getDataRuleForBdProp("tjga_batchjob",
                "talentfile");
        // When main talent files only are requested, two conditions are added to talentFileFilter:
        // both the assignment and the employee-position relation must be primary. A null or false
        // flag leaves the filter unchanged.
        Boolean isMainTalentFile = (Boolean) paramMap.get("isMainTalentFile");
        if(null != isMainTalentFile && isMainTalentFile){
            talentFileFilter.and("assignment.isprimary", "=", "1");
            talentFileFilter.and("empposrel.isprimary", "=", "1");
        }
        // 管理员工,组织范围的特定用户范围
        QFilter orgPermissionQFilter = PermissionApplicationService.bosOrgQFilter("tjga", "tjga_batchjob", "47150e89000000ac", "org");
        // querTalentFileByNumber adds the number filter to these three, so a file must pass all of
        // them to appear in subTalnetFiles.
        ArrayList<QFilter> qFilters = Lists.newArrayList(dataStatus, talentFileFilter, orgPermissionQFilter);

        Set<String> repeatEmpNumber;
        Map<String, DynamicObject> subTalentFileMap;
        logger.info("[excel import] querTalentFileByNumber subTalnetFiles:{}",qFilters.toString());
        DynamicObject[] subTalnetFiles =
                querTalentFileByNumber(numbers, qFilters);
        //生效中的人才档案
        subTalentFileMap = Arrays.stream(subTalnetFiles)
                .collect(Collectors.toMap(k -> k.getString("employee.empnumber"),
                        v -> v,
                        new EffectDataBinaryOperator()));
        // 判断是否存在重复 工号
        repeatEmpNumber = getRepeatEmpNumber(numbers);

        // Without an org in paramMap, validation stops here, after both queries, and no row errors
        // are written.
        Object org = paramMap.get("org");
        if (org == null) {
            return;
        }

        String billno = (String) paramMap.get("billnoentry");
        // The unfiltered map drives the "number not found" check and the first-pass id check.
        // subTalentFileMap decides whether an effective, permitted file exists and supplies the
        // talentObj used in the second pass.
        Map<String, DynamicObject> talentFileMap = Arrays.stream(allTalnetFiles)
                .collect(Collectors.toMap(k -> k.getString("employee.empnumber"),
                        v -> v,
                        new EffectDataBinaryOperator()));
        Set<String> rightNumberSet = new HashSet<>();
        // Checks run in a fixed order, and each return leaves the lambda for the next row, so a
        // row gets only its first failing message: unknown number, then no effective permitted
        // file, then a missing file or employee id, then a duplicated number. Only rows passing
        // all four enter rightNumberSet.
        for (EntryImptBillData importBillData : list) {
            importBillData.getData().forEach((k, v) -> {
                JSONObject rowEntry = (JSONObject) v;
                logger.info("importBillData info:{}",rowEntry.toJSONString());
                String number = rowEntry.getString("number");

                DynamicObject talentObj = talentFileMap.get(number);
                if (HRStringUtils.isEmpty(number) || HRObjectUtils.isEmpty(talentObj)) {
                    // 请确认员工工号填写正确。
                    importLog.writeRowLog(importBillData.getSheetName(),
                            importBillData.getStartIndex(),
                            importBillData.getEndIndex(),
                            ResManager.loadKDString("请确认员工工号填写正确。", "BatchChangeGradeLevelValidator_1", "tdc-tjga-formplugin"));

                    return;
                } else {
                    if (null == subTalentFileMap.get(number)) {
                        // 确认该员工存在生效中的人才档案
                        importLog.writeRowLog(importBillData.getSheetName(),
                                importBillData.getStartIndex(),
                                importBillData.getEndIndex(),
                                ResManager.loadKDString("确认该员工存在生效中的人才档案并且在你的管理权限范围内。",
                                        "BatchChangeGradeLevelValidator_2",
                                        "tdc-tjga-formplugin"));
                        return;
                    }

                    if (TjgaObjectUtils.anyEmpty(talentObj.getLong("id"), talentObj.getLong("employee.id"))) {
                        // 人才档案的企业人信息异常。
                        importLog.writeRowLog(importBillData.getSheetName(),
                                importBillData.getStartIndex(),
                                importBillData.getEndIndex(),
                                ResManager.loadKDString("人才档案的企业人信息异常。", "BatchChangeGradeLevelValidator_6", "tdc-tjga-formplugin"));

                        return;
                    }
                }

                // Every row of a duplicated number fails, not only the later ones: for numbers A,
                // B, A both A rows are logged and only B passes.
                if (repeatEmpNumber.contains(number)) {
                    // 表格中有当前员工重复的批量职级职等数据，请重新确认。
                    importLog.writeRowLog(importBillData.getSheetName(),
                            importBillData.getStartIndex(),
                            importBillData.getEndIndex(),
                            ResManager.loadKDString("表格中有当前员工重复的批量职级职等数据，请重新确认。",
                                    "BatchChangeGradeLevelValidator_5", "tdc-tjga-formplugin"));

                    return;
                }

                rightNumberSet.add(number);
            });
        }


        // The batch lookups below cover every file from the filtered query, including files whose
        // rows failed the first pass. The row loop then ignores numbers outside rightNumberSet.
        List<DynamicObject> rightTalentObj = Arrays.stream(subTalnetFiles).collect(Collectors.toList());
        // If no row passed the first pass, the three service calls and the second pass are
        // skipped.
        if (!HRCollUtil.isEmpty(rightNumberSet) && !HRCollUtil.isEmpty(rightTalentObj)) {

            //查询该员工判断是否离职，离职数据报错
            List<Long> employeeIds = rightTalentObj.stream().map(d -> d.getLong("employee.id")).collect(Collectors.toList());
            logger.info("[excel import]checkEmployeeStatusByPersonIds employeeIds value:{}",employeeIds.toString());
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            // Results are keyed by employee id or talent file id and looked up per row. An absent
            // key means no dimission flag, no in-process message or no job info.
            Map<Long, Boolean> dimissionMap = formService.empDimissionMap(employeeIds);

            List<Long> talentFileIds = rightTalentObj.stream().map(d -> d.getLong("id"))
                    .collect(Collectors.toList());
            logger.info("[excel import]getProcessingDataErrorMsg talentFileIds value:{}",talentFileIds.toString());
            Map<Long, String> processingMsgMap = new BatchChangeGradeLevelFormService().getProcessingDataErrorMsg(
                    talentFileIds, billno);

            List<Long> empIds = rightTalentObj.stream().map(d -> d.getLong("employee.id")).collect(Collectors.toList());
            logger.info("[excel import]queryEmpJobInfo empIds value:{}",empIds.toString());
            Map<Long, DynamicObject> empJobMap = new BatchChangeGradeLevelApplication().queryEmpJobInfo(empIds);


            for (EntryImptBillData importBillData : list) {
                importBillData.getData().forEach((k, v) -> {
                    JSONObject rowEntry = (JSONObject) v;
                    logger.info("importBillData info:{}",rowEntry.toJSONString());
                    String number = rowEntry.getString("number");

                    if (!rightNumberSet.contains(number)) {
                        return;
                    }
                    // A row is rejected if its employee is flagged as dimissioned (a missing entry
                    // counts as not dimissioned). It is next rejected if its talent file has an
                    // in-process message, which is logged verbatim. Otherwise the row is filled by
                    // buildEntryValue.
                    DynamicObject talentObj = subTalentFileMap.get(number);

                    //查询该员工判断是否离职，离职数据报错
                    if (null != dimissionMap.get(talentObj.getLong("employee.id"))
                            && dimissionMap.get(talentObj.getLong("employee.id"))) {
                        // 当前员工已经离职无法继续调整职级职等。
                        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(),
                                ResManager.loadKDString("当前员工已经离职无法继续调整职级职等。",
                                        "BatchChangeGradeLevelValidator_4", "tdc-tjga-formplugin"));
                        return;
                    }

                    if (null != processingMsgMap.get(talentObj.getLong("id"))) {
                        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                                importBillData.getEndIndex(), processingMsgMap.get(talentObj.getLong("id")));
                        return;
                    }

                    // Only rows reaching this call get the derived fields; rejected rows keep
                    // their JSON as imported.
                    buildEntryValue(empJobMap, rowEntry, talentObj, billno);
                });

            }

            return;
        }
    }

    /**
     * Writes into rowEntry in place. The talent file and employee references are always written.
     * The current job's HR unit, job, schemes, grade, level, job type, start date, sequence label
     * and bill number are written only when empJobMap has an entry for the employee. Reference
     * values are wrapped by BatchChangeGradeLevelImport.buildJsonObject from their ids.
     */
    public void buildEntryValue(Map<Long, DynamicObject> empJobMap, JSONObject rowEntry, DynamicObject talentObj,
                                String billno) {
        rowEntry.put("talentfileentry", BatchChangeGradeLevelImport.buildJsonObject(talentObj.getLong("id")));
        // 人员员工的任职信息
        Long empId = talentObj.getLong("employee.id");
        rowEntry.put("employee", BatchChangeGradeLevelImport.buildJsonObject(empId));
        DynamicObject empJobObj = empJobMap.get(empId);
        if (!HRObjectUtils.isEmpty(empJobObj)) {
            // 人力业务单元 基础数据
            rowEntry.put("bhrbu", BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("hrbu.id")));
            // 岗位
            rowEntry.put("bjob", BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("job.id")));
            // 岗位职级体系  辅助资料
            rowEntry.put("bjobgradescm",
                    BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("jobgradescm.id")));
            // 岗位职级档位  基础数据
            rowEntry.put("bjobgrade", BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("jobgrade.id")));
            // 岗位职等体系  辅助资料
            rowEntry.put("bjoblevelscm",
                    BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("joblevelscm.id")));
            // 岗位职等档位 基础数据
            rowEntry.put("bjoblevel", BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("joblevel.id")));
            // 岗位类型
            rowEntry.put("bjobscm", BatchChangeGradeLevelImport.buildJsonObject(empJobObj.getLong("jobscm.id")));
            // 起始日期
            rowEntry.put("startdate", empJobObj.getDate("startdate"));
            // 序列-职种
            String jobSeqName = HRStringUtils.isEmpty(empJobObj.getString("jobseq.name")) ? "-"
                    : empJobObj.getString("jobseq.name");
            String jobFailyName = HRStringUtils.isEmpty(empJobObj.getString("jobfamily.name")) ? "-"
                    : empJobObj.getString("jobfamily.name");
            String jobClassName = HRStringUtils.isEmpty(empJobObj.getString("jobclass.name")) ? "-"
                    : empJobObj.getString("jobclass.name");
            // Blank names become "-" so the label keeps three parts: sequence "Tech", an empty
            // family and class "Dev" pass "Tech", "/", "-", "/", "Dev" to CommUtils.appendStr.
            rowEntry.put("bseqfamclass",
                    CommUtils.appendStr(jobSeqName, "/", jobFailyName, "/", jobClassName));
            // billnoentry is set only inside the job-info branch, so a row whose employee has no
            // job info gets none from here.
            rowEntry.put("billnoentry", billno);
        }

    }

    /**
     * Collects the "number" field of every row across all bills in visiting order. Blank numbers
     * are skipped and duplicates are kept, so getRepeatEmpNumber can count them.
     */
    public List<String> getExcelNumber(List<EntryImptBillData> list) {
        List<String> numbers = new ArrayList<>();
        for (EntryImptBillData importBillData : list) {
            importBillData.getData().forEach((k, v) -> {
                JSONObject rowEntry = (JSONObject) v;
                String number = rowEntry.getString("number");
                if (HRStringUtils.isNotEmpty(number)) {
                    numbers.add(number);
                }
            });
        }

        return numbers;
    }

    // 获取重复的工号
    public Set<String> getRepeatEmpNumber(List<String> list) {
        if (HRCollUtil.isEmpty(list)) {
            return new HashSet<>(1);
        }

        // computeIfPresent increments an existing count, then putIfAbsent seeds 1 for a first
        // sighting. For A, B, A the map ends as A=2, B=1 and the result is {A}.
        Map<String, Integer> map = new HashMap<>(list.size());
        for (String number : list) {
            map.computeIfPresent(number, (k1, v1) -> v1 + 1);
            map.putIfAbsent(number, 1);
        }

        return map.entrySet()
                .stream()
                .filter(entry -> entry.getValue() >= 2)
                .map(entry -> entry.getKey())
                .collect(Collectors.toSet());
    }

    // 根据工号批量查询人才档案
    public DynamicObject[] querTalentFileByNumber(Collection<String> number, List<QFilter> paramQFilters) {
        // Caller filters are copied into a fresh list, so the passed list is not modified. A null
        // or empty list means the query uses the number filter alone.
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(8);
        if (HRCollUtil.isNotEmpty(paramQFilters)) {
            qFilters.addAll(paramQFilters);
        }
        qFilters.add(new QFilter("employee.empnumber", "in", number));
        return TalentFileQueryHelper.queryTalentFileInfo("id,employee.name,employee.empnumber,datastatus,org",
                qFilters.toArray(new QFilter[0]));

    }

    /**
     * Merge function for Collectors.toMap on duplicate employee numbers. It returns the object
     * whose datastatus is "1", testing the first object before the second. If both or neither have
     * "1", the first is kept, so the earlier file in query order wins.
     */
    static class EffectDataBinaryOperator implements BinaryOperator<DynamicObject> {
        @Override
        public DynamicObject apply(DynamicObject firstObj, DynamicObject secondObj) {
            String firstDataStatus = firstObj.getString("datastatus");
            String secondDataStatus = secondObj.getString("datastatus");
            if ("1".equals(firstDataStatus)) {
                return firstObj;
            } else if ("1".equals(secondDataStatus)) {
                return secondObj;
            } else {
                return firstObj;
            }
        }
    }
}
