/*
 * Customises the nomination detail list built on PromotionList, based on custom parameters from
 * whoever opens it. setFilter always drops the handler filter, and when opened from the worktop it
 * limits rows to the given nomination ids. filterContainerInit removes the plan status filter and
 * fills in default filter values for jumps from the nomination page or the worktop. packageData
 * blanks the suggested promotion count on rows whose prostatus is "10".
 */
package kd.tdc.tjga.formplugin.web.promotion;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tjga.business.domain.assessplan.service.INominationDomainService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 晋升提名-晋升提名明细列表
 **/
public final class PromotionDetailList extends PromotionList {

    private static final Log LOGGER = LogFactory.getLog(PromotionDetailList.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        //移除默认的handler
        event.getQFilters().removeIf(row -> HRStringUtils.equals(row.getProperty(), "handler"));
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        //取全局变量中的fromWorktop标识，为空则不做处理。
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        //根据nominationIds过滤提名明细
        List<String> nominationIds = SerializationUtils
                .fromJsonString(MapUtils.getString(params, "nominationIds"), List.class);
        List<Long> nominationIdList = nominationIds.stream().map(Long::parseLong)
                .collect(Collectors.toList());
        QFilter nominationQFilter = new QFilter("nomination", "in", nominationIdList);
        event.getQFilters().add(nominationQFilter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // The plan status column is taken out of the common filters on every open.
        args.getCommonFilterColumns()
                .removeIf(filterColumn -> HRStringUtils.equals("assessplan.planstatus", filterColumn.getFieldName()));
        //获取默认过滤条件的默认值
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String fromPage = MapUtils.getString(params, "fromPage");
        // 若是从提名名单的查看提名晋升进行跳转，进行评定活动字段的根据评定活动id设置过滤条件
        if (HRStringUtils.equals(fromPage, "tjga_nomination")) {
            List<Long> nominationIds = SerializationUtils
                    .fromJsonString(MapUtils.getString(params, "nominationIds"), List.class);
            // Reads each given nomination's plan id and uses those ids as defaults for the
            // assessplan.name filter. The defaults are set only when at least one plan id was
            // found.
            DynamicObject[] nominationDys = INominationDomainService.getInstance().queryNominations("id,assessplan.id", new QFilter("id", "in", nominationIds));
            List<String> assessPlanIds = Arrays.stream(nominationDys).map(dy->dy.getString("assessplan.id")).collect(Collectors.toList());
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                if (HRStringUtils.equals(commonFilterColumn.getFieldName(), "assessplan.name") && CollectionUtils.isNotEmpty(assessPlanIds)) {
                    commonFilterColumn.setDefaultValues(assessPlanIds.toArray());
                }
            }
        }
        //取全局变量中的fromWorktop标识，为空则不做处理。
        String fromWorkTop = MapUtils.getString(params, "fromWorktop");
        if (HRStringUtils.isEmpty(fromWorkTop)) {
            return;
        }
        //获取过滤条件中的默认列
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Worktop opens pass the plan id under the key "assessplan.name". The value "0" leaves the
        // plan filter without a default.
        String assessPlanId = MapUtils.getString(params, "assessplan.name");
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("prostatus".equals(fieldName)) {
                // Worktop opens always default the status filter to "10".
                commonFilterColumn.setDefaultValue("10");
            }
            if (HRStringUtils.equals(fieldName, "assessplan.name") && !HRStringUtils.equals(assessPlanId, "0")) {
                commonFilterColumn.setDefaultValue(String.valueOf(assessPlanId));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        //提名状态为10时，将提名晋升次数整数列置为null
        if (evt.getSource() instanceof IntegerColumnDesc) {
            IntegerColumnDesc integerColumnDesc = (IntegerColumnDesc) evt.getSource();
            DynamicObject rowData = evt.getRowData();
            if (HRStringUtils.equals(integerColumnDesc.getKey(), "suppronum") && HRStringUtils
                    .equals(rowData.getString("prostatus"), "10")) {
                evt.setFormatValue(null);
            }
        }
    }
}
