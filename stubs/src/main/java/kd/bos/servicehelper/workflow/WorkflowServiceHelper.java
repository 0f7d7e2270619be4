// Stand-in for the platform's WorkflowServiceHelper: the process definitions are the script's setting
// "workflows" {"<entity>": ["submit", ...]}; a flowchart shown and a process terminated are recorded.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static boolean existProcDefByEntityNumber(String entity) {
        Object workflows = Host.setting("workflows");
        return workflows instanceof JSONObject && ((JSONObject) workflows).containsKey(entity);
    }

    /** The processes that would start for the operation on the row: "<entity>/<operation>", or none. */
    public static List<String> getEnabledProcesses(DynamicObject row, String operation) {
        List<String> processes = new ArrayList<>();
        String entity = row.getDataEntityType().getName();
        if (Store.hasProcess(entity, operation)) {
            processes.add(entity + "/" + operation);
        }
        return processes;
    }

    /** Terminates a running process instance. */
    public static void abandon(Long processInstanceId) {
        Host.effect("workflow: process " + processInstanceId + " abandoned");
    }

    public static void viewFlowchart(String pageId, Object pk) {
        Host.effect("workflow: flowchart of " + pk + " shown on " + pageId);
    }
}
