package kd.bos.mc.core.upgrade;

/**
 * Hooks around the run of a child step described by a record of type T.
 */
public interface StepProcessAware<T> {

    void preProcess(T record);

    void postProcess(boolean success, T record, long costTime);
}
