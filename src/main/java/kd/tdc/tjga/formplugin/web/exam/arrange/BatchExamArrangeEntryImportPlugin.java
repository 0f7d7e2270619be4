/*
 * Customises the entry import in two independent hooks that the import framework calls. Before
 * validators are set up, it registers the row validator that checks and fills in arrangement data.
 * Before reference base data is looked up, it adds a plan-status condition to the filters, but
 * only for assessment plan lookups.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;

/**
 * <p>
 * 评审安排分录批量导入插件
 */
public class BatchExamArrangeEntryImportPlugin implements HREntryImportPlugin {

    private static final Log LOG = LogFactory.getLog(BatchExamArrangeEntryImportPlugin.class);

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HREntryImportPlugin.super.beforeInitValidator(args);
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new BatchExamArrangeEntryImportValidate());

    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        String baseDataName = args.getBaseDataName();
        QFilter[] filters = args.getFilters();
        // The filters are copied into a list so an extra condition can be appended; the array from
        // the args cannot grow.
        List<QFilter> filtersList = Arrays.stream(filters).collect(Collectors.toList());
        // 评定计划仅引用计划状态为1的数据
        if ("tjga_assessplan".equals(baseDataName)) {
            filtersList.add(new QFilter("planstatus", "=", AssessPlanStatusEnum.ASSESSING.getValue()));
            // Only assessment plan lookups get replaced filters; every other base data lookup
            // keeps the filters it arrived with.
            args.setFilters(filtersList.toArray(new QFilter[0]));
        }
    }
}
