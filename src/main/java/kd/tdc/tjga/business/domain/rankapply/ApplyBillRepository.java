package kd.tdc.tjga.business.domain.rankapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评定申请单仓储（实体 tjga_empapply）
 */
public final class ApplyBillRepository {

    private static final HRBaseServiceHelper APPLY_BILL_HELPER = new HRBaseServiceHelper("tjga_empapply");

    private ApplyBillRepository() {
    }

    /**
     * 按id查询申请单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param id           申请单id
     * @return 申请单，不存在时为 null
     */
    public static DynamicObject queryApplyBillById(String selectFields, Object id) {
        return APPLY_BILL_HELPER.queryOne(selectFields, id);
    }

    /**
     * 按id集合查询申请单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param ids          申请单id
     * @return 申请单
     */
    public static DynamicObject[] queryApplyBillByIds(String selectFields, List<Long> ids) {
        return APPLY_BILL_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按条件查询申请单
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param filters      查询条件
     * @return 申请单
     */
    public static DynamicObject[] queryApplyBillByFilters(String selectFields, QFilter[] filters) {
        return APPLY_BILL_HELPER.query(selectFields, filters);
    }

    /**
     * 保存申请单
     *
     * @param applyBills 申请单，可为空集合
     */
    public static void save(List<DynamicObject> applyBills) {
        SaveServiceHelper.save(applyBills.toArray(new DynamicObject[0]));
    }
}
