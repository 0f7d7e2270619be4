/*
 * Makes the selected rows of this list carry an employee's name and number as their row name.
 * While the list formats the employee.name column, packageData stores "name number" in the page
 * cache under "name" plus the row id. On each row click and after every bind, the selected rows
 * read their names back from those entries. A custom data provider also writes a JSON map of the
 * same pairs for the whole loaded page under one separate cache key.
 */
package kd.tdc.tjga.formplugin.web.jobassessapply;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 任职资格表基础信息列表
 */
public final class JobAssessBaseListPlugin extends HRDataBaseList {
    /**
     * Page cache key for the JSON map of row name entries that the data provider writes on every
     * page load.
     */
    private static final String CACHE_NAME_MAP = "nameMapCache";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        ((BillList) this.getView().getControl("billlistap")).addListRowClickListener(this);
    }

    /**
     * 行点击事件
     * @param evt
     */
    public void listRowClick(ListRowClickEvent evt) {
        reloadSelectedRowsNameNumber(evt.getListSelectedRowCollection());
    }
    /**
     * 重新加载选中行map，解决引用，获取数据组装的问题
     * @param selectedRows
     */
    private void reloadSelectedRowsNameNumber(ListSelectedRowCollection selectedRows) {
        // A row's name comes from the entry packageData cached for its primary key, so it depends
        // on that row's employee.name cell having been formatted in this view; the cached text
        // replaces whatever name the row had.
        for (ListSelectedRow selectedRow : selectedRows) {
            Object key = selectedRow.getPrimaryKeyValue();
            selectedRow.setName(getView().getPageCache().get("name" + key));
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        ColumnDesc source = (ColumnDesc)packageDataEvent.getSource();
        String fieldKey = source.getFieldKey();
        if (HRStringUtils.equals("employee.name", fieldKey)){
            String name =packageDataEvent.getRowData().getString("employee.name");
            String number = packageDataEvent.getRowData().getString("employee.empnumber");
            // Name and number are joined with one space, so A and 001 give "A 001"; a null part is
            // written as the text null by string concatenation.
            String nameNumber = name + " " + number;
            getView().getPageCache().put("name"+packageDataEvent.getRowData().getString("id"), nameNumber);
        }
    }

    /**
     * 重写列表ListDataProvider，用于重写getData方法，将数据包装到缓存中
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new AssessApplyListDataProvider(this));
    }

    /**
     * 组装人员姓名工号信息
     */
    private static class AssessApplyListDataProvider extends ListDataProvider {

        private final AbstractFormPlugin plugin;

        public AssessApplyListDataProvider(AbstractFormPlugin plugin){
            this.plugin = plugin;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            final DynamicObjectCollection pageData = super.getData(start, limit);
            // Keys follow the same "name" plus id form packageData uses. If two rows share an id,
            // the merge function keeps the first value, so toMap does not throw on duplicate keys.
            final Map<String, String> pageDataMap = pageData.stream().
                    collect(Collectors.toMap(data -> "name" + data.getString("id"),
                            data -> {
                                String name =data.getString("employee.name");
                                String number = data.getString("employee.empnumber");
                                return name + " " + number;
                            },(v1,v2) -> v1));
            // The page data is returned untouched; only the cache changes, and each page load
            // overwrites the previous map under the same key.
            plugin.getPageCache().put(CACHE_NAME_MAP, SerializationUtils.toJsonString(pageDataMap));
            return pageData;
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Only a BillList source has selected rows to refresh; after rebinding, their names are
        // reloaded from the cache so they again carry name and number.
        if(evt.getSource() instanceof BillList){
            final BillList billList = (BillList) evt.getSource();
            reloadSelectedRowsNameNumber(billList.getSelectedRows());
        }
    }


}
