/*
 * Configures the review bill list. When opened with a "fromWorktop" parameter, it presets the
 * plan-name filter from the passed value and the plan-status filter to the assessing status.
 * Before the columns are built, it reads the "basedon" system parameter and hides either the grade
 * columns or the job-level columns of the promotion entry.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.BasedOnEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 评审单据列表通用插件
 *
 */
public final class ExamBaseBillListPlugin extends HRDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 初始化筛选项
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Without the fromWorktop parameter no filter defaults are applied.
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        // 遍历
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // A passed value of "0" leaves the plan-name filter without a default.
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(assessPlanId);
            }
            if (HRStringUtils.equals(fieldName, "assessplan.planstatus")) {
                // The plan-status filter always defaults to the assessing status when opened from
                // the workbench.
                commonFilterColumn.setDefaultValue(AssessPlanStatusEnum.ASSESSING.getValue());
            }
        }
    }


    /**
     * 构建列表时事件 动态隐藏职称级别和目标职称级别字段
     *
     * @param args 创建列表事件参数
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 通过系统参数获取当前按职称等级还是按职务级别
        String latestBasedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
        // 需要隐藏的字段key
        Set<String> set = new HashSet<>(10);
        // 是否按职务级别
        boolean isLevel = HRStringUtils.equals(latestBasedOn, BasedOnEnum.LEVEL.getCode());
        // Level mode hides the grade columns; any other value, including a missing parameter,
        // hides the level columns instead.
        if (isLevel) {
            set.add("promoentry.supjobgrade.name");
            set.add("promoentry.currjobgrade.name");
        } else {
            set.add("promoentry.supjoblevel.name");
            set.add("promoentry.currjoblevel.name");
        }
        args.getListColumns().forEach((column) -> {
            if (set.contains(column.getListFieldKey())) {
                // Hides the column (visible flag 0) instead of removing it from the list.
                column.setVisible(0);
            }
        });
    }
}
