/*
 * Returns the first attachment of an application material. The material is read with only the
 * attachment field selected, and the base-data object behind that field's first row is returned.
 */
package kd.tdc.tjga.business.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tdc.tjga.business.domain.baseconfig.ApplyMaterialRepository;

/**
 * 申报材料领域服务实现
 */
public class ApplyMaterialDomainServiceImpl implements IApplyMaterialDomainService {

    /**
     * 申报材料的附件字段
     */
    private static final String ATTACHMENT_FIELD = "attachmentfield";

    @Override
    public DynamicObject getAttachDy(Long materialId) {
        // materialId is unboxed to long for this call, so a null id throws NullPointerException.
        DynamicObject material = ApplyMaterialRepository.queryApplyMaterialById(ATTACHMENT_FIELD, materialId);
        if (material == null) {
            return null;
        }
        // 附件字段为多选基础资料，取第一个附件
        DynamicObjectCollection attachments = material.getDynamicObjectCollection(ATTACHMENT_FIELD);
        // Each row keeps the chosen item under fbasedataid; an empty collection yields null.
        return attachments.isEmpty() ? null : attachments.get(0).getDynamicObject("fbasedataid");
    }
}
