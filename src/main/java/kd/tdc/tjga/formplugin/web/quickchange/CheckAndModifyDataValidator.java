/*
 * Checks and corrects imported quick-change rows after earlier import validators have run. Rows
 * that already carry a row error are skipped. For the rest, the HR business unit, job, grade and
 * level schemes, their entries and the change effective date are checked in turn. An invalid value
 * is not reported as an error: that field and every field depending on it are set to null in the
 * row's JSON. Job records are loaded once and shared by the job and scheme checks, and the order
 * of the checks matters because each step relies on what the previous one kept or cleared.
 */
package kd.tdc.tjga.formplugin.web.quickchange;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.tdc.tdcs.bussiness.infrastructure.client.job.IJobRepository;
import kd.tdc.tjga.business.application.formservice.BatchChangeGradeLevelFormService;
import kd.tdc.tjga.business.application.formservice.PermissionFormService;
import kd.tdc.tjga.common.constants.QuickChangeConstants;
import kd.tdc.tjga.common.util.CommUtils;

public class CheckAndModifyDataValidator extends AbstractEntryValidateHandler implements QuickChangeConstants {

    private static final Log logger = LogFactory.getLog(CheckAndModifyDataValidator.class);

    /**
     * 导入自定义校验
     */
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    // 注册到过滤器校验后执行,所以 需要考虑错误行

    /**
     * <p>
     *     本校验过滤掉校验过程中存在错误的行， 然后修改对应字段。
     *     1. hrbu的有效性和数据权限
     *     2. job的有效性
     *     3. 级别序列/层次 根据job是否存在序列 ，存在就配置对应  不存在可以自选 但是需要权限控制
     *     4. 生效日期小于变更生效日期有效检查
     * </p>
     */
    public void validate(List<EntryImptBillData> list, ImportLog log) {
        //导入日志包含的行数据错误信息中
        Set<Integer> errorIndexSet = new HashSet<>(16);
        // Every row index found in any of the log's row-error maps is gathered, under whatever key
        // it appears, so a row flagged by any earlier validator is excluded from all checks below.
        Collection<ConcurrentHashMap<Integer, ImportRowErrorLog>> values = log.getRowErrors().values();
        for (ConcurrentHashMap<Integer,ImportRowErrorLog> value:values){
            Enumeration<Integer> keys = value.keys();
            while (keys.hasMoreElements()){
                errorIndexSet.add(keys.nextElement());
            }
        }
        // Rows are matched on their start index; if none survive, no job lookup is made at all.
        List<EntryImptBillData> rightImportBillDataList = list.stream().filter(row -> !errorIndexSet.contains(row.getStartIndex())).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(rightImportBillDataList)){
            return;
        }
        // Jobs for all surviving rows are fetched in one call and keyed by id; checkJob and both
        // scheme checks reuse this map.
        Map<Long, DynamicObject> jobObjMap = BatchChangeGradeLevelImport.queryJobDyObj(rightImportBillDataList);
        for (EntryImptBillData importBillData:rightImportBillDataList){
            // Each value of the row's data map is cast to a JSONObject and changed in place, and a
            // return inside this lambda only ends work on the current entry. checkHrBu runs first
            // because it may clear the job and schemes, which makes checkJob return false.
            // checkGradeOrLevelScm reads the job object, and checkJob has confirmed that it is
            // present.
            importBillData.getData().forEach((k,v) -> {
                JSONObject rowEntry = (JSONObject)v;
                String number = rowEntry.getString("number");
                Long hrbuId = checkHrBu(rowEntry);
                // checkHrBu yields 0 when the row has no hrbu object; a null id inside an hrbu
                // object also stops here.
                if(hrbuId==null||hrbuId==0){
                    logger.info("[excel import {}]  hrbuId is empty",number);
                    return;
                }
                if(!checkJob(rowEntry,jobObjMap,hrbuId)) return;
                // 职务级别序列
                checkGradeOrLevelScm(hrbuId,jobObjMap,rowEntry,"jobgradescm","jobgrade");
                checkGradeOrLevelScm(hrbuId,jobObjMap,rowEntry,"joblevelscm","joblevel");
                checkEffect(rowEntry);
            });
        }
    }

    /**
     * 生效日期小于变更生效日期有效检查
     */
    public void checkEffect(JSONObject rowEntry){
        // The change date must be strictly later than the start date: when the two are equal,
        // after() is false and the change date is cleared as well. If either date is missing, the
        // row is left unchanged.
        Date startDate = rowEntry.getDate("startdate");
        Date changeEffDate = rowEntry.getDate("changeeffdate");
        if(startDate==null||changeEffDate==null){
            return;
        }
        // gt
        if(!changeEffDate.after(startDate)){
            rowEntry.put("changeeffdate",null);
        }
    }

    /**
     * Returns the sheet's hrbu id even when the permission check fails; in that case hrbu, job,
     * both schemes, grade and level have already been nulled. When the row has no hrbu, it clears
     * the same fields and returns 0. The permission rule for property hrbu of tjga_batchjob is
     * interpreted by the filter's property name.
     */
    public Long checkHrBu(JSONObject rowEntry){
        //校验HR业务单元的有效性以及数据权限有效性
        JSONObject hrbu = rowEntry.getJSONObject("hrbu");
        String number = rowEntry.getString("number");
        if(hrbu!=null){
            Long hrBuId = hrbu.getLong("id");
            PermissionFormService permissionFormService = new PermissionFormService();
            QFilter hrbuFilter = permissionFormService.getDataRuleForBdProp("tjga_batchjob", "hrbu");
            logger.info("[excel import {}] checkHrBu filters:{}",number,hrbuFilter.toString());
            // When the rule's property is "1", the hrbu must be in the org list returned by
            // OrgUnitServiceHelper.getAllOrg("21"); an empty list counts as not found.
            if( "1".equals( hrbuFilter.getProperty())) {
                List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("21");
                // 组织不存在或者不包含 重置字段
                if(HRCollUtil.isEmpty(allOrg)||!allOrg.contains(hrBuId)){
                    resetField(rowEntry,"hrbu","job","jobgradescm","jobgrade","joblevelscm","joblevel");
                }
            }else if("id".equals(hrbuFilter.getProperty())){
                Set<Long> allowedHrBuIds;
                // When the property is "id", the value is cast to a set of allowed ids. A null
                // value becomes an empty set, so the hrbu is always rejected. Any other property
                // leaves the row unchanged.
                if (hrbuFilter.getValue() == null) {
                    allowedHrBuIds=new HashSet<>();
                }else{
                    allowedHrBuIds=(Set<Long>)hrbuFilter.getValue();
                }
                if(!allowedHrBuIds.contains(hrBuId)){
                    resetField(rowEntry,"hrbu","job","jobgradescm","jobgrade","joblevelscm","joblevel");
                }
            }
            return hrBuId;
        }else{
            resetField(rowEntry,"hrbu","job","jobgradescm","jobgrade","joblevelscm","joblevel");
            return 0L;
        }
    }

    /**
     * 检查job的有效性 无效就重置后面的所有字段
     */
    public boolean checkJob(JSONObject rowEntry, Map<Long, DynamicObject> jobObjMap, Long hrBuId){
        //校验职务有效性以及职务的数据权限有效性
        JSONObject job = rowEntry.getJSONObject("job");
        String number = rowEntry.getString("number");
        if(job!=null){
            // A job passes only if a record matches the common filters, the base-data sharing
            // filter for the given hrbu and the job's id. On failure, the job and all downstream
            // fields are nulled, and false tells validate to skip the scheme and date checks.
            List<QFilter> filters = commQfilter();
            filters.add(BaseDataServiceHelper.getBaseDataFilter(job.getString("$basedataentity"),hrBuId));
            filters.add(new QFilter("id","=",job.getLong("id")));
            logger.info("[excel import {}] checkJob filters:{}",number,filters.toString());
            boolean exists = IJobRepository.existsJobByFilter(filters.toArray(new QFilter[0]));
            if(!exists){
                logger.info("[excel import {}] job not exisis:{}",number, job.getLong("id"));
                resetField(rowEntry,"job","jobgradescm","jobgrade","joblevelscm","joblevel");
                return exists;
            }
            // 根据职务设置序列族类
            Long excelJobId = job.getLong("id");
            DynamicObject jobDyObj = jobObjMap.get(excelJobId);
            BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
            // On success, the sequence family class that the form service derives from the
            // preloaded job record is written to seqfamclass.
            String afterSeqFailyClass = formService.getAfterSeqFailyClass(jobDyObj);
            rowEntry.put("seqfamclass",afterSeqFailyClass);
            return exists;
        }else {
            logger.info("[excel import {}] job is null",number);
            resetField(rowEntry,"job","jobgradescm","jobgrade","joblevelscm","joblevel");
            return false;
        }
    }

    /**
     * 职务级别序列/职务层次
     * @param scmName  jobgradescm/joblevelscm
     * @param scmEntryName jobgrade/joblevel
     */
    public void checkGradeOrLevelScm(Long orgId,Map<Long, DynamicObject> jobObjMap,JSONObject rowEntry,String scmName,String scmEntryName){
        String number = rowEntry.getString("number");
        JSONObject job = rowEntry.getJSONObject("job");
        long jobId = job.getLong("id");
        // A zero job id or an empty job map clears both this scheme and its grade or level entry.
        if(jobId==0||HRMapUtils.isEmpty(jobObjMap)){
            logger.info("[excel import {}-{}] checkGradeOrLevelScm jobId:{} or jobObjMap is null",number,scmName,jobId);
            resetField(rowEntry,scmName,scmEntryName);
            return;
        }
        BatchChangeGradeLevelFormService formService = new BatchChangeGradeLevelFormService();
        DynamicObject jobDyObj = jobObjMap.get(jobId);
        // 在职位关联的系列存在数据 ,就使用其系列数据,否则需要校验excel数据
        long defaultJobScmId = formService.getJobGradeOrLevelScm(jobDyObj, scmName);
        logger.info("[excel import {}-{}] checkGradeOrLevelScm defaultJobScmId:{}",number,scmName,defaultJobScmId);
        if(defaultJobScmId==0L){
            JSONObject scmJson = rowEntry.getJSONObject(scmName);
            if(scmJson!=null){
                //查询excel输入数据的系列是否存在 不存在就清空后面所有字段的数据
                long excelScmId = scmJson.getLong("id");
                List<QFilter> qFilters = scmQfilter();
                qFilters.add(new QFilter("id","=",excelScmId));
                qFilters.add(BaseDataServiceHelper.getBaseDataFilter(scmJson.getString("$basedataentity"),orgId));
                // 根据方案id查询
                DynamicObject scmObj = "jobgradescm".equals(scmName) ? IJobRepository.queryJobScmByFilter(qFilters.toArray(new QFilter[0]))
                        : IJobRepository.queryJobLevelScmByFilter(qFilters.toArray(new QFilter[0]));
                if(HRObjectUtils.isEmpty(scmObj)){
                    logger.info("[excel import {}-{}] checkGradeOrLevelScm scmObj is empty",number,scmName);
                    resetField(rowEntry,scmName,scmEntryName);
                }else {
                    checkScmEntry(rowEntry,scmObj,scmEntryName);
                }
            }else{
                resetField(rowEntry,scmEntryName);
            }
        }else {
            //系列存在就设置上 但是层次需要校验excel的数据
            rowEntry.put(scmName,BatchChangeGradeLevelImport.buildJsonObject(defaultJobScmId));
            // The job-supplied scheme is looked up by id alone, without the status and enable
            // filters applied to a scheme typed in the sheet.
            List<QFilter> qFilters = new ArrayList<>(3);
            qFilters.add(new QFilter("id","=",defaultJobScmId));
            // 根据方案id查询
            DynamicObject scmObj = "jobgradescm".equals(scmName) ? IJobRepository.queryJobScmByFilter(qFilters.toArray(new QFilter[0]))
                    : IJobRepository.queryJobLevelScmByFilter(qFilters.toArray(new QFilter[0]));
            checkScmEntry(rowEntry,scmObj,scmEntryName);
        }
    }

    /**
     * 校验层次/级别设置是否正常
     */
    public void checkScmEntry(JSONObject rowEntry , DynamicObject scmObj , String scmEntryName){
        // When the row has no grade or level, nothing happens. Otherwise the sheet's name is
        // compared with each grade or level of the scheme. The first exact, non-empty match writes
        // its id into the row's JSON object, so a cell given only by name gets a resolvable id. No
        // match, or an empty name, clears the field.
        JSONObject json = rowEntry.getJSONObject(scmEntryName);
        String number = rowEntry.getString("number");
        if(json==null) {
            return;
        }
        String excelName = json.getString("name");
        boolean isJobGrade = "jobgrade".equals(scmEntryName) ? Boolean.TRUE : Boolean.FALSE ;
        DynamicObject[] dys;
        if(isJobGrade){
            dys = IJobRepository.queryJobGradeByScmId(scmObj.getLong("id"));
        }else {
            dys = IJobRepository.queryJobLevelByScmId(scmObj.getLong("id"));
        }
        boolean existsId = false;
        for(DynamicObject entryRow:dys){
            String entryName = entryRow.getString("name");
            if(CommUtils.allStrIsNotEmpty(excelName,entryName)&&entryName.equals(excelName)){
                json.put("id",entryRow.getLong("id"));
                existsId = true;
                break;
            }
        }
        if(!existsId){
            logger.info("[excel import {}-{}] checkScmEntry entry is not exists excelName:{}",number,scmEntryName,excelName);
            resetField(rowEntry,scmEntryName);
        }
    }

    /**
     * 重置对应字段的值为null
     * @param keys 重置的字段列表
     */
    public void resetField(JSONObject rowEntry,String... keys){
        // Only keys currently holding a JSON object are set to null; absent or already null keys
        // are skipped, and a cleared key stays in the row with a null value.
        for(String key : keys){
            JSONObject jsonValue = rowEntry.getJSONObject(key);
            if(jsonValue!=null){
                rowEntry.put(key,null);
            }
        }
    }

    /**
     * 公共过滤查询条件
     */
    public List<QFilter> commQfilter(){
        // A new mutable list is built on every call because checkJob appends its own filters to
        // it.
        QFilter qFilter1 = new QFilter("status","=","C");
        QFilter qFilter2 = new QFilter("enable","=","1");
        QFilter qFilter3 = new QFilter("iscurrentversion","=","1");
        QFilter qFilter4 = new QFilter("datastatus","in",Lists.newArrayList("0","1"));
        return Lists.newArrayList(qFilter1,qFilter2,qFilter3,qFilter4);
    }

    /**
     * 公共过滤查询条件 （系列/方案）
     */
    public List<QFilter> scmQfilter(){
        // This list is also rebuilt per call, since checkGradeOrLevelScm adds the id and sharing
        // filters to it.
        QFilter qFilter1 = new QFilter("status","=","C");
        QFilter qFilter2 = new QFilter("enable","=","1");
        return Lists.newArrayList(qFilter1,qFilter2);
    }
}
