/*
 * Drives the list used to pick employees for batch arrangement. It blocks confirmation when more
 * than 500 rows are selected, and shows selected rows as "name number". Each time the custom data
 * provider loads a page, it overwrites a page-cache map from "name"+id to that text. Row clicks
 * and afterBindData then read this map to rename the selected rows, so a page must be loaded
 * before any renaming takes effect.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * <p>
 * 评审安排-批量安排评审列表
 */
public final class ExamArrangeBaseListPlugin extends HRDataBaseList {


    /**
     * Page-cache key that the data provider writes and reloadSelectedRowsNameNumber reads.
     */
    private static final String CACHE_NAME_MAP = "nameMapCache";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BillList billList = this.getView().getControl("billlistap");
        // Registering this plugin as the row-click listener is what makes listRowClick run.
        billList.addListRowClickListener(this);
        this.addClickListeners("btnok");
        this.addClickListeners("btnclose");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        // 最多可以添加500名员工
        if (HRStringUtils.equals("btnok", control.getKey())) {
            // The count is taken when the button is clicked. Cancelling the event stops the
            // confirm action, so no more than 500 rows can be passed on.
            if (getSelectedRows().size() > 500) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("最多可以添加500名员工。", "ExamArrangeBaseListPlugin_0", "tdc-tjga-formplugin",
                                new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 列表行点击事件
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        reloadSelectedRowsNameNumber(evt.getListSelectedRowCollection());
    }

    /**
     * 重新设置姓名+工号
     *
     * @param selectedRows 行列集合
     */
    private void reloadSelectedRowsNameNumber(ListSelectedRowCollection selectedRows) {
        String nameMapCache = this.getView().getPageCache().get(CACHE_NAME_MAP);
        // Before any page has loaded, the cache is empty and the rows keep their names.
        if (HRStringUtils.isEmpty(nameMapCache)) {
            return;
        }
        Map<String, String> nameMap = SerializationUtils.fromJsonString(nameMapCache, Map.class);
        for (ListSelectedRow selectedRow : selectedRows) {
            Object key = selectedRow.getPrimaryKeyValue();
            // Keys are "name" plus the primary key; for example, id 1001 looks up "name1001". The
            // cache holds only the last loaded page, so a selected row from another page keeps
            // its current name.
            String name = nameMap.get("name" + key);
            if (name != null) {
                selectedRow.setName(name);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ExamScheduleListDataProvider(this));
    }

    /**
     * Keeps the plugin so that getData can reach the page cache.
     */
    private static class ExamScheduleListDataProvider extends ListDataProvider {

        private final AbstractFormPlugin plugin;

        public ExamScheduleListDataProvider(AbstractFormPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection pageData = super.getData(start, limit);
            // Builds "name number" text for each row, such as "Name 00123". If an id repeats, its
            // first text is kept.
            Map<String,String> pageDataMap = pageData.stream()
                    .collect(Collectors.toMap(data -> "name" + data.getString("id"), data -> {
                        String name = data.getString("employee.name");
                        String number = data.getString("employee.empnumber");
                        return (name + " " + number);
                    }, (v1, v2) -> v1));
            // Each loaded page replaces the previous map rather than adding to it.
            plugin.getPageCache().put(CACHE_NAME_MAP, SerializationUtils.toJsonString(pageDataMap));
            return pageData;
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Renaming runs only when the bound source is the bill list, and only for its current
        // selection.
        if (evt.getSource() instanceof BillList) {
            BillList billList = (BillList) evt.getSource();
            reloadSelectedRowsNameNumber(billList.getSelectedRows());
        }
    }
}
