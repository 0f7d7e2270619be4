// Stand-in for the platform's MessageBoxResult: the user's answer to a confirm (OK counts as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
