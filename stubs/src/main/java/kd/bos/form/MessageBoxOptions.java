// Stands in for the platform enum kd.bos.form.MessageBoxOptions: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
