package kd.tdc.tjga.business.domain.examassess;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审评议（考评记录）仓储（实体 tjga_examineassess）
 */
public final class ExamineAssessRepository {

    private static final HRBaseServiceHelper EXAMINE_ASSESS_HELPER = new HRBaseServiceHelper("tjga_examineassess");

    private ExamineAssessRepository() {
    }

    /**
     * 生成一条未保存的空考评记录
     *
     * @return 考评记录
     */
    public static DynamicObject generateEmptyDynamicObject() {
        return EXAMINE_ASSESS_HELPER.generateEmptyDynamicObject();
    }

    /**
     * 按条件查询考评记录
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param filters      查询条件
     * @return 考评记录
     */
    public static DynamicObject[] queryExamineAssess(String selectFields, QFilter[] filters) {
        return EXAMINE_ASSESS_HELPER.query(selectFields, filters);
    }

    /**
     * 按条件查询第一条考评记录
     *
     * @param selectFields 查询字段，空串表示全部字段；结果总含 id
     * @param filters      查询条件
     * @return 考评记录，不存在时为 null
     */
    public static DynamicObject queryOneExamineAssess(String selectFields, QFilter[] filters) {
        DynamicObject[] examineAssess = EXAMINE_ASSESS_HELPER.query(selectFields, filters);
        return examineAssess.length == 0 ? null : examineAssess[0];
    }
}
