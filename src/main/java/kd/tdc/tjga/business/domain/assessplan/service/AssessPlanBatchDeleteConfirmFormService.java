/*
 * Reuses the plan columns and data loading and changes only the callback id to confirm_delete.
 */
package kd.tdc.tjga.business.domain.assessplan.service;

/**
 * 评定方案批量删除的操作确认：部分方案校验不通过时打开操作确认页（回调标识 confirm_delete）
 */
public class AssessPlanBatchDeleteConfirmFormService extends AssessPlanBatchConfirmFormService {

    @Override
    protected String getCallBackId() {
        return "confirm_delete";
    }
}
