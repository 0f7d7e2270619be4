// Stand-in for the platform's GPTService: starting an AI assistant process is recorded in the effect log.
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Map;

import standin.Host;
import standin.Json;

public class GPTService {

    /** Opens the assistant on the root page and starts the process with the prompt variables. */
    public void openAssistantStartProcess(String rootPageId, long processId, Map<String, Object> params) {
        Host.effect("AI assistant: start process " + processId + " on page " + rootPageId + " " + Json.show(params));
    }
}
