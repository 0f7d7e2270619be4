/*
 * List plugin for eligibility conditions that runs in two modes, chosen by the custom param
 * option. When the option equals showhisversion the list shows history versions: the operate
 * column and the insert, confirm-change and delete-history buttons are hidden, and the refresh and
 * cell formatting steps are skipped. In the normal mode each bind first asks the application
 * service to refresh whether each eligibility has an exception. packageData then shows 1 in the
 * isreallyexception combo column for rows flagged with an exception. In both modes the system
 * parameter basedon decides whether the level name column or the grade name column is hidden.
 */
package kd.tdc.tjga.formplugin.web.applyqualification;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.business.ServiceFactory;
import kd.tdc.tjga.business.application.service.EligibilityApplicationService;
import kd.tdc.tjga.common.enums.BasedOnEnum;

/**
 * 任职资格条件页面
 *
 */
public final class EligibilityList extends HRCoreBaseBillList {
    private static final Log LOGGER = LogFactory.getLog(EligibilityList.class);
    /**
     * Shared by all instances and fetched once from the service factory when the class loads.
     */
    private static final EligibilityApplicationService ELIGIBILITY_APPLICATION_SERVICE = ServiceFactory.getService(EligibilityApplicationService.class);
    /**
     * Column keys removed outright from the list in history mode.
     */
    private final Set<String> REMOVE_COLS = ImmutableSetUtil.of("listoperatecol");
    private static final String OPTION = "option";
    private static final String SHOW_HIS_VERSION = "showhisversion";

    private static final String INSERT_DATA_BTN = "insertdatabtn";

    /**
     * 创建列表列
     *
     * @param args 参数
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        if (HRStringUtils.equals(option, SHOW_HIS_VERSION)) {
            List<IListColumn> columns = args.getListColumns();
            columns.removeIf(column -> REMOVE_COLS.contains(column.getListFieldKey()));
            getView().setVisible(Boolean.FALSE, INSERT_DATA_BTN);
            this.getView().setVisible(Boolean.FALSE, "confirmchange");
            this.getView().setVisible(Boolean.FALSE, "deletehisbtn");
        }

        String latestBasedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
        // Any basedon value other than the LEVEL code, including null, counts as grade-based and
        // hides the level name column; only the LEVEL code hides the grade name column instead.
        boolean basedOnGrade = !BasedOnEnum.LEVEL.getCode().equals(latestBasedOn);
        if (basedOnGrade) {
            args.getListColumns().forEach(f -> {
                if ("joblevelscmhr.name".equals(f.getListFieldKey())) {
                    // The column stays in the list with visibility 0, whereas history mode removes
                    // the operate column entirely.
                    f.setVisible(0);
                }
            });
        } else {
            args.getListColumns().forEach(f -> {
                if ("jobgradescmhr.name".equals(f.getListFieldKey())) {
                    f.setVisible(0);
                }
            });
        }
    }

    /**
     * 绑定数据之前
     *
     * @param evt 绑定数据事件
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        // History mode shows stored versions, so the exception refresh is not run.
        if (HRStringUtils.equals(option, SHOW_HIS_VERSION)) {
            return;
        }
        // On failure the stack trace is logged, an error notification is shown, and the exception
        // is rethrown as a KDBizException carrying the original message, so the failure reaches
        // the caller.
        try {
            // 更新任职资格条件是否存在异常
            ELIGIBILITY_APPLICATION_SERVICE.updateEligibilityIsExistException();
        } catch (Exception exception) {
            LOGGER.error("updateEligibilityIsExistException.error", ExceptionUtils.getExceptionStackTraceMessage(exception));
            this.getView().showErrorNotification(ResManager.loadKDString("检查是否存在异常失败，请处理。", "EligibilityList_0", "tdc-tjga-formplugin"));
            throw new KDBizException(exception.getMessage());
        }

    }

    /**
     * 根据某列的值更改单元格数据
     *
     * @param evt 行包装数据事件
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        if (HRStringUtils.equals(option, SHOW_HIS_VERSION)) {
            return;
        }

        // Only combo cells of the isreallyexception column are changed. The shown value becomes 1
        // when the row's isexistexception is "1"; otherwise the value from the base class is kept.
        if (evt.getSource() instanceof ComboColumnDesc) {
            ComboColumnDesc comboColumnDesc = (ComboColumnDesc) evt.getSource();
            DynamicObject rowData = evt.getRowData();
            if (HRStringUtils.equals(comboColumnDesc.getKey(), "isreallyexception")) {
                String isExistException = rowData.getString("isexistexception");
                if (HRStringUtils.equals(isExistException, "1")) {
                    evt.setFormatValue("1");
                }

            }
        }
    }
}
