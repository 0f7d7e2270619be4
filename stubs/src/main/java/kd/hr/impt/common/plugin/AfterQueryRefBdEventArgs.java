// Stand-in for the platform's AfterQueryRefBdEventArgs (bill import): the rows found for a reference cell.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryRefBdEventArgs {

    private final String baseDataName;
    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String baseDataName, DynamicObject[] datas) {
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    /** The look-up is the import's own (always, in the stand-in). */
    public boolean isImportInvoke() {
        return true;
    }

    /** The referenced entity. */
    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
