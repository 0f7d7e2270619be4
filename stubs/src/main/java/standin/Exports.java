// Stand-in host part: the export host (kd.hr.expt). The runner's step
// {"export": {"columns": ["personname_ept", ...], "ids": [1, 2]}} exports the stored rows of the open form's
// entity (all of them when "ids" is absent) into template rows, one cell per column: {"key": column,
// "val": the row's value of the field of that name, else ""}. The export plugins its metadata lists under
// "exportPlugins" get beforeWriteData; the rows written are recorded.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public final class Exports {

    private static final List<Map<Integer, Map<String, Object>>> ROWS = new ArrayList<>();

    private Exports() {
    }

    /** Plays the step {"export": {...}} (or its inner object) on the view. */
    public static void play(FormView view, JSONObject step) {
        JSONObject spec = step.containsKey("export") ? step.getJSONObject("export") : step;
        Meta meta = Meta.of(view.getEntityId());
        List<Long> ids = spec.containsKey("ids") ? spec.getJSONArray("ids").toJavaList(Long.class) : Store.ids(meta.id, null);
        List<String> columns = spec.getJSONArray("columns").toJavaList(String.class);
        ROWS.clear();
        Map<Integer, Map<String, Object>> pkIds = new LinkedHashMap<>();
        for (Long id : ids) {
            DynamicObject stored = Store.load(meta.id, id);
            Map<Integer, Map<String, Object>> row = new LinkedHashMap<>();
            for (int column = 0; column < columns.size(); column++) {
                String key = columns.get(column);
                Object value = stored == null || meta.type.getProperty(key) == null ? null : stored.get(key);
                Map<String, Object> cell = new HashMap<>();
                cell.put("key", key);
                cell.put("val", value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value == null ? "" : value);
                row.put(column, cell);
            }
            ROWS.add(row);
            Map<String, Object> pk = new HashMap<>();
            pk.put(meta.id, id);
            pkIds.put(ROWS.size(), pk);
        }
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(ROWS, pkIds);
        for (HRExportPlugin plugin : Meta.<HRExportPlugin>instances(meta.json.getJSONArray("exportPlugins"))) {
            plugin.beforeWriteData(args);
        }
        for (int i = 0; i < ROWS.size(); i++) {
            StringBuilder line = new StringBuilder("export: row " + (i + 1) + ":");
            ROWS.get(i).values().forEach(cell -> line.append(' ').append(cell.get("key")).append('=').append(Json.show(cell.get("val"))));
            Host.effect(line.toString());
        }
    }

    /** The template rows of the last export as written: column index to cell {"key", "val"}. */
    public static List<Map<Integer, Map<String, Object>>> rows() {
        return ROWS;
    }
}
