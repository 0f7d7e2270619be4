// Stand-in for the platform's ListView: the view of a list over the stored rows of an entity. Its list plugins
// build the filter panel and the columns, add filters, format the cells and hear row clicks, hyperlinks and
// the list operations, which work on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.FormView;
import standin.Meta;
import standin.Store;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST = "billlistap";

    private final List<AbstractListPlugin> listPlugins = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private Object focusRowPkId;

    public ListView(Meta meta, ListShowParameter parameter, FormView parent) {
        super(meta, parameter, parent, meta.listPlugins);
        for (AbstractFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) plugin);
            }
        }
    }

    @Override
    public String name() {
        return meta.id + " list";
    }

    @Override
    public String getBillFormId() {
        return meta.id;
    }

    /** The list's filter panel (filterContainerInit, then the combo items of its combo fields) and columns. */
    @Override
    protected void loadData() {
        meta.filterColumns.forEach(name -> filterColumns.add(new FilterColumn(this, name)));
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, filterColumns);
        listPlugins.forEach(p -> p.filterContainerInit(filterArgs));
        for (FilterColumn column : filterColumns) {
            DynamicProperty property = propertyAt(column.getFieldName());
            if (property instanceof ComboProp) {
                List<ValueMapItem> items = new ArrayList<>(((ComboProp) property).getComboItems());
                ListColumnCompareTypesSetEvent event = new ListColumnCompareTypesSetEvent(this, column.getFieldName(), items);
                listPlugins.forEach(p -> p.listColumnCompareTypesSet(event));
                if (items.size() < ((ComboProp) property).getComboItems().size()) {
                    List<String> values = new ArrayList<>();
                    items.forEach(item -> values.add(item.getValue()));
                    record("filter " + column.getFieldName(), "items", values);
                }
            }
        }
        List<IListColumn> listColumns = new ArrayList<>();
        Map<String, Integer> visible = new LinkedHashMap<>();
        for (String key : meta.listColumns) {
            visible.put(key, 1);
            listColumns.add(new IListColumn() {
                @Override
                public String getListFieldKey() {
                    return key;
                }

                @Override
                public void setVisible(int value) {
                    visible.put(key, value);
                }
            });
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        listPlugins.forEach(p -> p.beforeCreateListColumns(columnArgs));
        for (IListColumn column : listColumns) {
            if (visible.get(column.getListFieldKey()) != 0) {
                columns.add(column.getListFieldKey());
            }
        }
        record("list", "columns", columns);
    }

    @Override
    protected void bind() {
        EventObject event = new EventObject(this);
        plugins().forEach(p -> p.beforeBindData(event));
        bindList();
    }

    /**
     * Loads the rows: setFilter, beforeCreateListDataProvider, the data provider's getData (which formats the
     * cells), then afterBindData with the bill list as source.
     */
    private void bindList() {
        SetFilterEvent setFilter = new SetFilterEvent(this);
        ListShowParameter listParameter = (ListShowParameter) parameter;
        List<QFilter> filters = listFilters(setFilter);
        String orderBy = setFilter.getOrderBy() != null ? setFilter.getOrderBy() : listParameter.getListFilterParameter().getOrderBy();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins.forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setContext(this, filters, orderBy == null ? "id" : orderBy);
        rows = provider.getData(0, Integer.MAX_VALUE);
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getPkValue()));
        record("list", "rows", ids);
        EventObject event = new EventObject(getControl(BILL_LIST));
        plugins().forEach(p -> p.afterBindData(event));
    }

    /** The list plugins' setFilter, then its filters with those of the show parameter and the filter panel. */
    private List<QFilter> listFilters(SetFilterEvent setFilter) {
        listPlugins.forEach(p -> p.setFilter(setFilter));
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filters.addAll(filterPanelFilters());
        return filters;
    }

    /**
     * The filters of the filter panel's default values: "field in values"; a basedata's name or number
     * field filters on the basedata's id, its other fields on their own path.
     */
    private List<QFilter> filterPanelFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterColumn column : filterColumns) {
            Object value = state("filter " + column.getFieldName(), "default");
            if (value == null || "".equals(value)) {
                continue;
            }
            List<Object> values = new ArrayList<>(value instanceof List ? (List<?>) value : List.of(value));
            String path = column.getFieldName();
            int dot = path.lastIndexOf('.');
            DynamicProperty owner = dot < 0 ? null : propertyAt(path.substring(0, dot));
            String field = path.substring(dot + 1);
            if (owner != null && owner.getRefEntity() != null && ("name".equals(field) || "number".equals(field))) {
                path = path.substring(0, dot) + ".id";
                values.replaceAll(v -> Long.parseLong(v.toString()));
            }
            filters.add(new QFilter(path, "in", values));
        }
        return filters;
    }

    /** The field at a dotted path of the list's entity, through entries and basedata; null when there is none. */
    private DynamicProperty propertyAt(String path) {
        DynamicObjectType type = meta.type;
        DynamicProperty property = null;
        for (String part : path.split("\\.")) {
            if (type == null || type.getProperty(part) == null) {
                return null;
            }
            property = type.getProperty(part);
            type = property.getEntryType() != null ? property.getEntryType()
                    : property.getRefEntity() != null ? Meta.type(property.getRefEntity()) : null;
        }
        return property;
    }

    /** The stored rows that pass the filters, in order; start and limit cut a page. */
    DynamicObjectCollection load(List<QFilter> filters, String orderBy, int start, int limit) {
        List<DynamicObject> all = Store.query(meta.id, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(meta.type);
        for (int i = start; i < all.size() && i - start < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /**
     * Formats the cells of a page: beforePackageData, then packageData of the list plugins and the bill
     * list's listeners for each cell of each column shown; cells they change and operation items they hide
     * are logged.
     */
    void packageData(DynamicObjectCollection page) {
        BeforePackageDataEvent before = new BeforePackageDataEvent(getControl(BILL_LIST));
        listPlugins.forEach(p -> p.beforePackageData(before));
        Map<String, List<String>> operationColumns = operationColumns(null);
        List<PackageDataListener> listeners = listeners("package", BILL_LIST);
        Map<Object, Map<String, Object>> cells = new LinkedHashMap<>();
        for (DynamicObject row : page) {
            for (String key : columns) {
                List<OperationColItem> items = operationColumns.containsKey(key) ? items(operationColumns.get(key)) : null;
                Object value = items != null ? items : valueAt(row, key);
                PackageDataEvent event = new PackageDataEvent(columnDesc(key, operationColumns), row, value);
                listPlugins.forEach(p -> p.packageData(event));
                listeners.forEach(l -> l.packageData(event));
                if (items != null) {
                    recordItems("list[" + row.getPkValue() + "]." + key, items);
                } else if (event.getFormatValue() != value) {
                    cells.computeIfAbsent(row.getPkValue(), k -> new LinkedHashMap<>()).put(key, event.getFormatValue());
                }
            }
        }
        if (!cells.isEmpty()) {
            record("list", "cells", cells);
        }
    }

    private static Object valueAt(DynamicObject row, String path) {
        try {
            return row.get(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private ColumnDesc columnDesc(String key, Map<String, List<String>> operationColumns) {
        if (operationColumns.containsKey(key)) {
            return new ListOperationColumnDesc(key);
        }
        DynamicProperty property = propertyAt(key);
        if (property == null) {
            return new DynamicTextColumnDesc(key, key);
        }
        switch (property.getKind()) {
            case "combo":
            case "mulcombo":
                return new ComboColumnDesc(key, key);
            case "int":
                return new IntegerColumnDesc(key, key);
            default:
                return new ColumnDesc(key, key);
        }
    }

    @Override
    protected Control createControl(String key) {
        return BILL_LIST.equals(key) ? new BillList(this, key) : super.createControl(key);
    }

    /** The rows of the list as it shows them now, with their names, bill numbers and row keys. */
    public ListSelectedRowCollection currentRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
            selected.setRowKey(i);
            if (row.containsProperty("name")) {
                selected.setName(row.getString("name"));
            }
            if (row.containsProperty("billno")) {
                selected.setBillNo(row.getString("billno"));
            }
            all.add(selected);
        }
        return all;
    }

    /**
     * The user selects rows of the list by primary key: the last is the focused row; row-click listeners hear it.
     * Names they give the selected rows are logged.
     */
    public void select(List<Object> pks) {
        ListSelectedRowCollection all = currentRows();
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = all.stream().filter(r -> r.equals(new ListSelectedRow(pk))).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Row " + pk + " is not in the list of " + meta.id));
            selectedRows.add(row);
            focusRowPkId = row.getPrimaryKeyValue();
        }
        record("list", "selected", pks);
        ListRowClickEvent event = new ListRowClickEvent(getControl(BILL_LIST), selectedRows);
        List<String> namesBefore = new ArrayList<>();
        selectedRows.forEach(row -> namesBefore.add(row.getName()));
        this.<ListRowClickListener>listeners("listrowclick", BILL_LIST).forEach(l -> l.listRowClick(event));
        List<String> namesAfter = new ArrayList<>();
        selectedRows.forEach(row -> namesAfter.add(row.getName()));
        if (!namesAfter.equals(namesBefore)) {
            record("list", "selectedNames", namesAfter);
        }
    }

    /**
     * The user clicks a hyperlink cell of the list (row by its index): the row gets the focus and the list
     * plugins hear billListHyperLinkClick; unless one cancels, the row's bill is shown.
     */
    @Override
    public void hyperlink(String fieldKey, int row) {
        DynamicObject data = rows.get(row);
        focusRowPkId = data.getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl(BILL_LIST), fieldKey, row));
        listPlugins.forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(data.getPkValue(), OperationStatus.VIEW);
        }
    }

    /** Shows the entity's form for the bill of the primary key (null: a new bill). */
    private void showBill(Object pkId, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(meta.id);
        bill.setPkId(pkId);
        bill.setStatus(status);
        showForm(bill);
    }

    /** A click; as the selection list of a field, "btnok" returns the selected rows and closes, "btncancel" closes. */
    @Override
    public boolean click(String key) {
        if (!super.click(key)) {
            return false;
        }
        if ("btnok".equals(key)) {
            returnDataToParent(new ListSelectedRowCollection(selectedRows));
            close();
        } else if ("btncancel".equals(key)) {
            close();
        }
        return true;
    }

    /**
     * The effect of a list operation: save, submit, unsubmit, audit and delete on the selected rows through
     * the operation service; refresh loads the rows again; exportlist writes the rows that pass the list's
     * filters (setFilter runs again) and logs their ids; new shows the entity's form for a new bill.
     */
    @Override
    protected OperationResult doOperation(String type, FormOperate operate) {
        if (DATA_OPERATIONS.contains(type)) {
            return OperationServiceHelper.executeOperate(operate.getOperateKey(), meta.id, selectedRows.getPrimaryKeyValues(), operate.getOption());
        }
        if ("refresh".equals(type)) {
            refresh();
        } else if ("exportlist".equals(type)) {
            List<Object> ids = new ArrayList<>();
            Store.query(meta.id, listFilters(new SetFilterEvent(this)).toArray(new QFilter[0]), "id").forEach(r -> ids.add(r.getPkValue()));
            record("list", "exported", ids);
        } else if ("new".equals(type)) {
            showBill(null, OperationStatus.ADDNEW);
        }
        return new OperationResult();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        effect("operation result " + title + ": " + result);
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
        record("list", "selected", new ArrayList<>());
    }

    @Override
    public void refresh() {
        effect("refresh");
        bindList();
    }
}
