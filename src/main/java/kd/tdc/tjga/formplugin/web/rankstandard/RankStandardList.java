/*
 * Controls the rank standard list: rows are ordered by number, and the form's "option" custom
 * parameter switches behaviour. When the value is "showhisversion", the list shows history: the
 * operation column and the insert, confirm-change and delete-history buttons are hidden, and no
 * refresh is run. Otherwise, before data binds, the application service updates the exception flag
 * of rank standards. If that update fails, the error is logged, the user sees a notification and
 * binding is aborted with a KDBizException.
 */
package kd.tdc.tjga.formplugin.web.rankstandard;

import java.io.Serializable;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tjga.business.application.service.IRankStandardApplicationService;

public final class RankStandardList extends HRDataBaseList implements Serializable {
    private static final Log LOGGER = LogFactory.getLog(RankStandardList.class);
    /**
     * Key of the custom show parameter that the column, bind and package handlers compare against
     * "showhisversion".
     */
    private static final String OPTION = "option";

    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        setFilterEvent.setOrderBy("number asc"); //按编号排序
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        //历史版本屏蔽操作列
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        // Columns are removed by field key, so every column bound to "listoperatecol" goes, not
        // just the first one.
        if (HRStringUtils.equals(option, "showhisversion")) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "listoperatecol"));
            this.getView().setVisible(Boolean.FALSE, new String[]{"insertdatabtn"});

            //树职级标准禁用变更确认
            this.getView().setVisible(Boolean.FALSE, new String[]{"confirmchange"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"deletehisbtn"});
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Has an empty body and does not call the superclass, so nothing happens at this point.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        // History view skips the exception flag refresh entirely.
        if (HRStringUtils.equals(option, "showhisversion")) {
            return;
        } else {
            try {
                //更新树职级标准是否存在异常标识
                IRankStandardApplicationService.getInstance().updateRankStandardIsExistException();
            } catch (Exception exception) {
                // After logging the stack trace and showing the notification, rethrowing with the
                // original message stops the bind, so the list is not shown with a stale flag.
                LOGGER.error("updateRankStandardIsExistException.error", ExceptionUtils.getExceptionStackTraceMessage(exception));
                this.getView().showErrorNotification(ResManager.loadKDString("检查是否存在异常失败，请处理。",
                        "RankStandardList_0", "tdc-tjga-formplugin", new Object[0]));
                throw new KDBizException(exception.getMessage());
            }
        }

    }

    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        if (HRStringUtils.equals(option, "showhisversion")) {
            // The insert button is hidden again after binding, matching what
            // beforeCreateListColumns does for the same option.
            this.getView().setVisible(Boolean.FALSE, new String[]{"insertdatabtn"});
        }
    }

    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        if (HRStringUtils.equals(option, "showhisversion")) {
            return;
        }
    }
}
