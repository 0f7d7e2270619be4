/*
 * After binding, loads the change logs for the assessment plan named in the custom parameters. It
 * shows the plan name and the log count, then rebuilds the entry grid with one row per log. When
 * bizType is "20", the query is narrowed to logs created by the current user.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tjga.business.application.service.ChangeLogService;
import kd.tdc.tjga.common.enums.ChangeLogBizTypeEnum;

/**
 * 查看调整日志界面插件
 */
public final class ViewChangeLogEdit extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(ViewChangeLogEdit.class);

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // "assessPlanId" must be a numeric String. Another type fails on the cast, and non-numeric
        // text fails in parseLong.
        String assessPlanIdStr = (String)this.getView().getFormShowParameter().getCustomParam("assessPlanId");
        String assessPlanName = (String)this.getView().getFormShowParameter().getCustomParam("assessPlanName");
        // Without a plan id, a warning is logged and the page keeps its bound data.
        if (assessPlanIdStr == null) {
            LOGGER.warn("ViewChangeLogEdit: assessPlanId is null");
            return;
        }
        long assessPlanId = Long.parseLong(assessPlanIdStr);
        String bizType = (String) this.getView().getFormShowParameter().getCustomParam("bizType");

        // 设置考核方案名称
        if (assessPlanName != null) {
            Label assessPlanLab = this.getView().getControl("assessplanlab");
            if (assessPlanLab != null) {
                assessPlanLab.setText(assessPlanName);
            }
        }

        // creatorId stays 0 unless bizType is "20", in which case the current user's id is passed
        // to the query.
        long creatorId = 0;
        if(ChangeLogBizTypeEnum.NOMINATION.getValue().equals(bizType)){
            // 仅查询当前用户创建的日志
            creatorId = RequestContext.get().getCurrUserId();
        }

        // 查询调整日志
        DynamicObject[] logs = ChangeLogService.queryChangeLogByPlan(assessPlanId, bizType,0L, creatorId);

        // 设置变化人次
        int logCount = logs == null ? 0 : logs.length;
        Label changeNumLab = this.getView().getControl("changenumlab");
        if (changeNumLab != null) {
            changeNumLab.setText(String.valueOf(logCount));
        }

        // When there are no logs, the existing rows are kept and the count shows 0.
        if (logs != null && logs.length > 0) {
            // The rows are cleared before adding new ones, so rebinding does not duplicate logs.
            this.getModel().deleteEntryData(ENTRY_ENTITY);

            for (DynamicObject log : logs) {
                int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                // The whole log object is stored in "changelog", and its "employee" value is
                // copied into the same row.
                this.getModel().setValue("changelog", log, rowIndex);
                this.getModel().setValue("employee", log.get("employee"), rowIndex);
            }

            // The grid is refreshed once after all rows are added.
            this.getView().updateView(ENTRY_ENTITY);
        }
    }
}
