// Stand-in for the platform's BillOperationStatus: the status a bill is shown in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2), AUDIT(4);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
