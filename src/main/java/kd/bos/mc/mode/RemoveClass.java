/*
 * Immutable, serializable record of one class to delete from a jar: its class name and its path,
 * both fixed at construction. RemoveItem groups these by jar name.
 */
package kd.bos.mc.mode;

import java.io.Serializable;

/**
 * jar 包内需要删除的类。
 */
public class RemoveClass implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String classPath;

    public RemoveClass(String className, String classPath) {
        this.className = className;
        this.classPath = classPath;
    }

    public String getClassName() {
        return className;
    }

    public String getClassPath() {
        return classPath;
    }
}
