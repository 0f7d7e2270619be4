// Stand-in for the platform's MessageBoxResult: the user's answer to a confirm (OK counts as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
