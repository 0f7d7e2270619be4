// Stand-in for the platform's AbstractValidateHandler: a validator of the bills of a bill import.
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractValidateHandler {

    public abstract ValidatorOrderEnum setValidatorRole();

    /** Checks the bills and writes row errors into the log; it may change the bills' data. */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);
}
