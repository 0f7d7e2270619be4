// Stand-in host part: the runner. It plays the platform's part for one script: seeds the store, opens a form
// by id from its metadata, plays the user's steps and prints each effect, then the form's data and every row
// written. Usage: mvn -q compile exec:java -Dexec.args=path/to/script.json
// Steps: set (field, or a filter grid's condition), click, item (toolbar item; with "tab": a tab page), select
// (list rows by id; with "entry": grid rows), rowclick, hyperlink, f7 (with "pick": ids), answer, op, event,
// tips, upload (files, remove or mark), close, returns (a dialog's fields or value), show (with "cacheKey": the
// page-cache key of its page id), in (with "page": a page-cache key), import, export; "row" gives an entry row.
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public final class Run {

    private final PrintStream out;
    private int printed;

    private Run(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: standin.Run script.json");
            System.exit(2);
        }
        run(JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), Feature.OrderedField), System.out);
    }

    /** Plays a script from a fresh host, and returns the view it opened. */
    public static FormView run(JSONObject script, PrintStream out) {
        Host.reset();
        Run run = new Run(out);
        script.forEach((key, value) -> {
            if (!"data".equals(key) && !"open".equals(key) && !"steps".equals(key)) {
                Host.setSetting(key, value);
            }
        });
        JSONObject user = script.getJSONObject("user");
        if (user != null) {
            Host.setUser(user.getLongValue("id"));
        }
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Store.seed(Json.toObject(Meta.type(entity), (JSONObject) row));
                }
            }
        }
        FormView view = Host.open(parameter(script.getJSONObject("open")), null);
        Host.playRequests();
        out.println("opened " + view.name());
        run.printEffects();
        JSONArray steps = script.getJSONArray("steps");
        run.play(view, steps == null ? new JSONArray() : steps);
        out.println("data of " + view.name() + ": " + Json.write(view.getModel().getDataEntity()));
        Store.written().forEach(line -> out.println("written " + line));
        return view;
    }

    private static FormShowParameter parameter(JSONObject open) {
        String formId = open.getString("form");
        FormShowParameter parameter;
        if (open.getBooleanValue("list")) {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId(formId);
            parameter = listParameter;
        } else {
            BillShowParameter billParameter = new BillShowParameter();
            billParameter.setFormId(formId);
            // a whole-number key is a long, as the platform passes it
            billParameter.setPkId(open.get("pkId") instanceof Integer ? open.getLong("pkId") : open.get("pkId"));
            parameter = billParameter;
        }
        if (open.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(open.getString("status")));
        } else if (open.get("pkId") != null) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setAppId(open.getString("appId"));
        JSONObject customParams = open.getJSONObject("customParams");
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return parameter;
    }

    private void play(FormView view, JSONArray steps) {
        for (Object item : steps) {
            JSONObject step = (JSONObject) item;
            out.println("> " + step.toJSONString());
            if (step.containsKey("in")) {
                // with "page": the form whose page id the open form's page cache keeps under that key
                FormView child = step.containsKey("page") ? Host.viewByPage(view.getPageCache().get(step.getString("page")))
                        : Host.view(step.getString("in"));
                if (child == null) {
                    throw new IllegalStateException("No open form " + step.getString("in"));
                }
                play(child, step.getJSONArray("steps"));
                continue;
            }
            step(view, step);
            Host.playRequests();
            printEffects();
        }
    }

    /** Plays one step of a user (or of the platform, for show) on the view. */
    private void step(FormView view, JSONObject step) {
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("set")) {
            set(view, step.getString("set"), step.get("value"), row);
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("item")) {
            view.itemClick(step.getString("item"), step.getString("tab"));
        } else if (step.containsKey("select")) {
            select(view, step.getJSONArray("select"), step.getString("entry"));
        } else if (step.containsKey("rowclick")) {
            view.rowClick(step.getString("rowclick"), row);
        } else if (step.containsKey("hyperlink")) {
            view.hyperlink(step.getString("hyperlink"), row);
        } else if (step.containsKey("answer")) {
            view.answer(step.getString("answer"));
        } else if (step.containsKey("f7")) {
            JSONArray pick = step.getJSONArray("pick");
            view.f7(step.getString("f7"), row, pick == null ? null : new ArrayList<>(pick));
        } else if (step.containsKey("op")) {
            view.invokeOperation(step.getString("op"));
        } else if (step.containsKey("event")) {
            Object args = step.get("args");
            view.customEvent(step.getString("key"), step.getString("event"), args == null || args instanceof String ? (String) args : JSON.toJSONString(args));
        } else if (step.containsKey("tips")) {
            view.tips(step.getString("tips"));
        } else if (step.containsKey("upload")) {
            upload(view, step);
        } else if (step.containsKey("close")) {
            view.close();
        } else if (step.containsKey("show")) {
            JSONObject show = step.getJSONObject("show");
            FormShowParameter child = parameter(show);
            if (show.containsKey("callback")) {
                Object plugin = view.plugins().isEmpty() ? null : view.plugins().get(0);
                child.setCloseCallBack(new CloseCallBack(plugin, show.getString("callback")));
            }
            if (show.containsKey("cacheKey")) {
                // the opener keeps the child's page id in its page cache, as a form does for its sub-pages
                view.getPageCache().put(show.getString("cacheKey"), child.getPageId());
            }
            view.showForm(child);
        } else if (step.containsKey("import")) {
            Imports.play(view, step);
        } else if (step.containsKey("export")) {
            Exports.play(view, step);
        } else if (step.get("returns") instanceof JSONArray) {
            returns(view, step.getJSONArray("returns"));
        } else if (step.containsKey("returns")) {
            view.returnDataToParent(step.get("returns"));
            view.close();
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /** A value typed into a field (on a row of its entry, which becomes current), or the condition built in a filter grid. */
    private static void set(FormView view, String key, Object value, int row) {
        if (view.getControl(key) instanceof FilterGrid) {
            ((FilterGrid) view.getControl(key)).SetValue(JSON.toJavaObject((JSON) value, FilterCondition.class));
        } else if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(view.model().entryOf(key), row);
            view.getModel().setValue(key, value, row);
        } else {
            view.getModel().setValue(key, value);
        }
    }

    /**
     * The form returns the filled ones of these fields to its opener and closes, as a dialog's own plugin would
     * (one the project lacks): a basedata gives its id, a multi-select basedata its ids.
     */
    private static void returns(FormView view, JSONArray fields) {
        Map<String, Object> data = new HashMap<>();
        for (Object field : fields) {
            Object value = view.getModel().getValue(field.toString());
            if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(row -> row.getLong("fbasedataid.id")).toArray();
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                data.put(field.toString(), value);
            }
        }
        view.returnDataToParent(data);
        view.close();
    }

    /** Rows selected in a list (by primary key), or in an entry grid (by index). */
    private static void select(FormView view, JSONArray rows, String entryKey) {
        if (entryKey == null) {
            ((ListView) view).select(new ArrayList<>(rows));
        } else {
            view.select(entryKey, rows.stream().mapToInt(r -> Integer.parseInt(r.toString())).toArray());
        }
    }

    /** Files uploaded to an attachment panel or field ("files"; "row" of a field's entry), one removed ("remove": uid) or marked ("mark": uid). */
    @SuppressWarnings("unchecked")
    private static void upload(FormView view, JSONObject step) {
        String panel = step.getString("upload");
        if (step.containsKey("remove")) {
            view.removeAttachment(panel, step.getString("remove"));
        } else if (step.containsKey("mark")) {
            view.markAttachment(panel, step.getString("mark"), step.getString("description"));
        } else {
            List<Map<String, Object>> files = new ArrayList<>();
            step.getJSONArray("files").forEach(file -> files.add((Map<String, Object>) file));
            view.upload(panel, step.containsKey("row") ? step.getIntValue("row") : -1, files);
        }
    }

    private void printEffects() {
        List<String> effects = Host.effects();
        for (; printed < effects.size(); printed++) {
            out.println("  " + effects.get(printed));
        }
    }
}
