/*
 * Looks up one application material record by id through a single helper bound to entity
 * tjga_applymaterial; the field list and id pass through unchanged.
 */
package kd.tdc.tjga.business.domain.baseconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申报材料仓储（实体 tjga_applymaterial）
 */
public final class ApplyMaterialRepository {

    private static final HRBaseServiceHelper APPLY_MATERIAL_HELPER = new HRBaseServiceHelper("tjga_applymaterial");

    /**
     * Not instantiable; all access goes through the static method.
     */
    private ApplyMaterialRepository() {
    }

    /**
     * 按id查询申报材料
     *
     * @param selectFields 查询字段，空串表示全部字段
     * @param id           申报材料id
     * @return 申报材料，不存在时为 null
     */
    public static DynamicObject queryApplyMaterialById(String selectFields, long id) {
        return APPLY_MATERIAL_HELPER.queryOne(selectFields, id);
    }
}
