/*
 * Supplies queries and UI helpers for the batch grade and level adjustment bill. It checks for
 * entry rows still waiting to change, computes the allowed grade or level range for a job, opens
 * the terminate page, and reads employee dismissal flags. It also finds talent files already held
 * by another in-flight bill. showProcessingEmp and getProcessingDataErrorMsg share one query for
 * bills in a processing status that include the given files, then narrow each bill to its
 * still-waiting rows. The first shows names as a tip and returns the ids; the second returns an
 * error message per file.
 */
package kd.tdc.tjga.business.application.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 批量职级职等调整表单服务（单据 tjga_batchjob，分录 changeentry）
 */
public class BatchChangeGradeLevelFormService {

    /**
     * 员工调整状态：待调整
     */
    private static final String CHANGE_STATUS_WAIT = "1";

    /**
     * 可终止的单据状态：已提交、审核通过、审核中、待重新提交
     */
    private static final List<String> TERMINABLE_STATUS = Arrays.asList("B", "C", "D", "G");

    /**
     * 在途的单据状态：暂存及可终止的状态
     */
    private static final List<String> PROCESSING_STATUS = Arrays.asList("A", "B", "C", "D", "G");

    /**
     * One static helper for tjga_batchjob, used by every bill query in this class.
     */
    private static final HRBaseServiceHelper BATCH_JOB_HELPER = new HRBaseServiceHelper("tjga_batchjob");

    /**
     * 单据是否还有待调整的员工
     *
     * @param billId 单据id
     * @return 有待调整员工时为 true
     */
    public boolean isExistsWaitChangeData(Long billId) {
        // Both filters apply together, so a bill qualifies only with at least one entry row whose
        // changestatus is 1. An unknown id gives false.
        return BATCH_JOB_HELPER.query("id", new QFilter[]{new QFilter("id", "=", billId),
                new QFilter("changeentry.changestatus", "=", CHANGE_STATUS_WAIT)}).length > 0;
    }

    /**
     * 职位的职等方案或职级方案id
     *
     * @param job      职位，可为 null
     * @param scmField jobgradescm 或 joblevelscm
     * @return 方案id，职位为空或没有方案时为 0
     */
    public long getJobGradeOrLevelScm(DynamicObject job, String scmField) {
        return job == null ? 0L : job.getLong(scmField + ".id");
    }

    /**
     * 职位的“序列/族/类”名称，空的部分为“-”
     *
     * @param job 职位，可为 null
     * @return 序列/族/类
     */
    public String getAfterSeqFailyClass(DynamicObject job) {
        // A job with sequence S, no family and class C gives "S/-/C"; a null job gives "-/-/-".
        return String.join("/", nameOrDash(job, "jobseq"), nameOrDash(job, "jobfamily"), nameOrDash(job, "jobclass"));
    }

    /**
     * 调整前有值、调整后为空的员工姓名
     *
     * @param entry       调整分录
     * @param beforeField 调整前字段
     * @param afterField  调整后字段
     * @return 员工姓名，以“、”连接；没有时为空串
     */
    public String afterEmptyBeforeHaveValue(DynamicObjectCollection entry, String beforeField, String afterField) {
        // Values are tested only for null, so an empty but non-null value counts as present. Names
        // keep entry order.
        return entry.stream()
                .filter(row -> row.get(beforeField) != null && row.get(afterField) == null)
                .map(row -> row.getString("name"))
                .collect(Collectors.joining("、"));
    }

    /**
     * 方案中序号在职位最低、最高职等（职级）之间的职等（职级）id，按序号排列
     *
     * @param job       职位，为空时不限范围
     * @param lowIdKey  最低职等（职级）id 路径，如 lowjobgrade.id
     * @param highIdKey 最高职等（职级）id 路径，如 highjobgrade.id
     * @param sortKey   jobgrade_seq 或 joblevel_seq
     * @param scm       职等（职级）方案，为空时没有可选项
     * @return 职等（职级）id
     */
    public List<Long> getGradeOrLevelRangeIds(DynamicObject job, String lowIdKey, String highIdKey, String sortKey,
                                              DynamicObject scm) {
        if (scm == null) {
            return new ArrayList<>(0);
        }
        // jobgrade_seq → 实体 hbjm_jobgradehr、方案字段 jobgradescm、序号字段 jobgradeseq
        String type = sortKey.substring(0, sortKey.indexOf('_'));
        String seqField = type + "seq";
        DynamicObject[] items = new HRBaseServiceHelper("hbjm_" + type + "hr").query("id," + seqField,
                new QFilter[]{new QFilter(type + "scm", "=", scm.getLong("id"))});
        // If an id appears twice, the first sequence number is kept.
        Map<Long, Integer> seqById = Arrays.stream(items)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getInt(seqField), (a, b) -> a));
        // A null job, or a bound id not found among this scheme's items, leaves that side open.
        // For example, with sequences 1 to 5, low at 2 and the high id not found, items 2 to 5 are
        // returned.
        Integer low = job == null ? null : seqById.get(job.getLong(lowIdKey));
        Integer high = job == null ? null : seqById.get(job.getLong(highIdKey));
        // Both bounds are inclusive, and the result is sorted ascending by sequence rather than by
        // query order.
        return Arrays.stream(items)
                .filter(item -> (low == null || item.getInt(seqField) >= low) && (high == null || item.getInt(seqField) <= high))
                .sorted(Comparator.comparingInt(item -> item.getInt(seqField)))
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 提示并返回有在途调整单据的人才档案
     *
     * @param plugin        单据插件
     * @param talentFileIds 待检查的人才档案id
     * @return 有在途调整单据的人才档案id
     */
    public Set<Long> showProcessingEmp(AbstractFormPlugin plugin, Set<Long> talentFileIds) {
        // The current bill is excluded by id, so rows it holds itself are never reported.
        long billId = plugin.getView().getModel().getDataEntity().getLong("id");
        Map<Long, String> processingNames = new HashMap<>(16);
        for (DynamicObject bill : queryProcessingBills(talentFileIds, new QFilter("id", "!=", billId))) {
            for (DynamicObject row : waitChangeRows(bill, talentFileIds)) {
                // Keyed by talent file id, so a file found in several bills appears once, with the
                // last name seen.
                processingNames.put(row.getLong("talentfileentry.id"), row.getString("name"));
            }
        }
        if (!processingNames.isEmpty()) {
            // Names are deduplicated before joining, so equal names show once. Their order follows
            // the map and is not fixed.
            plugin.getView().showTipNotification(ResManager.loadKDString("员工“{0}”存在在途的职级职等调整单据，已自动过滤。",
                    "BatchChangeGradeLevelFormService_0", "tdc-tjga-business",
                    String.join("、", new LinkedHashSet<>(processingNames.values()))));
        }
        // Returned as a new set, so the caller can change it without touching the map.
        return new HashSet<>(processingNames.keySet());
    }

    /**
     * 当前用户有权限的HR业务单元
     *
     * @return superUser：是否有全部权限；PermissionHrBuIds：有权限的HR业务单元id
     */
    public Map<String, Object> currentUserPermissionHrBu() {
        QFilter hrBuRule = new PermissionFormService().getDataRuleForBdProp("tjga_batchjob", "hrbu");
        // The all-permission rule from getDataRuleForBdProp has property "1". Any other rule's
        // value is the set of permitted organisation ids.
        boolean superUser = "1".equals(hrBuRule.getProperty());
        Map<String, Object> result = new HashMap<>(2);
        result.put("superUser", superUser);
        // For a super user the id set is empty, so callers must check superUser before reading an
        // empty set as no access.
        result.put("PermissionHrBuIds", superUser ? new HashSet<Long>() : (Set<Long>) hrBuRule.getValue());
        return result;
    }

    /**
     * 单据中还可终止的单据：单据状态为待重新提交、已提交、审批中、审批通过，且有待调整的员工
     *
     * @param billIds 单据id
     * @return 可终止的单据（id、billno）
     */
    public List<DynamicObject> getProcessingBills(List<Long> billIds) {
        // Unlike the processing check, status A is not accepted here, so a bill that is only saved
        // is never offered for termination.
        return Arrays.asList(BATCH_JOB_HELPER.query("id,billno", new QFilter[]{new QFilter("id", "in", billIds),
                new QFilter("billstatus", "in", TERMINABLE_STATUS),
                new QFilter("changeentry.changestatus", "=", CHANGE_STATUS_WAIT)}));
    }

    /**
     * 打开终止确认页（填写终止原因），关闭时回调插件，返回 iscofirm、details
     *
     * @param plugin   单据或列表插件
     * @param actionId 关闭回调标识
     */
    public void showTerminatePage(AbstractFormPlugin plugin, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        // TerminateFlowFormService uses the same page id and the same reason text, so the bill and
        // list terminate pages look alike.
        parameter.setFormId("tjga_allreasonwithexp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("lbl_final", ResManager.loadKDString("终止后，待调整的员工将不再调整，确定要终止吗？",
                "BatchChangeGradeLevelFormService_1", "tdc-tjga-business"));
        parameter.setCustomParam("details", ResManager.loadKDString("终止原因", "BatchChangeGradeLevelFormService_2",
                "tdc-tjga-business"));
        parameter.setCaption(ResManager.loadKDString("终止", "BatchChangeGradeLevelFormService_3", "tdc-tjga-business"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 员工是否已离职
     *
     * @param employeeIds 员工id
     * @return 员工id → 是否离职
     */
    public Map<Long, Boolean> empDimissionMap(List<Long> employeeIds) {
        // Employees that are not found are missing from the map, so a lookup for them gives null,
        // not false.
        DynamicObject[] employees = new HRBaseServiceHelper("hrpi_employee").query("id,laborrelstatus",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        // Only laborrelstatus "2" maps to true; any other value, including null, gives false. For
        // duplicate ids the first row is kept.
        return Arrays.stream(employees).collect(Collectors.toMap(employee -> employee.getLong("id"),
                employee -> "2".equals(employee.getString("laborrelstatus")), (a, b) -> a));
    }

    /**
     * 人才档案在其他在途调整单据中时的错误信息
     *
     * @param talentFileIds 人才档案id
     * @param billno        当前单据编号，不参与检查
     * @return 人才档案id → 错误信息
     */
    public Map<Long, String> getProcessingDataErrorMsg(List<Long> talentFileIds, String billno) {
        Map<Long, String> errorMsgs = new HashMap<>(16);
        // Here the current bill is excluded by billno, whereas showProcessingEmp excludes it by
        // id.
        for (DynamicObject bill : queryProcessingBills(talentFileIds, new QFilter("billno", "!=", billno))) {
            String msg = ResManager.loadKDString("当前员工存在在途的批量职级职等调整单据“{0}”，请勿重复调整。",
                    "BatchChangeGradeLevelFormService_4", "tdc-tjga-business", bill.getString("billno"));
            // Every file in one bill shares a message naming that bill. A file held by several
            // bills keeps the message of the last bill processed.
            waitChangeRows(bill, talentFileIds).forEach(row -> errorMsgs.put(row.getLong("talentfileentry.id"), msg));
        }
        return errorMsgs;
    }

    private static DynamicObject[] queryProcessingBills(Collection<Long> talentFileIds, QFilter excludeFilter) {
        // changeentry is loaded with each bill because the file filter matches a bill if any of
        // its rows holds one of the files.
        return BATCH_JOB_HELPER.query("id,billno,changeentry", new QFilter[]{excludeFilter,
                new QFilter("billstatus", "in", PROCESSING_STATUS),
                new QFilter("changeentry.talentfileentry", "in", talentFileIds)});
    }

    private static List<DynamicObject> waitChangeRows(DynamicObject bill, Collection<Long> talentFileIds) {
        // Both conditions are re-checked per row because the query only shows that some row of the
        // bill holds one of the files, not that this row is waiting.
        return bill.getDynamicObjectCollection("changeentry").stream()
                .filter(row -> CHANGE_STATUS_WAIT.equals(row.getString("changestatus"))
                        && talentFileIds.contains(row.getLong("talentfileentry.id")))
                .collect(Collectors.toList());
    }

    private static String nameOrDash(DynamicObject job, String field) {
        // A null job or an empty name gives a dash.
        String name = job == null ? null : job.getString(field + ".name");
        return HRStringUtils.isEmpty(name) ? "-" : name;
    }
}
