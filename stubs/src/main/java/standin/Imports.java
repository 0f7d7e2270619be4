// Stand-in host part: the import hosts. The runner's step {"import": {...}} imports rows into the open form,
// calling the import plugins its metadata lists in the platform's order, and records the row errors and the
// rows filled or saved.
//   entry import (kd.hrmp.hies, "entryImportPlugins"): {"entry": "changeentry", "rows": [{field: cell, ...}]}
//   bill import (kd.hr.impt, "importPlugins"): {"template": "<template number>", "rows": [{field: cell,
//   "<entry>": [{field: cell}], ...}]}; one row is one bill of the form's entity.
// A reference cell is a text (matched on number or name) or an object ({"number": ...}, {"rankname": ...}:
// matched on each key); it must name exactly one stored row. "sheet" names the sheet (default "Sheet1").
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

/**
 * Plays one import on an open view in the order of the hosts' events and keeps its outcome in
 * static state that each call to play clears, so errors() and rows() describe only the last
 * import. Each row is first resolved, with reference cells looked up through the plugins' query
 * hooks around Store.query; then the validators the plugins add in beforeInitValidator check all
 * rows against one ImportLog, whose row errors for the sheet are copied by row index. Entry
 * imports fill the rows without errors into new entry rows between beginInit and endInit, then
 * raise afterBackFillData; bill imports turn those rows into new objects, raise
 * beforeCallOperation and save each through Store. A bill import stops before reading any row when
 * a named template fails a filter the plugins add. Each outcome is logged through Host.effect.
 */
public final class Imports {

    private static final Map<Integer, List<String>> ERRORS = new LinkedHashMap<>();
    private static final List<JSONObject> ROWS = new ArrayList<>();

    private Imports() {
    }

    /** Plays the step {"import": {...}} (or its inner object) on the view. */
    public static void play(FormView view, JSONObject step) {
        JSONObject spec = step.containsKey("import") ? step.getJSONObject("import") : step;
        ERRORS.clear();
        ROWS.clear();
        ImportLog log = new ImportLog();
        String sheet = spec.getString("sheet") == null ? "Sheet1" : spec.getString("sheet");
        if (spec.containsKey("entry")) {
            importEntry(view, spec.getString("entry"), spec.getJSONArray("rows"), sheet, log);
        } else {
            importBills(view, spec, sheet, log);
        }
    }

    /** Row index (from 1) to the row's error messages, of the last import. */
    public static Map<Integer, List<String>> errors() {
        return ERRORS;
    }

    /** The rows of the last import as validated (each an entry row, or a bill), with and without errors. */
    public static List<JSONObject> rows() {
        return ROWS;
    }

    private static void importEntry(FormView view, String entryKey, JSONArray cells, String sheet, ImportLog log) {
        Meta meta = Meta.of(view.getEntityId());
        List<HREntryImportPlugin> plugins = Meta.instances(meta.json.getJSONArray("entryImportPlugins"));
        DynamicObjectType rowType = meta.type.getProperty(entryKey).getEntryType();
        List<EntryImptBillData> rows = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            int index = i + 1;
            JSONObject row = resolve(rowType, cells.getJSONObject(i), sheet, index, log, (field, filters) -> {
                BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(field.getName(), field.getRefEntity(), filters);
                plugins.forEach(p -> p.beforeQueryRefBd(before));
                AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(field.getRefEntity(), query(field, before.getFilters()));
                plugins.forEach(p -> p.afterQueryRefBd(after));
                return after.getDatas();
            });
            JSONObject data = new JSONObject();
            data.put(entryKey, row);
            rows.add(new EntryImptBillData(sheet, index, index, data));
            ROWS.add(row);
        }
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(view.getModel());
        plugins.forEach(p -> p.beforeInitValidator(init));
        for (AbstractEntryValidateHandler validator : init.getValidators()) {
            validator.validate(rows, log);
        }
        collectErrors(log, sheet);
        IDataModel model = view.getModel();
        model.beginInit();
        for (EntryImptBillData row : rows) {
            if (!ERRORS.containsKey(row.getStartIndex())) {
                int entryRow = model.createNewEntryRow(entryKey);
                JSONObject data = row.getData().getJSONObject(entryKey);
                for (String key : data.keySet()) {
                    DynamicProperty field = rowType.getProperty(key);
                    if (field != null && !"id".equals(key)) {
                        model.setValue(key, value(field, data.get(key)), entryRow);
                    }
                }
                Host.effect("import: row " + row.getStartIndex() + " filled into " + entryKey + "[" + entryRow + "]");
            }
        }
        model.endInit();
        AfterBackFillDataEventArgs filled = new AfterBackFillDataEventArgs(view);
        plugins.forEach(p -> p.afterBackFillData(filled));
        Host.effect("import: " + rows.size() + " rows, " + ERRORS.size() + " with errors");
    }

    private static void importBills(FormView view, JSONObject spec, String sheet, ImportLog log) {
        Meta meta = Meta.of(view.getEntityId());
        List<HRImportPlugin> plugins = Meta.instances(meta.json.getJSONArray("importPlugins"));
        BeforeShowTemplateSelectListEventArgs templates = new BeforeShowTemplateSelectListEventArgs(new ArrayList<>());
        plugins.forEach(p -> p.beforeShowTemplateSelectList(templates));
        Host.effect("import: templates listed with filters " + templates.getqFilterList());
        if (spec.getString("template") != null) {
            DynamicObject template = new DynamicObject(Meta.type("bos_importtemplate"));
            template.set("number", spec.getString("template"));
            if (!templates.getqFilterList().stream().allMatch(filter -> filter.matches(template))) {
                Host.effect("import: template " + spec.getString("template") + " is not offered");
                return;
            }
        }
        List<ImportBillData> bills = new ArrayList<>();
        JSONArray cells = spec.getJSONArray("rows");
        for (int i = 0; i < cells.size(); i++) {
            int index = i + 1;
            JSONObject bill = resolve(meta.type, cells.getJSONObject(i), sheet, index, log, (field, filters) -> {
                kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs after =
                        new kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs(field.getRefEntity(), query(field, filters));
                plugins.forEach(p -> p.afterQueryRefBd(after));
                return after.getDatas();
            });
            JSONObject data = new JSONObject();
            data.put(meta.id, bill);
            bills.add(new ImportBillData(sheet, index, index, data));
            ROWS.add(bill);
        }
        kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs init = new kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs();
        plugins.forEach(p -> p.beforeInitValidator(init));
        for (AbstractValidateHandler validator : init.getValidators()) {
            validator.validate(bills, log);
        }
        collectErrors(log, sheet);
        List<ImportBillData> passed = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData bill : bills) {
            if (!ERRORS.containsKey(bill.getStartIndex())) {
                passed.add(bill);
                objects.add(toObject(meta.type, bill.getData().getJSONObject(meta.id)));
            }
        }
        BeforeCallOperationEventArgs save = new BeforeCallOperationEventArgs(objects.toArray(new DynamicObject[0]), passed);
        plugins.forEach(p -> p.beforeCallOperation(save));
        for (int i = 0; i < objects.size(); i++) {
            Store.save(objects.get(i));
            Host.effect("import: row " + passed.get(i).getStartIndex() + " saved as " + meta.id + " " + objects.get(i).getLong("id"));
        }
        Host.effect("import: " + bills.size() + " rows, " + ERRORS.size() + " with errors");
    }

    /**
     * A copy of the row's cells with each reference cell replaced by the row it names: {"id", its plain
     * fields, "$basedataentity"}, as the look-up (the plugins' hooks around the store's query) finds it. A cell
     * naming no row, or several, is a row error and becomes null.
     */
    private static JSONObject resolve(DynamicObjectType type, JSONObject cells, String sheet, int index, ImportLog log,
                                      BiFunction<DynamicProperty, QFilter[], DynamicObject[]> lookUp) {
        JSONObject row = new JSONObject(true);
        for (Map.Entry<String, Object> cell : cells.entrySet()) {
            DynamicProperty field = type.getProperty(cell.getKey());
            Object value = cell.getValue();
            if (field != null && field.getEntryType() != null) {
                JSONArray entryRows = new JSONArray();
                for (Object entryCells : (JSONArray) value) {
                    entryRows.add(resolve(field.getEntryType(), (JSONObject) entryCells, sheet, index, log, lookUp));
                }
                value = entryRows;
            } else if (field != null && "basedata".equals(field.getKind()) && value != null) {
                DynamicObject[] found = lookUp.apply(field, filters(Meta.type(field.getRefEntity()), value));
                if (found.length == 1) {
                    value = reference(found[0]);
                } else {
                    log.writeRowLog(sheet, index, index, "“" + field.getDisplayName().getLocaleValue() + "”的值“" + value + "”"
                            + (found.length == 0 ? "没有" : "有" + found.length + "条") + "匹配的数据（" + field.getRefEntity() + "）。");
                    value = null;
                }
            }
            row.put(cell.getKey(), value);
        }
        return row;
    }

    /** A text cell matches number or name (those the entity has); an object cell matches each of its keys. */
    private static QFilter[] filters(DynamicObjectType type, Object cell) {
        if (cell instanceof JSONObject) {
            List<QFilter> filters = new ArrayList<>();
            ((JSONObject) cell).forEach((key, value) -> filters.add(new QFilter(key, "=", value)));
            return filters.toArray(new QFilter[0]);
        }
        QFilter filter = null;
        for (String key : new String[]{"number", "name"}) {
            if (type.getProperty(key) != null) {
                QFilter one = new QFilter(key, "=", cell.toString());
                filter = filter == null ? one : filter.or(one);
            }
        }
        return new QFilter[]{filter == null ? new QFilter("id", "=", cell) : filter};
    }

    private static DynamicObject[] query(DynamicProperty field, QFilter[] filters) {
        return Store.query(field.getRefEntity(), filters, "id").toArray(new DynamicObject[0]);
    }

    private static JSONObject reference(DynamicObject found) {
        JSONObject reference = new JSONObject(true);
        for (DynamicProperty property : found.getDataEntityType().properties()) {
            Object value = found.get(property.getName());
            if (value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)) {
                boolean plain = value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Date;
                reference.put(property.getName(), plain ? value : value.toString());
            }
        }
        reference.put("$basedataentity", found.getDataEntityType().getName());
        return reference;
    }

    /** The value a cell gives a field: a reference's id, the ids of a multi-select, a combo caption's value. */
    private static Object value(DynamicProperty field, Object cell) {
        if (cell instanceof JSONObject) {
            return ((JSONObject) cell).getLong("id");
        }
        if (cell instanceof JSONArray) {
            return ((JSONArray) cell).stream().map(item -> item instanceof JSONObject ? ((JSONObject) item).getLong("id") : item).toArray();
        }
        if (field instanceof ComboProp && cell != null) {
            for (ValueMapItem item : ((ComboProp) field).getComboItems()) {
                if (cell.toString().equals(item.getName().getLocaleValue())) {
                    return item.getValue();
                }
            }
        }
        return cell;
    }

    /** A new bill of the type from its imported data; fields the type lacks are left out. */
    private static DynamicObject toObject(DynamicObjectType type, JSONObject data) {
        DynamicObject object = new DynamicObject(type);
        for (String key : data.keySet()) {
            DynamicProperty field = type.getProperty(key);
            if (field == null || "id".equals(key) || data.get(key) == null) {
                continue;
            }
            if (field.getEntryType() != null) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object row : data.getJSONArray(key)) {
                    rows.add(toObject(field.getEntryType(), (JSONObject) row));
                }
            } else if (data.get(key) instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object id : (Object[]) value(field, data.get(key))) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                object.set(key, value(field, data.get(key)));
            }
        }
        return object;
    }

    private static void collectErrors(ImportLog log, String sheet) {
        Map<Integer, ImportRowErrorLog> rows = log.getRowErrors().get(sheet);
        if (rows != null) {
            rows.forEach((index, errors) -> ERRORS.put(index, errors.getMessages()));
        }
    }
}
