// Stand-in for the platform's ExternalService: system parameters come from the runner's settings
// ("params": {"tjga.basedon": "10"}); the users of employees are read from the store (hrpi_employee.user).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

public class ExternalService {

    public static Object getSystemParam(String appNumber, String key) {
        return Host.param(appNumber + "." + key);
    }

    /** Employee id to the id of its user, for the given employees that have one. */
    public Map<Long, Long> getUserIdByEmpIdList(List<Long> employeeIds) {
        Map<Long, Long> users = new HashMap<>();
        for (DynamicObject employee : Store.query("hrpi_employee", new QFilter[]{new QFilter("id", "in", employeeIds)}, null)) {
            if (employee.getLong("user.id") != 0) {
                users.put(employee.getLong("id"), employee.getLong("user.id"));
            }
        }
        return users;
    }
}
