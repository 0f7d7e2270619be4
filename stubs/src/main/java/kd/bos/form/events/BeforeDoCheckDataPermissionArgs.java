// Stand-in for the platform's BeforeDoCheckDataPermissionArgs: a bill's data permission is about to be
// checked as it opens; a plugin may skip the check.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoCheckDataPermissionArgs extends EventObject {

    private boolean skipCheckDataPermission;

    public BeforeDoCheckDataPermissionArgs(Object source) {
        super(source);
    }

    public boolean isSkipCheckDataPermission() {
        return skipCheckDataPermission;
    }

    public void setSkipCheckDataPermission(boolean skipCheckDataPermission) {
        this.skipCheckDataPermission = skipCheckDataPermission;
    }
}
