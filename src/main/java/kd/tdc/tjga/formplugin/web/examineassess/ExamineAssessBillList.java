/*
 * Shapes the examine-assess bill list. setFilter narrows the query to rows whose secuser is the
 * logged-in user and whose linked assess apply status is anything but WAITAPPLY. packageData gives
 * every cell of the examform text column one fixed localized label. listColumnCompareTypesSet
 * drops the SAVE plan status from the filter options. The hooks share no state and run
 * independently of each other.
 */
package kd.tdc.tjga.formplugin.web.examineassess;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;

public final class ExamineAssessBillList extends HRCoreBaseList {
    /**
     * 过滤器设置
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        Long currSysUserId = RequestContext.get().getCurrUserId();
        // 登账安全用户过滤
        final QFilter currUserFilter = new QFilter("secuser.id", "=", currSysUserId);
        // Filters are appended after super has added its own, so every filter in the list applies
        // together and a row must satisfy all of them.
        setFilterEvent.getQFilters().add(currUserFilter);
        // 考察人未提交不显示
        QFilter assessStatusQFilter =  new QFilter("assessapply.assessstatus", "!=", AssessStatusEnum.WAITAPPLY.getValue());
        setFilterEvent.getQFilters().add(assessStatusQFilter);
    }

    public void packageData(PackageDataEvent event){
        if( event.getSource() instanceof DynamicTextColumnDesc){
            DynamicTextColumnDesc col = (DynamicTextColumnDesc)event.getSource();
            // Only the examform text column is rewritten, and the cell's own value is replaced, so
            // every row shows the same label.
            if (HRStringUtils.equals("examform", col.getKey())){
                event.setFormatValue(ResManager.loadKDString("考察评议", "ExamineAssessBillList_1", "tdc-tjga-formplugin"));
            }
        }
    }

    /**
     * 列表字段比较类型 comboItems设置
     * @param args {@link ListColumnCompareTypesSetEvent}
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if (HRStringUtils.equals("assessplan.planstatus",args.getListFieldKey())){
            List<ValueMapItem> comboItems = args.getComboItems();
            // Removes only the first option whose value equals SAVE's, in place on the event's
            // list; if none matches, the list is left unchanged.
            comboItems.stream().filter(x -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(),x.getValue())).
                    findFirst().ifPresent(comboItems::remove);
        }
    }
}
