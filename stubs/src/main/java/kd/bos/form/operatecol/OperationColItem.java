// Stand-in for the platform's OperationColItem: one button of an operation column's cell.
package kd.bos.form.operatecol;

public class OperationColItem {

    private final String operationKey;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Locks the button; the stand-in logs only the buttons hidden. */
    public void setLocked(boolean locked) {
    }
}
