// Stand-in host part: the view of an open form or list. It runs the plugins' lifecycle, keeps the control
// states, the page cache and the model, runs operations and child forms, and logs every effect.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    private final Meta meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final boolean list;
    private final String pageId;
    private final FormModel model;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;

    FormView(Meta meta, FormShowParameter parameter, FormView parent, boolean list, String pageId) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.list = list;
        this.pageId = pageId;
        // each view has its own copy of the type, as plugins may change captions in it
        this.model = new FormModel(this, Store.copy(meta.type));
        for (String className : list ? meta.listPlugins : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + className, e);
            }
        }
    }

    /** The platform's opening sequence of a form, or of a list. */
    void open() {
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(parameter)));
        plugins.forEach(p -> p.registerListener(event));
        if (list) {
            openList();
            return;
        }
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pkId != null) {
            model.load(pkId);
            plugins.forEach(p -> p.afterLoadData(event));
        } else {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(event));
        }
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
    }

    private void openList() {
        List<FilterColumn> filters = new ArrayList<>();
        meta.filterColumns.forEach(name -> filters.add(new FilterColumn(this, name)));
        List<IListColumn> columns = new ArrayList<>();
        Map<String, Integer> visible = new LinkedHashMap<>();
        for (String key : meta.listColumns) {
            visible.put(key, 1);
            columns.add(new IListColumn() {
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
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(new FilterContainerInitArgs(this, filters));
                ((AbstractListPlugin) plugin).beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, columns));
            }
        }
        List<String> shown = new ArrayList<>();
        visible.forEach((key, value) -> {
            if (value != 0) {
                shown.add(key);
            }
        });
        record("list", "columns", shown);
        record("list", "rows", Store.query(meta.id, null, null).size());
    }

    /** The name the effect log uses for this view. */
    public String name() {
        return list ? meta.id + " list" : parameter.getFormId();
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** Keeps a control's state and logs it. */
    public void record(String key, String property, Object value) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(property, value);
        Host.effect("[" + name() + "] " + key + "." + property + " = " + Json.show(value));
    }

    /** A control's state, such as "visible", "text" or "caption"; null when it was never set. */
    public Object state(String key, String property) {
        Map<String, Object> state = states.get(key);
        return state == null ? null : state.get(property);
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(state(key, "visible"));
    }

    public Object getReturnData() {
        return returnData;
    }

    public void addClickListener(String key, AbstractFormPlugin plugin) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    /** A user's click: the plugins listening on the control hear it, then a button runs its operation. */
    public void click(String key) {
        Control control = getControl(key);
        for (AbstractFormPlugin plugin : clickListeners.getOrDefault(key, new ArrayList<>())) {
            plugin.click(new EventObject(control));
        }
        String kind = meta.controls.getOrDefault(key, "");
        if (kind.startsWith("button:")) {
            invokeOperation(kind.substring("button:".length()));
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control of the key as the form's metadata declares it; a field's editor; null when there is none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String kind = meta.controls.get(k);
            if (kind == null) {
                DynamicProperty property = property(k);
                if (property == null) {
                    return null;
                }
                return "basedata".equals(property.getKind()) ? new BasedataEdit(this, k) : new FieldEdit(this, k);
            }
            if (kind.equals("label")) {
                return new Label(this, k);
            }
            if (kind.equals("image")) {
                return new Image(this, k);
            }
            return new Control(this, k);
        });
    }

    /** The field of the key, in the header or in an entry; null when there is none. */
    private DynamicProperty property(String key) {
        if (meta.type.getProperty(key) != null) {
            return meta.type.getProperty(key);
        }
        for (DynamicProperty entry : meta.type.properties()) {
            if (entry.getEntryType() != null && entry.getEntryType().getProperty(key) != null) {
                return entry.getEntryType().getProperty(key);
            }
        }
        return null;
    }

    /**
     * A user opens the selection list of a basedata field: its beforeF7Select listeners filter or cancel it,
     * then the stored rows of the field's entity that pass the filters are listed.
     */
    public void f7(String key, int row) {
        BasedataEdit edit = getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(property(key).getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property(key), row, list);
        for (BeforeF7SelectListener listener : edit.beforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            Host.effect("[" + name() + "] f7 " + key + ": cancelled");
            return;
        }
        List<Long> ids = Store.ids(list.getBillFormId(), event.getCustomQFilters().toArray(new QFilter[0]));
        Host.effect("[" + name() + "] f7 " + key + " filters " + event.getCustomQFilters() + ": rows " + ids);
    }

    /** The user answers the confirm shown last (OK counts as Yes); the plugin that asked hears it. */
    public void answer(String answer) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("No confirm is shown on " + name());
        }
        pendingConfirm = null;
        MessageBoxResult result = "OK".equals(answer) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(answer);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin == listener.getPlugin()) {
                plugin.confirmCallBack(event);
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record(key, "visible", visible);
        }
    }

    @Override
    public void updateView(String key) {
        Host.effect("[" + name() + "] updateView " + key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record(key, "metadata", metadata);
    }

    @Override
    public void showTipNotification(String message) {
        Host.effect("[" + name() + "] tip: " + message);
    }

    @Override
    public void showForm(FormShowParameter child) {
        Host.effect("[" + name() + "] shows " + child.getFormId() + " " + Json.show(child.getCustomParams()));
        Host.open(child, this);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        Host.effect("[" + name() + "] confirm " + options + " " + listener.getCallBackId() + ": " + message);
    }

    /**
     * Runs an operation: beforeDoOperation (a plugin may cancel), the operation's effect on the store, then
     * afterDoOperation with its result. Returns null when it was cancelled.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = meta.operations.get(operateKey);
        if (type == null) {
            throw new IllegalArgumentException("No operation '" + operateKey + "' in form " + meta.id);
        }
        FormOperate operate = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            Host.effect("[" + name() + "] operation " + operateKey + ": cancelled");
            return null;
        }
        switch (type) {
            case "save":
                Store.save(model.getDataEntity());
                break;
            case "delete":
                Store.delete(meta.id, model.getDataEntity().getPkValue());
                break;
            case "submit":
            case "audit":
                model.getDataEntity().set("billstatus", "submit".equals(type) ? "B" : "C");
                Store.save(model.getDataEntity());
                break;
            default:
                break;
        }
        OperationResult result = new OperationResult();
        Host.effect("[" + name() + "] operation " + operateKey + ": success");
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, result));
        }
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.effect("[" + name() + "] returns to parent " + Json.show(data));
    }

    /** Closes the form; the opener's plugin named by the close callback hears it with the returned data. */
    @Override
    public void close() {
        Host.effect("[" + name() + "] closed");
        Host.closed(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        Host.effect("[" + parent.name() + "] closedCallBack " + callBack.getActionId() + " " + Json.show(returnData));
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        for (AbstractFormPlugin plugin : parent.plugins) {
            if (callBack.getClassName() == null || callBack.getClassName().equals(plugin.getClass().getName())) {
                plugin.closedCallBack(event);
            }
        }
    }
}
