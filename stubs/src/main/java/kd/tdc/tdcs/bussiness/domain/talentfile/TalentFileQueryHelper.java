// Stand-in for the platform's TalentFileQueryHelper: the talent files (tdcs_talentfile) in the store.
package kd.tdc.tdcs.bussiness.domain.talentfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class TalentFileQueryHelper {

    private TalentFileQueryHelper() {
    }

    /** The talent files that pass the filters, whole rows (the selected fields and more). */
    public static DynamicObject[] queryTalentFileInfo(String selectFields, QFilter[] filters) {
        return Store.query("tdcs_talentfile", filters, "id").toArray(new DynamicObject[0]);
    }
}
