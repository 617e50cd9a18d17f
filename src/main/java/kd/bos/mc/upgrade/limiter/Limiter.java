package kd.bos.mc.upgrade.limiter;

/**
 * limit. T means a kind of resource.
 */
public interface Limiter<T> {

    /**
     * Returns whether t was taken. Callers must not proceed on false.
     */
    boolean acquire(T t);
}
