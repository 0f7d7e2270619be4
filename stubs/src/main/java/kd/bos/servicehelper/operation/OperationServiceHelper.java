// Stand-in for the platform's OperationServiceHelper: runs an operation of an entity on rows, with the plain
// effect of its type in the metadata (standin.Store.operate). There are no operation plugins here: a row is
// refused only when it is missing or the setting "operationErrors" names it, {"<entity>/<opKey>": {"<pk>":
// message}} or, for several checks, a list of such maps, one a check, each check with its own validate result;
// the option variable isopcancel=1 (the project's check-only pass) changes no data.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import standin.Host;
import standin.Meta;
import standin.Store;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Runs the operation on rows given by primary key or as DynamicObjects; the checks run in order, each on every row. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pksOrRows, OperateOption option) {
        String type = Meta.operationType(entity, operateKey);
        boolean checkOnly = option != null && "1".equals(option.getVariableValue("isopcancel"));
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (Object item : pksOrRows) {
            DynamicObject row = item instanceof DynamicObject ? (DynamicObject) item : Store.load(entity, item);
            pks.add(item instanceof DynamicObject ? row.getPkValue() : item);
            rows.add(row);
        }
        boolean[] refused = new boolean[rows.size()];
        ValidateResult missing = new ValidateResult();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == null) {
                result.addError(missing, pks.get(i), "No " + entity + " with id " + pks.get(i));
                refused[i] = true;
            }
        }
        for (JSONObject errors : configuredChecks(entity, operateKey)) {
            ValidateResult check = new ValidateResult();
            for (int i = 0; i < rows.size(); i++) {
                String error = rows.get(i) == null ? null : errors.getString(String.valueOf(pks.get(i)));
                if (error != null) {
                    result.addError(check, pks.get(i), error);
                    refused[i] = true;
                }
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            if (refused[i]) {
                continue;
            }
            if (!checkOnly) {
                Store.operate(entity, type, rows.get(i));
            }
            result.getSuccessPkIds().add(rows.get(i).getPkValue());
        }
        Host.effect("operation " + operateKey + " of " + entity + " " + pks + (checkOnly ? " (check only)" : "") + ": " + result);
        return result;
    }

    /** The checks "operationErrors" names for the operation: its {pk: message} map, or each map of its list. */
    private static List<JSONObject> configuredChecks(String entity, String operateKey) {
        JSONObject errors = (JSONObject) Host.setting("operationErrors");
        Object ofOperation = errors == null ? null : errors.get(entity + "/" + operateKey);
        if (ofOperation instanceof JSONArray) {
            return ((JSONArray) ofOperation).toJavaList(JSONObject.class);
        }
        return ofOperation == null ? List.of() : List.of((JSONObject) ofOperation);
    }
}
