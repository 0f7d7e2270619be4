// Stand-in for the platform's IEmployeeService: employee card fields and the user/employee mapping, read from
// the store (hrpi_employee, hrpi_empposorgrel).
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;
import standin.Store;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new IEmployeeService() {
        };
    }

    /**
     * Employee id to its card: each plain field of the employee by its name, each reference field as
     * "<field>_id" and "<field>_<plain field of the referenced row>" (e.g. assignment_isprimary), and
     * "empposorgrel_id", the employee's primary hrpi_empposorgrel.
     */
    default Map<Long, Map<String, Object>> getCardField(List<Long> employeeIds) {
        Map<Long, Map<String, Object>> cards = new HashMap<>();
        for (DynamicObject employee : Store.query("hrpi_employee", new QFilter[]{new QFilter("id", "in", employeeIds)}, null)) {
            Map<String, Object> card = new HashMap<>();
            for (DynamicProperty property : employee.getDataEntityType().properties()) {
                Object value = employee.get(property.getName());
                if (value instanceof DynamicObject) {
                    DynamicObject ref = Store.reference(property.getRefEntity(), ((DynamicObject) value).getLong("id"));
                    card.put(property.getName() + "_id", ref.getLong("id"));
                    for (DynamicProperty refProperty : ref.getDataEntityType().properties()) {
                        Object refValue = ref.get(refProperty.getName());
                        if (!"id".equals(refProperty.getName()) && isPlain(refValue)) {
                            card.put(property.getName() + "_" + refProperty.getName(), refValue);
                        }
                    }
                } else if (isPlain(value)) {
                    card.put(property.getName(), value);
                }
            }
            List<DynamicObject> primary = Store.query("hrpi_empposorgrel", new QFilter[]{
                    new QFilter("employee", "=", employee.getLong("id")), new QFilter("isprimary", "=", true)}, "id");
            if (!primary.isEmpty()) {
                card.put("empposorgrel_id", primary.get(0).getLong("id"));
            }
            cards.put(employee.getLong("id"), card);
        }
        return cards;
    }

    /** EMP_BY_USER: user id to the id of the employee of that user, for the given users that have one. */
    default Map<Long, Long> getEmpUserIdMapping(List<Long> ids, EmpUserMappingEnum mapping) {
        Map<Long, Long> employees = new HashMap<>();
        for (DynamicObject employee : Store.query("hrpi_employee", new QFilter[]{new QFilter("user", "in", ids)}, "id")) {
            employees.putIfAbsent(employee.getLong("user.id"), employee.getLong("id"));
        }
        return employees;
    }

    private static boolean isPlain(Object value) {
        return value != null && !(value instanceof DynamicObject) && !(value instanceof List);
    }
}
