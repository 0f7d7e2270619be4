// Stand-in for the platform's BosAttachRepository: deleting a page's temporary upload is recorded in the
// effect log.
package kd.tdc.tdcs.bussiness.infrastructure.client.attachment;

import standin.Host;

public final class BosAttachRepository {

    private BosAttachRepository() {
    }

    public static void deleteTempAttachByUid(String pageId, String uid) {
        Host.effect("attachment: temporary upload " + uid + " of page " + pageId + " deleted");
    }
}
