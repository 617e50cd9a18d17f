// Stands in for the platform enum kd.bos.form.MessageBoxResult: the button a user pressed in a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No
}
