/*
 * Checks each imported arrangement row after the standard validators and fills that row's
 * examerentity JSON in place with ids looked up in the database. A first pass counts
 * plan-and-employee pairs over rows that have no earlier errors. A second pass rejects a row when
 * the plan or employee is missing, when the pair repeats, when the current user handles no
 * matching arrangement, or when the arrangement status is wrong. Each rejection is logged to
 * importLog and the loop moves to the next row. Rows that pass get the arrangement, promotion
 * entry and talent file ids. Their examiner and resoer text is then resolved either to committee
 * member entries, when a committee group is given, or to users.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;
import kd.tdc.tdcs.bussiness.infrastructure.client.user.BosQueryHelper;
import kd.tdc.tjga.business.domain.examarrange.ExamArrangeRepository;
import kd.tdc.tjga.common.enums.examarrange.ExamArrangeStatusEnum;

/**
 * <p>
 * 评审安排分录批量导入校验
 */
public class BatchExamArrangeEntryImportValidate extends AbstractEntryValidateHandler {

    /**
     * AFTER ordering means getRowErrors already holds the errors from earlier validators when
     * validate reads them below.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<EntryImptBillData> list, ImportLog importLog) {
        // Collects the start index of every row that already has an error. Both passes skip these
        // rows, so they are neither counted as duplicates nor filled in.
        Set<Integer> errorIndexSet = importLog.getRowErrors()
                .values()
                .stream()
                .flatMap(t -> t.keySet().stream())
                .collect(Collectors.toSet());

        // 统计Excel中评定计划 + 员工的数据条数
        Map<String, Integer> uniqueKeyCountMap = Maps.newHashMapWithExpectedSize(list.size());
        for (EntryImptBillData billData : list) {
            int startIndex = billData.getStartIndex();
            if (errorIndexSet.contains(startIndex)) {
                continue;
            }
            // 卡片分录数据
            JSONObject data = billData.getData().getJSONObject("examerentity");
            // A missing plan or employee object becomes 0. The row is still counted, for example
            // under key "0-57", and the second pass then rejects it.
            Long assessPlanId = Optional.ofNullable(data.getJSONObject("assessplan_ipt"))
                    .map(obj -> obj.getLong("id"))
                    .orElse(0L);
            Long employeeId = Optional.ofNullable(data.getJSONObject("employee_ipt"))
                    .map(obj -> obj.getLong("id"))
                    .orElse(0L);
            // Example: plan 12 and employee 57 give the key "12-57". Two rows with that pair leave
            // a count of 2.
            String uniqueKey = assessPlanId + "-" + employeeId;
            uniqueKeyCountMap.put(uniqueKey, uniqueKeyCountMap.getOrDefault(uniqueKey, 0) + 1);
        }

        for (EntryImptBillData billData : list) {
            int startIndex = billData.getStartIndex();
            if (errorIndexSet.contains(startIndex)) {
                continue;
            }
            // 卡片分录数据
            JSONObject data = billData.getData().getJSONObject("examerentity");
            Long assessPlanId = Optional.ofNullable(data.getJSONObject("assessplan_ipt"))
                    .map(obj -> obj.getLong("id"))
                    .orElse(0L);
            Long employeeId = Optional.ofNullable(data.getJSONObject("employee_ipt"))
                    .map(obj -> obj.getLong("id"))
                    .orElse(0L);

            // 评定计划和员工必须填写
            if (assessPlanId == 0 || employeeId == 0) {
                String msg = ResManager.loadKDString("请按要求填写“评定计划编码（名称）”或者“员工工号”。",
                        "BatchExamArrangeEntryImportValidate_2",
                        "tdc-tjga-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                continue;
            }

            // 验证一组数据的评定计划 + 员工是否重复
            Integer count = uniqueKeyCountMap.get(assessPlanId + "-" + employeeId);
            // The count is at least 1, because the first pass counted this same row. Every row of
            // a repeated pair is rejected, not only the later ones.
            if (count > 1) {
                String msg = ResManager.loadKDString("表格中有当前员工重复的评审安排数据，请重新确认。",
                        "BatchExamArrangeEntryImportValidate_3",
                        "tdc-tjga-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                continue;
            }

            // 根据评定计划 + 员工 + 当前处理人查询评审安排数据
            QFilter assessPlanFilter = new QFilter("assessplan", "=", assessPlanId);
            QFilter personFilter = new QFilter("employee", "=", employeeId);
            // Only arrangements whose activity instance lists the current user among its handlers
            // are found. An arrangement held by another user looks the same as one that does not
            // exist.
            QFilter handlerQFilter =
                    new QFilter("activityins.handlers.fbasedataid", "=", RequestContext.getOrCreate().getCurrUserId());
            // Only these fields are loaded. The status check and the id, promoentry and
            // talentfileid reads below depend on them.
            DynamicObject[] examArranges = ExamArrangeRepository.queryExamArranges("id,examinestatus,promoentry,talentfileid",
                    new QFilter[]{assessPlanFilter, personFilter, handlerQFilter});

            if (HRArrayUtils.isEmpty(examArranges)) {
                String msg = ResManager.loadKDString("该评定计划下不存在当前员工的评审安排数据：\r\n1.请确认员工已经流转到评审安排环节并且你有权限进行处理；\r\n2.请确认员工信息是否填写正确。",
                        "BatchExamArrangeEntryImportValidate_5",
                        "tdc-tjga-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                continue;
            }
            // Only the first matching arrangement is used. A null element gives a blank status,
            // which then fails the status check.
            String examArrangeStatus = Optional.ofNullable(examArranges[0])
                    .map(dyn -> dyn.getString("examinestatus"))
                    .orElse("");
            // Rows pass only when the status equals NOT_ARRANGED or NOT_START; any other status,
            // blank included, is rejected.
            if (!ExamArrangeStatusEnum.NOT_ARRANGED.getStatus().equals(examArrangeStatus) &&
                    !ExamArrangeStatusEnum.NOT_START.getStatus().equals(examArrangeStatus)) {
                String msg = ResManager.loadKDString("仅“评审流程状态”为“待安排、待启动”的数据可安排评审。",
                        "BatchExamArrangeEntryImportValidate_1",
                        "tdc-tjga-formplugin", new Object[0]);
                importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
                continue;
            }

            DynamicObject examArrange = examArranges[0];

            // 将评审安排及其晋升分录、人才档案写入卡片分录字段
            Long examArrangeId = Optional.ofNullable(examArrange).map(dyn -> dyn.getLong("id")).orElse(0L);
            // Each reference field is written as an {"id": value} object. A missing value is
            // written as id 0.
            data.put("arrangeinfo_entry", buildJsonObject(examArrangeId));

            Long promoEntryId = Optional.ofNullable(examArrange)
                    .map(dyn -> dyn.getLong("promoentry.id"))
                    .orElse(0L);
            data.put("promoentry", buildJsonObject(promoEntryId));

            Long talentFileId = Optional.ofNullable(examArrange)
                    .map(dyn -> dyn.getLong("talentfileid.id"))
                    .orElse(0L);
            data.put("talentfileid", buildJsonObject(talentFileId));

            // 评审委员会成员组有值, 转换评审委员成员组的相关信息
            JSONObject cerGroup = data.getJSONObject("cergroup");
            // 评审委员编码
            String examerNumberIpt = data.getString("examer_number_ipt");
            // 评审委员名称
            String examerNameIpt = data.getString("examer_name_ipt");
            // 适任委员编码
            String resoerNumberIpt = data.getString("resoer_number_ipt");
            // 适任委员名称
            String resoerNameIpt = data.getString("resoer_name_ipt");
            // This branch chooses the set of target fields. With a group, the row fills
            // examinermul and decider from member entries. Without one, it fills bos_examinermul
            // and bos_decider from users. Both paths also write the display fields
            // all_examer_entry and all_resoer_entry.
            if (cerGroup != null) {
                Long cerGroupId = cerGroup.getLong("id");
                // 查询评审委员会成员组中有效的员工成员及已关联后台用户的外部人员
                QFilter boidFilter = new QFilter("boid", "=", cerGroupId);
                QFilter userStatusFilter = new QFilter("userstatus", "=", "1");
                QFilter isEmployeeQFilter = new QFilter("isemp", "=", "1");
                // The employee and linked-user conditions are joined with OR. The group and
                // user-status filters must both hold as well.
                QFilter linkedOuterMemberFilter = new QFilter("ctteeper.bosuser", "!=", 0);
                // Only the map values are used below; the keys are never read.
                Map<Object, DynamicObject> cerGroupMemberMap =
                        BusinessDataServiceHelper.loadFromCache("tdcs_certmemberentry",
                                new QFilter[]{boidFilter, userStatusFilter, isEmployeeQFilter.or(linkedOuterMemberFilter)});

                // A number takes priority over a name when both are given. When neither is given,
                // the examiner fields are cleared.
                if (HRStringUtils.isNotEmpty(examerNumberIpt)) {
                    examerConvertCerGroupMemberHandler(examerNumberIpt, cerGroupMemberMap, "membernumber", data);
                } else if (HRStringUtils.isNotEmpty(examerNameIpt)) {
                    examerConvertCerGroupMemberHandler(examerNameIpt, cerGroupMemberMap, "membername", data);
                } else {
                    data.put("examinermul", null);
                    data.put("all_examer_entry", "");
                }
                // 评审委员人数最多20名
                examinerNumValidator(data, "examinermul", importLog, billData, startIndex);

                if (HRStringUtils.isNotEmpty(resoerNumberIpt)) {
                    resoerConvertCerGroupMemberHandler(resoerNumberIpt, cerGroupMemberMap, "membernumber", data);
                } else if (HRStringUtils.isNotEmpty(resoerNameIpt)) {
                    resoerConvertCerGroupMemberHandler(resoerNameIpt, cerGroupMemberMap, "membername", data);
                } else {
                    data.put("decider", null);
                    data.put("all_resoer_entry", "");
                }
            } else {
                // 评审委员会成员组没有值,则将卡片中存储的成员组字段更新为空
                data.put("cergroup", null);

                // 根据评审委员编码(名称)转换后台用户
                if (HRStringUtils.isNotEmpty(examerNumberIpt)) {
                    examerConvertBosUserHandler(examerNumberIpt, "number", data);
                } else if (HRStringUtils.isNotEmpty(examerNameIpt)) {
                    examerConvertBosUserHandler(examerNameIpt, "name", data);
                } else {
                    data.put("bos_examinermul", null);
                    data.put("all_examer_entry", "");
                }
                // 评审委员人数最多20名
                examinerNumValidator(data, "bos_examinermul", importLog, billData, startIndex);

                // 根据适任委员编码(名称)转换后台用户
                if (HRStringUtils.isNotEmpty(resoerNumberIpt)) {
                    resoerConvertBosUserHandler(resoerNumberIpt, "number", data);
                } else if (HRStringUtils.isNotEmpty(resoerNameIpt)) {
                    resoerConvertBosUserHandler(resoerNameIpt, "name", data);
                } else {
                    data.put("bos_decider", null);
                    data.put("all_resoer_entry", "");
                }
            }
        }
    }

    /**
     * Counts the JSON array under the given key; an absent or null array counts as 0. More than 20
     * entries writes a row error but changes no data.
     */
    private static void examinerNumValidator(JSONObject data, String examFieldKey, ImportLog importLog, EntryImptBillData billData, int startIndex) {
        Integer examinerNum = Optional.ofNullable(data.getJSONArray(examFieldKey))
                .map(JSONArray::size)
                .orElse(0);
        if (examinerNum > 20) {
            String msg = ResManager.loadKDString("最多可以选择20名评议评委。",
                    "BatchExamArrangeEntryImportValidate_4",
                    "tdc-tjga-formplugin", new Object[0]);
            importLog.writeRowLog(billData.getSheetName(), startIndex, billData.getEndIndex(), msg);
        }
    }

    /**
     * Builds the reference shape {"id": id} used for every base data field written into the row.
     */
    private JSONObject buildJsonObject(Long baseDataId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", baseDataId);
        return jsonObject;
    }

    /**
     * 根据编码或名称转换评审委员会成员id
     *
     * @param numberOrName 评审委员编码或名称，多个以逗号分隔
     * @param cerGroupMemberMap 评审委员会成员组成员
     * @param filterField 成员匹配字段
     * @param data 数据卡片
     */
    private void examerConvertCerGroupMemberHandler(String numberOrName,
                                                    Map<Object, DynamicObject> cerGroupMemberMap,
                                                    String filterField,
                                                    JSONObject data) {
        // Values are split on commas without trimming, so a space after a comma stays part of the
        // value. Repeated values collapse in the set.
        String[] values = numberOrName.split(",");
        Set<String> valueSet = new HashSet<>(Arrays.asList(values));

        JSONArray cerGroupMemberJsonArray = new JSONArray();
        // A member is kept when its number or name is in the set. Typed values that match no
        // member are dropped without an error. Output order follows the map iteration, not the
        // input order.
        for (DynamicObject dynObj : cerGroupMemberMap.values()) {
            if (!valueSet.contains(dynObj.getString(filterField))) {
                continue;
            }
            JSONObject jsonObject = buildJsonObject(dynObj.getLong("id"));
            // 该成员有以下两种情况：1-评审委员会中的员工，2-外部人员，但已关联在系统中的
            jsonObject.put("membername", dynObj.getString("membername"));
            cerGroupMemberJsonArray.add(jsonObject);
        }
        // If nothing matched, the examiner fields are cleared rather than left holding earlier
        // values.
        if (cerGroupMemberJsonArray.isEmpty()) {
            data.put("examinermul", null);
            data.put("all_examer_entry", "");
            return;
        }

        data.put("examinermul", cerGroupMemberJsonArray);
        // The display text is built from the same array, so it lists only resolved members, for
        // example "A,B".
        String joinName = cerGroupMemberJsonArray.stream()
                .map(dyn -> ((JSONObject) dyn).getString("membername"))
                .collect(Collectors.joining(","));
        data.put("all_examer_entry", joinName);
    }

    /**
     * 根据编码或名称转换评审委员会成员id
     *
     * @param numberOrName 适任委员编码或名称
     * @param cerGroupMemberMap 评审委员会成员组成员
     * @param filterField 成员匹配字段
     * @param data 数据卡片
     */
    private void resoerConvertCerGroupMemberHandler(String numberOrName,
                                                    Map<Object, DynamicObject> cerGroupMemberMap,
                                                    String filterField,
                                                    JSONObject data) {
        JSONObject decider = null;
        String joinName = "";
        // Matching is exact equality on the whole input, so only one value is supported. If
        // several members match, the last one seen supplies both the decider and the name.
        for (DynamicObject dynObj : cerGroupMemberMap.values()) {
            if (!numberOrName.equals(dynObj.getString(filterField))) {
                continue;
            }
            decider = buildJsonObject(dynObj.getLong("id"));
            // 该成员有以下两种情况：1-评审委员会中的员工，2-外部人员，但已关联在系统中的
            joinName = dynObj.getString("membername");
        }
        if (decider == null) {
            data.put("decider", null);
            data.put("all_resoer_entry", "");
            return;
        }

        data.put("decider", decider);
        data.put("all_resoer_entry", joinName);
    }

    /**
     * 根据编码或名称转换后台用户id
     *
     * @param numberOrName       后台用户编码或名称，多个以逗号分隔
     * @param filterField        user字段
     * @param data               数据卡片
     */
    private void examerConvertBosUserHandler(String numberOrName, String filterField, JSONObject data) {
        String[] values = numberOrName.split(",");
        // Every comma-separated value is matched with an "in" query against enabled users that are
        // not forbidden. Values with no such user are dropped.
        DynamicObject[] bosUsers = queryEnableBosUser(new QFilter(filterField, "in", values));
        JSONArray bosUserJsonArray = new JSONArray();
        for (DynamicObject bosUser : bosUsers) {
            bosUserJsonArray.add(buildJsonObject(bosUser.getLong("id")));
        }
        if (bosUserJsonArray.isEmpty()) {
            data.put("bos_examinermul", null);
            data.put("all_examer_entry", "");
            return;
        }

        data.put("bos_examinermul", bosUserJsonArray);
        // Names come from the same query result as the ids, so the display text lines up with
        // bos_examinermul.
        String joinName = Arrays.stream(bosUsers)
                .map(dyn -> dyn.getString("name"))
                .collect(Collectors.joining(","));
        data.put("all_examer_entry", joinName);
    }

    /**
     * 根据编码或名称转换后台用户id
     *
     * @param numberOrName       后台用户编码或名称
     * @param filterField        user字段
     * @param data               数据卡片
     */
    private void resoerConvertBosUserHandler(String numberOrName, String filterField, JSONObject data) {
        // A single value is matched by equality. If several users match, the first one returned is
        // used.
        DynamicObject[] bosUsers = queryEnableBosUser(new QFilter(filterField, "=", numberOrName));
        if (HRArrayUtils.isEmpty(bosUsers)) {
            data.put("bos_decider", null);
            data.put("all_resoer_entry", "");
            return;
        }
        DynamicObject resoer = bosUsers[0];
        data.put("bos_decider", buildJsonObject(resoer.getLong("id")));
        data.put("all_resoer_entry", resoer.getString("name"));
    }

    /**
     * 查询后台用户信息
     *
     * @param filter 查询条件
     * @return 后台用户数据
     */
    private static DynamicObject[] queryEnableBosUser(QFilter filter) {
        // Restricts user lookups to users that are not forbidden and are enabled.
        QFilter isForbiddenFilter = new QFilter("isforbidden", "=", false);
        QFilter enableFilter = new QFilter("enable", "=", true);
        return BosQueryHelper.queryBosUserByFilters(new QFilter[]{filter, isForbiddenFilter, enableFilter});
    }
}
