// Stand-in for the platform's OperationServiceHelper: runs an operation of an entity on rows, with the plain
// effect of its type in the metadata (standin.Store.operate). There are no operation plugins here: a row is
// refused only when it is missing or the setting "operationErrors" {"<entity>/<opKey>": {"<pk>": message}}
// names it; the option variable isopcancel=1 (the project's check-only pass) changes no data.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;
import standin.Meta;
import standin.Store;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Runs the operation on rows given by primary key or as DynamicObjects. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pksOrRows, OperateOption option) {
        String type = Meta.operationType(entity, operateKey);
        boolean checkOnly = option != null && "1".equals(option.getVariableValue("isopcancel"));
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        for (Object item : pksOrRows) {
            DynamicObject row = item instanceof DynamicObject ? (DynamicObject) item : Store.load(entity, item);
            Object pk = item instanceof DynamicObject ? row.getPkValue() : item;
            pks.add(pk);
            String error = row == null ? "No " + entity + " with id " + pk : configuredError(entity, operateKey, pk);
            if (error != null) {
                result.addError(pk, error);
                continue;
            }
            if (!checkOnly) {
                Store.operate(entity, type, row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        Host.effect("operation " + operateKey + " of " + entity + " " + pks + (checkOnly ? " (check only)" : "") + ": " + result);
        return result;
    }

    private static String configuredError(String entity, String operateKey, Object pk) {
        JSONObject errors = (JSONObject) Host.setting("operationErrors");
        JSONObject ofOperation = errors == null ? null : errors.getJSONObject(entity + "/" + operateKey);
        return ofOperation == null ? null : ofOperation.getString(String.valueOf(pk));
    }
}
