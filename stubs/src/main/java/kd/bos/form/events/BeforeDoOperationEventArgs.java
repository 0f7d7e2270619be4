// Stand-in for the platform's BeforeDoOperationEventArgs: its source is the operation; a plugin may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
