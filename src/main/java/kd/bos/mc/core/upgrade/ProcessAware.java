package kd.bos.mc.core.upgrade;

/**
 * Hooks around the run of a segment; both do nothing unless overridden.
 */
public interface ProcessAware {

    default void preProcess() {
    }

    default void postProcess() {
    }
}
