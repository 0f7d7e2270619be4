package kd.tdc.tjga.business.domain.examarrange;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审安排单仓储（实体 tjga_examschedule）
 */
public final class ExamArrangeRepository {

    private static final HRBaseServiceHelper EXAM_ARRANGE_HELPER = new HRBaseServiceHelper("tjga_examschedule");

    private ExamArrangeRepository() {
    }

    /**
     * 按条件查询评审安排单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param filters      查询条件
     * @return 评审安排单
     */
    public static DynamicObject[] queryExamArranges(String selectFields, QFilter[] filters) {
        return EXAM_ARRANGE_HELPER.query(selectFields, filters);
    }

    /**
     * 按id加载完整的评审安排单
     *
     * @param pkIds 评审安排单id
     * @return 评审安排单
     */
    public static DynamicObject[] load(Object[] pkIds) {
        return EXAM_ARRANGE_HELPER.query("", new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 保存单据，按各自的实体类型保存（评审安排单、考评记录等）
     *
     * @param objs 单据
     */
    public static void save(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }

    /**
     * 按id查询评审安排单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param pkId         评审安排单id
     * @return 评审安排单，不存在时为 null
     */
    public static DynamicObject queryExamArrangeById(String selectFields, Long pkId) {
        return EXAM_ARRANGE_HELPER.queryOne(selectFields, pkId);
    }

    /**
     * 申请单是否已有评审安排单
     *
     * @param applyBillId 申请单id
     * @return 存在时为 true
     */
    public static boolean isExistsByApplyBillId(long applyBillId) {
        return queryExamArrangeByAssessApplyId(applyBillId, "id") != null;
    }

    /**
     * 查询申请单的评审安排单
     *
     * @param assessApplyId 申请单id
     * @param selectFields  查询字段，空串表示全部字段
     * @return 评审安排单，不存在时为 null
     */
    public static DynamicObject queryExamArrangeByAssessApplyId(Long assessApplyId, String selectFields) {
        DynamicObject[] examArranges = EXAM_ARRANGE_HELPER.query(selectFields,
                new QFilter[]{new QFilter("assessapply", "=", assessApplyId)});
        return examArranges.length == 0 ? null : examArranges[0];
    }
}
