// Stand-in for the platform's OrgUnitServiceHelper: the orgs are the stored rows of bos_adminorg.
package kd.bos.servicehelper.org;

import java.util.List;

import standin.Store;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The ids of all orgs (of any view type). */
    public static List<Long> getAllOrg(String viewType) {
        return Store.ids("bos_adminorg", null);
    }
}
