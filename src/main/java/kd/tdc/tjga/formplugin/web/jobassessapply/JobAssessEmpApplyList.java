/*
 * Configures an apply list. Only rows whose secuser is the logged-in user are queried, a failed
 * unsubmit reports just its last validation error, and the common filter panel loses its org.id
 * column.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;

/**
 * 任职资格认证表
 */
public final class JobAssessEmpApplyList extends HRCoreBaseList implements JobAssessApplyConstants {
    /**
     * 过滤器设置
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 登账安全用户过滤
        final QFilter currUserFilter = new QFilter("secuser.id", "=", RequestContext.get().getCurrUserId());
        // The filter is appended after super's filters, so it narrows whatever the base list
        // already applies.
        setFilterEvent.getQFilters().add(currUserFilter);
    }

    /**
     * 操作后事件
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("unsubmit".equals(operateKey) && !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            ValidateResultCollection vrc = afterDoOperationEventArgs.getOperationResult().getValidateResult();
            List<ValidateResult> validateErrors = vrc.getValidateErrors();
            int errorSize = validateErrors.size();
            // 只保留最后一条校验错误
            for(int i = 0; i < errorSize; ++i) {
                if (validateErrors.size() > 1) {
                    validateErrors.remove(0);
                }
            }

        }
    }

    /**
     * 过滤面板初始化
     * @param args {@link FilterContainerInitArgs}
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        final List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Removes every common filter column on org.id; the other columns keep their order.
        commonFilterColumns.removeIf(x-> HRStringUtils.equals(x.getFilterFieldName(),"org.id"));
    }

}
