package kd.bos.mc.core.upgrade;

/**
 * Carries requests to stop a running upgrade to the node that runs it.
 */
public abstract class AbstractUpgradeShutdown {

    /**
     * Starts this node's handling of stop requests.
     */
    public abstract void init();

    /**
     * Requests that the upgrade stop.
     */
    public abstract void shutdown(long updateId);

    /**
     * @return true when the upgrade has reached a final state
     */
    public abstract boolean check(long updateId);

    /**
     * @return true when a stop of the upgrade has been requested
     */
    public abstract boolean exits(long updateId);
}
