/*
 * Restricts the decider list to rows whose secuser is the current user and whose linked apply is
 * not at the WAITAPPLY status. It also shows a fixed localized label in the examform column and
 * removes the SAVE option from the plan-status comparison combo. Clicking an employee_name link
 * opens the tjga_deciderassess record in a new main tab. That form opens editable or read-only
 * depending on the record's stored examinestatus.
 */
package kd.tdc.tjga.formplugin.web.exam.decider;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.tjga.business.domain.deciderassess.DeciderAssessRepository;
import kd.tdc.tjga.common.constants.JobAssessApplyConstants;
import kd.tdc.tjga.common.enums.AssessPlanStatusEnum;
import kd.tdc.tjga.common.enums.AssessStatusEnum;
import kd.tdc.tjga.common.enums.DeciderStatusEnum;
import kd.tdc.tjga.common.util.TjgaObjectUtils;

/**
 * description: 考察决议列表插件
 */
public final class DexamDeciderList extends HRCoreBaseList implements JobAssessApplyConstants {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are built first, and the two filters below are appended to the same
        // list.
        super.setFilter(setFilterEvent);
        Long currSysUserId = RequestContext.get().getCurrUserId();
        // The current user id comes from the request context, so each user sees only rows assigned
        // to their own secuser.
        QFilter sysUserQFilter = new QFilter("secuser.id", "=", currSysUserId);
        setFilterEvent.getQFilters().add(sysUserQFilter);
        // 排除暂存
        QFilter assessStatusQFilter = new QFilter("assessapply.assessstatus", "!=",
            AssessStatusEnum.WAITAPPLY.getValue());
        setFilterEvent.getQFilters().add(assessStatusQFilter);
    }

    public void packageData(PackageDataEvent event) {
        // Only dynamic text columns are reformatted; every other column keeps the value the
        // platform packaged.
        if (event.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc col = (DynamicTextColumnDesc) event.getSource();
            if (HRStringUtils.equals("examform", col.getKey())) {
                // Every row in the examform column shows the same label, whatever value is stored.
                event.setFormatValue(ResManager.loadKDString("考察评议", "DexamDeciderList_1", "tdc-tjga-formplugin",
                    new Object[0]));
            }
        }
    }

    /**
     * 超链接点击事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (HRStringUtils.equals("employee_name", args.getHyperLinkClickEvent().getFieldName())) {
            // The default hyperlink handling is cancelled, so only the form opened below is shown.
            args.setCancel(true);
            Object focusRowPkId = getFocusRowPkId();
            // 获取决议状态
            DynamicObject deciderDyn = DeciderAssessRepository.queryOneById("examinestatus", focusRowPkId);
            String deciderStatus = deciderDyn.getString("examinestatus");

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("tjga_deciderassess");
            // 主页签打开界面
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 打开后的界面分主表状态和子表状态
            if (HRStringUtils.equals(DeciderStatusEnum.WAIT_EXAM.getValue(), deciderStatus)) { // 待考察
                // Only WAIT_EXAM opens in edit mode; any other status, including an empty one,
                // falls to view mode.
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setBillStatus(BillOperationStatus.VIEW);
            }
            String pageId = TjgaObjectUtils.getUniquePageId("tjga_deciderassess", getFocusRowPkId(),
                getView().getFormShowParameter().getRootPageId());
            // A page id is set only when the helper returns a non-empty one; otherwise none is set
            // here.
            if (HRStringUtils.isNotEmpty(pageId)) {
                showParameter.setPageId(pageId);
            }
            showParameter.setPkId(getFocusRowPkId());
            getView().showForm(showParameter);
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // Only the plan-status column's combo is changed; other columns keep their full item
        // lists.
        if (HRStringUtils.equals("assessplan.planstatus", args.getListFieldKey())) {
            // 过滤掉计划状态暂存
            List<ValueMapItem> comboItems = args.getComboItems();
            // findFirst ends the stream before remove runs, so the list is not changed during
            // traversal. Only the first SAVE item is removed.
            comboItems.stream()
                .filter(comboItem -> HRStringUtils.equals(AssessPlanStatusEnum.SAVE.getValue(), comboItem.getValue()))
                .findFirst()
                .ifPresent(comboItems::remove);
        }
    }
}
