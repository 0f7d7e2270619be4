/*
 * List plugin for promotion nominations that adds a filter on top of the base HR list's filters,
 * so only rows whose handler is the current user are shown.
 */
package kd.tdc.tjga.formplugin.web.promotion;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 晋升提名列表：默认只显示当前用户处理的晋升提名
 */
public class PromotionList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        event.getQFilters().add(new QFilter("handler", "=", RequestContext.get().getCurrUserId()));
    }
}
