// Stands in for the platform class kd.bos.form.control.Vector: an icon control.
package kd.bos.form.control;

public class Vector extends Control {
    private String fontClass;

    public Vector(String key) {
        super(key);
    }

    public String getFontClass() {
        return fontClass;
    }

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }
}
