// Stand-in for the platform's DataEntityState: the change flags of a row; kept, read by nothing here.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

    private boolean bizChanged;
    private boolean dirty;
    private boolean pushChanged;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
