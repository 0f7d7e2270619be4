// Stand-in host part: the view of an open form. It runs the plugins' lifecycle, keeps the control states, the
// listeners, the page cache and the model, runs operations, confirms, F7 lists and child forms, and logs every
// effect. kd.bos.mvc.list.ListView is the view of a list.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.DateClickListener;
import kd.bos.form.field.events.ResetDateFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IBillView {

    /** Operation types whose effect on the data OperationServiceHelper runs. */
    protected static final List<String> DATA_OPERATIONS = Arrays.asList("save", "delete", "submit", "unsubmit", "audit");

    protected final Meta meta;
    protected final FormShowParameter parameter;
    private final FormView parent;
    protected final FormModel model;
    private final PageCache pageCache = new PageCache();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;
    /** The page of the selection list each field opened last, by "field@row" (row -1 for a header field). */
    private final Map<String, String> f7Lists = new HashMap<>();
    private boolean bound;

    public FormView(Meta meta, FormShowParameter parameter, FormView parent, List<String> pluginClasses) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        // each view has its own copy of the type, as plugins may change captions in it
        this.model = new FormModel(this, Store.copy(meta.type));
        for (AbstractFormPlugin plugin : Meta.<AbstractFormPlugin>instances(new ArrayList<>(pluginClasses))) {
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /** The platform's opening sequence of a form; false when a plugin refused to open it. */
    boolean open() {
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            effect("not opened: " + preOpen.getCancelMessage());
            return false;
        }
        if (parameter.getCaption() != null) {
            record("form", "caption", parameter.getCaption());
        }
        EventObject event = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(event));
        loadData();
        bind();
        embed();
        return true;
    }

    /**
     * Opens the forms that the metadata embeds in this one, as the form's own page opens its sub-pages:
     * "embeds": [{"form", "cacheKey", "params": [custom params passed on], "each": custom param}]. With "each",
     * one form is opened per id of that custom param's list (passed on as "eachId"). Each page id is written
     * to the page cache of this form's opener under cacheKey, where "{param}" stands for a custom param and
     * "{each}" for the id. "formOfEach": {"entity", "field", "forms": {value: form}} opens, for an id whose stored
     * row has one of those values in that field, that form instead of "form". The embedded form is then filled
     * (see fill).
     */
    private void embed() {
        JSONArray embeds = meta.json.getJSONArray("embeds");
        for (Object item : embeds == null ? new JSONArray() : embeds) {
            JSONObject embed = (JSONObject) item;
            Object each = embed.containsKey("each") ? customParam(embed.getString("each")) : null;
            for (Object id : each instanceof List ? (List<?>) each : Arrays.asList((Object) null)) {
                String form = embed.getString("form");
                JSONObject formOfEach = embed.getJSONObject("formOfEach");
                if (formOfEach != null && id != null) {
                    DynamicObject row = Store.load(formOfEach.getString("entity"), id);
                    String value = row == null ? null : row.getString(formOfEach.getString("field"));
                    form = value != null && formOfEach.getJSONObject("forms").containsKey(value) ? formOfEach.getJSONObject("forms").getString(value) : form;
                }
                FormShowParameter child = new FormShowParameter();
                child.setFormId(form);
                child.setStatus(parameter.getStatus());
                child.getOpenStyle().setShowType(ShowType.InContainer);
                child.getOpenStyle().setTargetKey(form);
                String key = embed.getString("cacheKey").replace("{each}", String.valueOf(id));
                for (Object name : embed.getJSONArray("params")) {
                    child.setCustomParam((String) name, parameter.getCustomParam((String) name));
                    key = key.replace("{" + name + "}", String.valueOf(parameter.getCustomParam((String) name)));
                }
                if (id != null) {
                    child.setCustomParam("eachId", id);
                }
                (parent == null ? this : parent).getPageCache().put(key, child.getPageId());
                showForm(child);
                fill(Host.viewByPage(child.getPageId()).model, embed, id);
            }
        }
    }

    /**
     * Fills an embedded form from this form's custom params, as its page does when it opens: "fill": {field:
     * custom param}; "rows": {"entry", "from": custom param holding rows, "when": their field that holds the
     * "each" id, "fields": {entry field: row field}} adds one entry row per row that matches, with the fields the
     * embedded form has.
     */
    private void fill(FormModel child, JSONObject embed, Object id) {
        child.beginInit();
        JSONObject fields = embed.containsKey("fill") ? embed.getJSONObject("fill") : new JSONObject();
        fields.forEach((field, name) -> child.setValue(field, customParam((String) name)));
        JSONObject rows = embed.getJSONObject("rows");
        Object from = rows == null ? null : customParam(rows.getString("from"));
        for (Object item : from instanceof List ? (List<?>) from : new ArrayList<>()) {
            DynamicObject row = (DynamicObject) item;
            if (id instanceof Number && row.getLong(rows.getString("when") + ".id") == ((Number) id).longValue()) {
                int index = child.createNewEntryRow(rows.getString("entry"));
                rows.getJSONObject("fields").forEach((field, source) -> {
                    if (child.findProperty(field) != null) {
                        child.setValue(field, row.get((String) source), index);
                    }
                });
            }
        }
        child.endInit();
    }

    /** A custom param of the form; one serialized to Base64 is read back. */
    private Object customParam(String name) {
        Object value = parameter.getCustomParam(name);
        return value instanceof String && ((String) value).startsWith("rO0AB") ? SerializationUtils.deSerializeFromBase64((String) value) : value;
    }

    /** Loads the bill of the show parameter's primary key, or creates new data. */
    protected void loadData() {
        EventObject event = new EventObject(this);
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        Object boid = "open_insert_data_page".equals(parameter.getCustomParam("his_action")) ? parameter.getCustomParam("boid") : null;
        if (boid != null && !"0".equals(boid.toString())) {
            // HR versioned data's change page: new data that starts as a copy of the version it changes
            model.load(boid);
            plugins.forEach(p -> p.afterCreateNewData(event));
        } else if (pkId != null && !"".equals(pkId) && !"0".equals(pkId.toString())) {
            BeforeDoCheckDataPermissionArgs check = new BeforeDoCheckDataPermissionArgs(this);
            plugins.forEach(p -> p.beforeCheckDataPermission(check));
            model.load(pkId);
            plugins.forEach(p -> p.afterLoadData(event));
        } else {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(event));
        }
    }

    /** Binds the data to the view: beforeBindData, each entry grid, afterBindData. */
    protected void bind() {
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(event));
        bound = true;
        entries(model.getDataEntityType(), new ArrayList<>()).forEach(this::bindEntry);
        plugins.forEach(p -> p.afterBindData(event));
    }

    private static List<String> entries(DynamicObjectType type, List<String> keys) {
        for (DynamicProperty property : type.properties()) {
            if (property.getEntryType() != null) {
                keys.add(property.getName());
                entries(property.getEntryType(), keys);
            }
        }
        return keys;
    }

    /**
     * Binds an entry grid to its rows: its bind listeners hear it, then each cell is formatted for its
     * package-data listeners (operation columns give their items); what they change is logged.
     */
    public void bindEntry(String entryKey) {
        if (!bound) {
            return;
        }
        EntryGrid grid = getControl(entryKey);
        for (EntryGridBindDataListener listener : this.<EntryGridBindDataListener>listeners("bind", entryKey)) {
            listener.entryGridBindData(new EntryGridBindDataEvent(grid));
        }
        List<PackageDataListener> packagers = listeners("package", entryKey);
        if (packagers.isEmpty()) {
            return;
        }
        DynamicObjectType rowType = model.property(entryKey).getEntryType();
        Map<String, List<String>> operationColumns = operationColumns(entryKey);
        List<DynamicObject> rows = model.getEntryEntity(entryKey);
        for (int row = 0; row < rows.size(); row++) {
            for (DynamicProperty field : rowType.properties()) {
                if (field.getEntryType() == null && !"id".equals(field.getName())) {
                    Object value = rows.get(row).get(field.getName());
                    Object shown = packageCell(packagers, getControl(field.getName()), rows.get(row), value);
                    if (shown != value) {
                        record(entryKey + "[" + row + "]." + field.getName(), "text", shown);
                    }
                }
            }
            for (Map.Entry<String, List<String>> column : operationColumns.entrySet()) {
                List<OperationColItem> items = items(column.getValue());
                packageCell(packagers, getControl(column.getKey()), rows.get(row), items);
                recordItems(entryKey + "[" + row + "]." + column.getKey(), items);
            }
        }
    }

    private static Object packageCell(List<PackageDataListener> packagers, Object source, DynamicObject row, Object value) {
        PackageDataEvent event = new PackageDataEvent(source, row, value);
        packagers.forEach(listener -> listener.packageData(event));
        return event.getFormatValue();
    }

    protected static List<OperationColItem> items(List<String> operationKeys) {
        List<OperationColItem> items = new ArrayList<>();
        operationKeys.forEach(key -> items.add(new OperationColItem(key)));
        return items;
    }

    /** Logs the items of an operation-column cell that are shown, when some are hidden. */
    protected void recordItems(String cell, List<OperationColItem> items) {
        List<String> shown = new ArrayList<>();
        items.stream().filter(OperationColItem::isVisible).forEach(item -> shown.add(item.getOperationKey()));
        if (shown.size() < items.size()) {
            record(cell, "items", shown);
        }
    }

    /**
     * The operation columns of an entry grid (entryKey) or of the list (null), with their operation keys:
     * controls "operationcolumn:<entry>:<op>|<op>" and "operationcolumn:<op>|<op>".
     */
    protected Map<String, List<String>> operationColumns(String entryKey) {
        Map<String, List<String>> columns = new LinkedHashMap<>();
        meta.controls.forEach((key, kind) -> {
            String[] parts = kind.split(":");
            if ("operationcolumn".equals(parts[0]) && parts.length > 1) {
                String entry = parts.length > 2 ? parts[1] : null;
                if (entryKey == null ? entry == null : entryKey.equals(entry)) {
                    columns.put(key, Arrays.asList(parts[parts.length - 1].split("\\|")));
                }
            }
        });
        return columns;
    }

    /** The name the effect log uses for this view. */
    public String name() {
        return parameter.getFormId();
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public FormModel model() {
        return model;
    }

    /** Logs an effect on this view, under its name. */
    public void effect(String line) {
        Host.effect("[" + name() + "] " + line);
    }

    /** Keeps a control's state and logs it. */
    public void record(String key, String property, Object value) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(property, value);
        effect(key + "." + property + " = " + Json.show(value));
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

    /** Registers a listener of a control: kind is click, itemclick, tips, f7 (before/after), upload, ... */
    public void listen(String kind, String key, Object listener) {
        List<Object> list = listeners.computeIfAbsent(kind + ":" + key, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> listeners(String kind, String key) {
        return new ArrayList<>((List<T>) listeners.getOrDefault(kind + ":" + key, new ArrayList<>()));
    }

    /** The control of a key, or a plain control when the form declares none (an undeclared button). */
    private Control controlOrPlain(String key) {
        Control control = getControl(key);
        return control != null ? control : new Control(this, key);
    }

    /**
     * A user's click: beforeClick then click for the control's listeners (a date field asks its date-click
     * listeners for its range), then a button "button:<opKey>" runs its operation. False when cancelled.
     */
    public boolean click(String key) {
        Control control = controlOrPlain(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        this.<ClickListener>listeners("click", key).forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            effect("click " + key + ": cancelled");
            return false;
        }
        this.<ClickListener>listeners("click", key).forEach(l -> l.click(new EventObject(control)));
        if (control instanceof DateEdit) {
            this.<DateClickListener>listeners("dateclick", key).forEach(l -> l.resetDateFilter(new ResetDateFilterEvent(control)));
        }
        String kind = meta.controls.getOrDefault(key, "");
        if (kind.startsWith("button:")) {
            invokeOperation(kind.substring("button:".length()));
        }
        return true;
    }

    /**
     * A click on a toolbar or menu item: the form's plugins hear beforeItemClick then itemClick, then an item
     * "item:<opKey>" runs its operation. With a tab key, the item is a page of that tab: it becomes the
     * current page and the tab's item-click listeners hear it.
     */
    public void itemClick(String itemKey, String tabKey) {
        if (tabKey != null) {
            Tab tab = getControl(tabKey);
            tab.activeTab(itemKey);
            for (ItemClickListener listener : this.<ItemClickListener>listeners("itemclick", tabKey)) {
                listener.itemClick(new ItemClickEvent(tab, itemKey));
            }
            return;
        }
        String kind = meta.controls.getOrDefault(itemKey, "");
        String operationKey = kind.startsWith("item:") ? kind.substring("item:".length()) : null;
        Control control = controlOrPlain(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            effect("item " + itemKey + ": cancelled");
            return;
        }
        plugins.forEach(p -> p.itemClick(new ItemClickEvent(control, itemKey)));
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** The user clicks a row of an entry grid: it becomes the current, selected row; row-click listeners hear it. */
    public void rowClick(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        model.selectRows(entryKey, new int[]{row});
        this.<RowClickEventListener>listeners("rowclick", entryKey).forEach(l -> l.entryRowClick(new RowClickEvent(grid, row)));
    }

    /** The user selects rows of an entry grid. */
    public void select(String entryKey, int[] rows) {
        model.selectRows(entryKey, rows);
    }

    /** The user clicks a hyperlink cell of an entry grid: the row becomes current; hyperlink listeners hear it. */
    public void hyperlink(String fieldKey, int row) {
        String entryKey = model.entryOf(fieldKey);
        EntryGrid grid = getControl(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldKey, row);
        this.<HyperLinkClickListener>listeners("hyperlink", entryKey).forEach(l -> l.hyperLinkClick(event));
    }

    /** A custom control raises an event: the form's plugins hear it. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(controlOrPlain(key), eventName, eventArgs);
        plugins.forEach(p -> p.customEvent(args));
    }

    /** The user points at a control's tips: its tips listeners may give the form shown in them. */
    public void tips(String key) {
        Control control = controlOrPlain(key);
        BeforeShowTipsEvent before = new BeforeShowTipsEvent(control);
        this.<TipsListener>listeners("tips", key).forEach(l -> l.beforeShowTips(before));
        FormShowParameter tip = before.getFormshowParameter();
        effect("tips " + key + (tip == null ? "" : ": " + tip.getFormId() + " " + Json.show(tip.getCustomParams())));
        this.<TipsListener>listeners("tips", key).forEach(l -> l.afterShowTips(new AfterShowTipsEvent(control)));
    }

    /**
     * The user uploads files to an attachment panel (each a map with uid, name, url, ...): they join the
     * panel's attachments and the page's uploading list ("UploadingAtt" + page id), and its upload listeners
     * hear it. Uploaded to an attachment field (on a row of its entry), each file is kept as a bd_attachment
     * row and the field holds it after the ones it held.
     */
    public void upload(String panelKey, int row, List<Map<String, Object>> files) {
        DynamicProperty field = model.findProperty(panelKey);
        if (field != null && "attachment".equals(field.getKind())) {
            int at = row >= 0 ? row : model.currentRowOf(panelKey);
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) model.getValue(panelKey, at)).forEach(held -> ids.add(held.getLong("fbasedataid.id")));
            for (Map<String, Object> file : files) {
                DynamicObject attachment = new DynamicObject(Meta.type("bd_attachment"));
                file.forEach((name, value) -> attachment.set(name, value));
                Store.save(attachment);
                ids.add(attachment.getPkValue());
            }
            model.setValue(panelKey, ids.toArray(), at);
            return;
        }
        AttachmentPanel panel = getControl(panelKey);
        panel.upload(files);
        List<Object> uploading = new ArrayList<>();
        String cacheKey = "UploadingAtt" + getPageId();
        if (pageCache.get(cacheKey) != null) {
            uploading.addAll(JSON.parseArray(pageCache.get(cacheKey)));
        }
        files.forEach(file -> uploading.add(file.get("uid")));
        pageCache.put(cacheKey, JSON.toJSONString(uploading));
        UploadEvent event = new UploadEvent(panel, files.toArray());
        this.<UploadListener>listeners("upload", panelKey).forEach(l -> l.afterUpload(event));
    }

    /** The user removes an attachment from a panel; its upload listeners hear it. */
    public void removeAttachment(String panelKey, String uid) {
        AttachmentPanel panel = getControl(panelKey);
        List<Map<String, Object>> data = panel.getAttachmentData();
        List<Map<String, Object>> removed = new ArrayList<>();
        data.removeIf(file -> uid.equals(String.valueOf(file.get("uid"))) && removed.add(file));
        if (removed.isEmpty()) {
            Map<String, Object> file = new HashMap<>();
            file.put("uid", uid);
            removed.add(file);
        }
        panel.bindData(data);
        UploadEvent event = new UploadEvent(panel, removed.toArray());
        this.<UploadListener>listeners("upload", panelKey).forEach(l -> l.afterRemove(event));
    }

    /** The user writes a description on an attachment of a panel; its mark listeners hear it. */
    public void markAttachment(String panelKey, String uid, String description) {
        AttachmentMarkEvent event = new AttachmentMarkEvent(getControl(panelKey), uid, description);
        effect("mark " + panelKey + " " + uid + ": " + description);
        this.<AttachmentMarkListener>listeners("mark", panelKey).forEach(l -> l.mark(event));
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
    public IFormView getView(String pageId) {
        return Host.viewByPage(pageId);
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new ClientViewProxy(this);
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        throw new IllegalArgumentException("No service " + type.getName() + " in the stand-in view");
    }

    /**
     * The control of the key: as the form's metadata declares it ("controls"), an entry's grid, or a field's
     * editor by the field's kind; null when there is none.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            controls.put(key, createControl(key));
        }
        return (T) controls.get(key);
    }

    protected Control createControl(String key) {
        String kind = meta.controls.get(key);
        if (kind == null) {
            DynamicProperty property = model.findProperty(key);
            return property == null ? null : editor(key, property.getKind());
        }
        String[] parts = kind.split(":");
        switch (parts[0]) {
            case "label":
                return new Label(this, key);
            case "image":
                return new Image(this, key);
            case "container":
                return new Container(this, key);
            case "tab":
                return new Tab(this, key, parts.length > 1 ? parts[1].split("\\|")[0] : null);
            case "attachmentpanel":
                return new AttachmentPanel(this, key);
            case "customcontrol":
                return new CustomControl(this, key);
            case "filtergrid":
                return new FilterGrid(this, key);
            case "vector":
                return new Vector(this, key);
            case "cardentry":
                return new CardEntry(this, key);
            case "operationcolumn":
                return new OperationColumn(this, key);
            default:
                return new Control(this, key);
        }
    }

    private Control editor(String key, String kind) {
        switch (kind) {
            case "entry":
                return new EntryGrid(this, key);
            case "text":
                return new TextEdit(this, key);
            case "combo":
                return new ComboEdit(this, key);
            case "mulcombo":
                return new MulComboEdit(this, key);
            case "basedata":
                return new BasedataEdit(this, key);
            case "mulbasedata":
            case "attachment":
                return new MulBasedataEdit(this, key);
            case "decimal":
                return new DecimalEdit(this, key);
            case "date":
                return new DateEdit(this, key);
            default:
                return new FieldEdit(this, key);
        }
    }

    /**
     * A user opens the selection list of a basedata field (on a row of its entry, which becomes current): its
     * beforeF7Select listeners filter (custom filters and the list's filter parameter), order or cancel it, then
     * the field's entity's list opens with its list plugins and shows the stored rows that pass. With pick, the
     * user selects some of the rows it shows and confirms (btnok): the field gets them and the afterF7Select
     * listeners hear it; or, when a plugin set a close callback on the list, its closedCallBack gets them (a
     * ListSelectedRowCollection; the member picker's map for group members).
     */
    public void f7(String key, int row, List<Object> pick) {
        BasedataEdit edit = getControl(key);
        if (row >= 0) {
            model.setEntryCurrentRowIndex(model.entryOf(key), row);
        }
        // a pick is made in the list the field opened before on this row (a plugin's click) while that list is open
        String opened = f7Lists.get(key + "@" + model.currentRowOf(key));
        ListView shown = pick == null || opened == null ? null : (ListView) Host.viewByPage(opened);
        if (shown == null && (shown = openF7(edit)) == null) {
            return;
        }
        if (pick == null) {
            return;
        }
        ListShowParameter list = (ListShowParameter) shown.getFormShowParameter();
        shown.select(pick);
        if ("tdcs_certmemberentry".equals(list.getBillFormId())) {
            // the platform's member picker returns its own map
            shown.returnDataToParent(MemberPicker.returned(shown.getSelectedRows()));
            shown.close();
        } else {
            shown.click("btnok");
        }
        if (list.getCloseCallBack() != null || shown.getReturnData() == null) {
            // a plugin that set a close callback on the F7 gets the selection there; the field is not filled
            return;
        }
        ListSelectedRowCollection picked = (ListSelectedRowCollection) shown.getReturnData();
        Object value = list.isMultiSelect() ? picked.getPrimaryKeyValues() : picked.isEmpty() ? null : picked.get(0).getPrimaryKeyValue();
        if (row >= 0) {
            model.setValue(key, value, row);
        } else {
            model.setValue(key, value);
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
        this.<AfterF7SelectListener>listeners("afterf7", key).forEach(l -> l.afterF7Select(after));
    }

    /** Opens the selection list of the field, filtered by its beforeF7Select listeners; null when one cancels it. */
    private ListView openF7(BasedataEdit edit) {
        String key = edit.getKey();
        DynamicProperty property = model.property(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(property.getRefEntity());
        list.setMultiSelect(edit instanceof MulBasedataEdit);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, list);
        this.<BeforeF7SelectListener>listeners("beforef7", key).forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            effect("f7 " + key + ": cancelled");
            return null;
        }
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        filters.addAll(0, event.getCustomQFilters());
        showForm(list);
        f7Lists.put(key + "@" + model.currentRowOf(key), list.getPageId());
        ListView shown = (ListView) Host.viewByPage(list.getPageId());
        effect("f7 " + key + " filters " + filters + ": rows " + Arrays.asList(shown.currentRows().getPrimaryKeyValues()));
        return shown;
    }

    /** The plugin the close callback names (every plugin when it names none) hears the data a list or form returned. */
    private void calledBack(CloseCallBack callBack, Object data) {
        effect("closedCallBack " + callBack.getActionId() + " " + Json.show(data));
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin plugin : plugins) {
            if (callBack.getClassName() == null || callBack.getClassName().equals(plugin.getClass().getName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** The user answers the confirm shown last (OK counts as Yes); the plugin that asked (or every plugin) hears it. */
    public void answer(String answer) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("No confirm is shown on " + name());
        }
        pendingConfirm = null;
        MessageBoxResult result = "OK".equals(answer) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(answer);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin plugin : plugins) {
            if (listener.getPlugin() == null || plugin == listener.getPlugin()) {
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
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record(key, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            record(key + "[" + row + "]", "enable", enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        record("form", "status", status);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setBillStatus(status);
        }
        record("form", "billStatus", status);
    }

    @Override
    public void setFormTitle(ILocaleString title) {
        record("form", "title", title.getLocaleValue());
    }

    @Override
    public void updateView() {
        effect("updateView");
    }

    /** Shows the control again; an entry grid is bound again to its rows. */
    @Override
    public void updateView(String key) {
        effect("updateView " + key);
        DynamicProperty property = model.findProperty(key);
        if (property != null && property.getEntryType() != null) {
            bindEntry(key);
        }
    }

    @Override
    public void updateView(String key, int row) {
        effect("updateView " + key + "[" + row + "]");
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record(key, "metadata", metadata);
    }

    @Override
    public void showTipNotification(String message) {
        effect("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        effect("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        effect("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        effect("message: " + message);
    }

    @Override
    public void showLoading(ILocaleString message) {
        effect("loading: " + message.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        effect("loading hidden");
    }

    @Override
    public void showOperationResult(OperationResult result) {
        effect("operation result: " + result);
    }

    @Override
    public void download(String url) {
        effect("download " + url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        effect("sends the actions of " + ((FormView) view).name());
    }

    /**
     * Opens the child form from its metadata, with its plugins (it fails when metadata/<id>.json is missing).
     * A form shown in a container of this one names it (ShowType.InContainer with a target key).
     */
    @Override
    public void showForm(FormShowParameter child) {
        ShowType showType = child.getOpenStyle().getShowType();
        String where = showType == ShowType.InContainer ? " in " + child.getOpenStyle().getTargetKey() : "";
        String formId = child instanceof ListShowParameter ? ((ListShowParameter) child).getBillFormId() + " list" : child.getFormId();
        effect("shows " + formId + where + " " + Json.show(child.getCustomParams()));
        child.setParentFormId(parameter.getFormId());
        Host.open(child, this);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        effect("confirm " + options + " " + listener.getCallBackId() + ": " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + " / " + detail, options, listener);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation: beforeDoOperation (a plugin may cancel), the operation's effect (see doOperation),
     * then afterDoOperation with its result (the option's variables are logged); a failed result's errors are
     * then shown unless its message is hidden. The key is matched without regard to case; an operation the
     * metadata does not list has its key as its type. A cancelled operation gives an unsuccessful result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String key = meta.operations.keySet().stream().filter(k -> k.equalsIgnoreCase(operateKey)).findFirst().orElse(operateKey);
        String type = meta.operations.getOrDefault(key, key);
        JSONObject names = meta.json.getJSONObject("operationNames");
        String operateName = names != null && names.containsKey(key) ? names.getString(key) : key;
        FormOperate operate = new FormOperate(key, operateName, this, option == null ? OperateOption.create() : option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            effect("operation " + key + ": cancelled"
                    + (before.getCancelMessage() == null ? "" : " (" + before.getCancelMessage() + ")"));
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = doOperation(type, operate);
        effect("operation " + key + ": " + result);
        Map<String, String> variables = new LinkedHashMap<>(operate.getOption().getVariables());
        variables.remove("isopcancel");
        if (!variables.isEmpty()) {
            // the variables it ran with, which its server-side plugins would read
            effect("operation " + key + " option: " + Json.show(variables));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        if (!result.isSuccess() && result.isShowMessage() && !result.getAllErrorOrValidateInfo().isEmpty()) {
            // the client shows the errors left after afterDoOperation
            showOperationResult(result);
        }
        return result;
    }

    /**
     * The effect of an operation on the form's data: save, submit, unsubmit, audit and delete through the
     * operation service (save and submit first require the fields that must be filled); refresh reloads the
     * bill (a change page is made again) and binds it again; change opens the change page; new creates new
     * data; close closes the form; deleteentry deletes the rows selected in the entry its metadata names
     * ("deleteentry:<entry>"), else in the form's first entry, newentry adds a row to the first entry; others
     * change nothing.
     */
    protected OperationResult doOperation(String type, FormOperate operate) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        if (("save".equals(type) || "submit".equals(type)) && !mustInputFilled(result)) {
            return result;
        }
        if (DATA_OPERATIONS.contains(type)) {
            return OperationServiceHelper.executeOperate(operate.getOperateKey(), meta.id, new Object[]{data}, operate.getOption());
        }
        String[] typeParts = type.split(":");
        switch (typeParts[0]) {
            case "deleteentry":
                String entryKey = typeParts.length > 1 ? typeParts[1] : entries(model.getDataEntityType(), new ArrayList<>()).get(0);
                model.deleteEntryRows(entryKey, model.selectedRows(entryKey));
                break;
            case "newentry":
                model.createNewEntryRow(entries(model.getDataEntityType(), new ArrayList<>()).get(0));
                break;
            case "change":
                showForm(changePage());
                break;
            case "refresh":
                if (parameter.getCustomParam("his_action") != null) {
                    loadData();
                } else if (data.getLong("id") != 0 && Store.load(meta.id, data.getPkValue()) != null) {
                    model.load(data.getPkValue());
                    plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
                }
                bind();
                break;
            case "new":
                model.createNewData();
                plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
                bind();
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * HR versioned data's change: the form's change page (ADDNEW, his_action open_insert_data_page, option change,
     * fromPage fromHisAction) over this version ("boid"), with the custom params the plugins left in the page
     * cache's "customParamMap".
     */
    private BillShowParameter changePage() {
        BillShowParameter page = new BillShowParameter();
        page.setFormId(parameter.getFormId());
        page.setStatus(OperationStatus.ADDNEW);
        page.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String cached = pageCache.get("customParamMap");
        if (cached != null) {
            JSON.parseObject(cached).forEach(page::setCustomParam);
        }
        page.setCustomParam("his_action", "open_insert_data_page");
        page.setCustomParam("option", "change");
        page.setCustomParam("fromPage", "fromHisAction");
        page.setCustomParam("boid", model.getDataEntity().getPkValue());
        return page;
    }

    /** Whether every field that must be filled (in the metadata or by setMustInput) is; the others are errors. */
    private boolean mustInputFilled(OperationResult result) {
        ValidateResult check = new ValidateResult();
        for (DynamicProperty property : model.getDataEntityType().properties()) {
            Object must = state(property.getName(), "mustInput");
            boolean required = must == null ? property.isMustInput() : Boolean.TRUE.equals(must);
            Object value = model.getDataEntity().get(property.getName());
            if (required && (value == null || "".equals(value) || value instanceof List && ((List<?>) value).isEmpty())) {
                result.addError(check, model.getDataEntity().getPkValue(), "请填写“" + property.getDisplayName().getLocaleValue() + "”。");
            }
        }
        return result.isSuccess();
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        effect("returns to parent " + Json.show(data));
    }

    /**
     * Closes the form: its plugins hear beforeClosed and pageRelease; the opener's plugin named by the close
     * callback (every plugin when none is named) hears it with the returned data.
     */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        effect("closed");
        Host.closed(this);
        plugins.forEach(p -> p.pageRelease(new EventObject(this)));
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.calledBack(parameter.getCloseCallBack(), returnData);
        }
    }
}
