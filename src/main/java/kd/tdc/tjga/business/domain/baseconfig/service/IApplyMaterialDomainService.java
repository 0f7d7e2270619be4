package kd.tdc.tjga.business.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申报材料领域服务（实体 tjga_applymaterial）
 */
public interface IApplyMaterialDomainService {

    static IApplyMaterialDomainService getInstance() {
        return new ApplyMaterialDomainServiceImpl();
    }

    /**
     * 查询申报材料的附件（材料模板）
     *
     * @param materialId 申报材料id
     * @return 附件（含 url、name），材料不存在或没有附件时为 null
     */
    DynamicObject getAttachDy(Long materialId);
}
