// Stand-in for the platform's IEmpJobRelService: the job relations (hrpi_empjobrel) and the primary
// employment relations (hrpi_empposorgrel) of employees, read from the store.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public interface IEmpJobRelService {

    static IEmpJobRelService getInstance() {
        return new IEmpJobRelService() {
        };
    }

    /** The job relations of the employees, the latest start date first; filters, when given, narrow them. */
    default DynamicObject[] getEmpJobRelByEmpIds(List<Long> employeeIds, String selectFields, QFilter[] filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("employee", "in", employeeIds));
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        return Store.query("hrpi_empjobrel", all.toArray(new QFilter[0]), "startdate desc").toArray(new DynamicObject[0]);
    }

    /** Employee id to the employee's primary employment relation, for the given employees. */
    default Map<Long, DynamicObject> getEmpposorgrelByEmployeeIds(List<Long> employeeIds, String selectFields) {
        Map<Long, DynamicObject> relations = new HashMap<>();
        QFilter[] filters = {new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", true)};
        for (DynamicObject relation : Store.query("hrpi_empposorgrel", filters, "id")) {
            relations.putIfAbsent(relation.getLong("employee.id"), relation);
        }
        return relations;
    }
}
