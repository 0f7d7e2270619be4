// Stand-in for the platform's BeforeDoCheckDataPermissionArgs: a bill's data permission is about to be
// checked as it opens.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoCheckDataPermissionArgs extends EventObject {

    public BeforeDoCheckDataPermissionArgs(Object source) {
        super(source);
    }
}
