// Stand-in for the platform's HRBaseDataConfigUtil: a base data form needs audit when its metadata has an
// operation of type audit.
package kd.hr.hbp.business.util;

import standin.Meta;

public final class HRBaseDataConfigUtil {

    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String formId) {
        return Meta.of(formId).operations.containsValue("audit");
    }
}
