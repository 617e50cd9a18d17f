package kd.bos.thread;

/**
 * Stands in for the platform's thread life-cycle listener: told when a platform-started thread
 * begins and ends its task.
 */
public interface ThreadLifeCycleListener {

    void start();

    void end();
}
