// Stand-in for the platform's BeforeCallOperationEventArgs: the bills about to be saved, as objects and as
// imported data.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeCallOperationEventArgs {

    private final DynamicObject[] dynamicObjects;
    private final List<ImportBillData> importBillDatas;

    public BeforeCallOperationEventArgs(DynamicObject[] dynamicObjects, List<ImportBillData> importBillDatas) {
        this.dynamicObjects = dynamicObjects;
        this.importBillDatas = importBillDatas;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }
}
