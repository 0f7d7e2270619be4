/*
 * Hides a pair of promotion-entry columns from the list before it is built, choosing the pair by
 * the tjga system parameter basedon. When that parameter equals the LEVEL code, the job grade name
 * columns are hidden; otherwise the job level name columns are hidden.
 */
package kd.tdc.tjga.formplugin.web.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tjga.common.enums.BasedOnEnum;

public final class AssessBaseBillListPlugin extends HRDataBaseList {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        String latestBasedOn = (String) ExternalService.getSystemParam("tjga", "basedon");
        Set<String> set = new HashSet<>(10);
        if (HRStringUtils.equals(latestBasedOn, BasedOnEnum.LEVEL.getCode())) {
            set.add("promoentry.supjobgrade.name");
            set.add("promoentry.currjobgrade.name");
        } else {
            set.add("promoentry.supjoblevel.name");
            set.add("promoentry.currjoblevel.name");
        }
        // 隐藏列表不需要的分录字段
        List<IListColumn> iListColumns = args.getListColumns();
        // Columns are matched by their list field key, and columns not in the set keep their
        // visibility.
        iListColumns.forEach(column -> {
            if (set.contains(column.getListFieldKey())) {
                column.setVisible(0);
            }

        });

    }
}
