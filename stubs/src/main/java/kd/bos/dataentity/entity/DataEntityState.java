// Stand-in for the platform's DataEntityState: the change flags of a row; nothing here reads them, so they are
// not kept.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

    public void setBizChanged(boolean bizChanged) {
    }

    public void setDirty(boolean dirty) {
    }

    public void setPushChanged(boolean pushChanged) {
    }
}
