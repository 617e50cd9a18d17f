/*
 * Callback that receives the object to act on when an upgrade is interrupted.
 */
package kd.bos.mc.upgrade.framework;

public interface UpgradeInterrupted<T> {
    void accept(T t);
}
