// Stand-in for the platform's HrpiService: the card fields of one employee, read from the store.
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

public class HrpiService {

    /** The employee's card fields (see IEmployeeService.getCardField); empty for an unknown employee. */
    public Map<String, Object> getCardField(long employeeId) {
        Map<String, Object> card = IEmployeeService.getInstance().getCardField(Collections.singletonList(employeeId)).get(employeeId);
        return card == null ? new HashMap<>() : card;
    }
}
