// Stand-in for the platform's licence check TDCSCertCommonHelper: it always refuses (state FORBID), whatever
// it is asked; the check is recorded in the effect log.
package kd.tdc.tdcs.bussiness.domain.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Host;

public final class TDCSCertCommonHelper {

    private TDCSCertCommonHelper() {
    }

    /** {"STATE": "FORBID", "DATA": {"FD_HTML_MESSAGE": ...}}: no licence covers these employees. */
    public static Map<String, Object> verifyCertByEmployeeIds(String productNumber, String entityId, List<Long> employeeIds) {
        String message = "没有可用的许可，无法处理所选员工。";
        Host.effect("licence check " + productNumber + " " + entityId + " " + employeeIds + ": FORBID");
        Map<String, Object> data = new HashMap<>();
        data.put("FD_HTML_MESSAGE", message);
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", "FORBID");
        result.put("DATA", data);
        return result;
    }
}
