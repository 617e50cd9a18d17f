package kd.bos.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the platform's registry of thread life-cycle listeners. The thread pools of the
 * stand-in fire start before and end after each task, on the task's own thread.
 */
public class ThreadLifeCycleManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadLifeCycleManager.class);

    private static final List<ThreadLifeCycleListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ThreadLifeCycleManager() {
    }

    public static void addListener(ThreadLifeCycleListener listener) {
        LISTENERS.add(listener);
    }

    public static void fireStart() {
        for (ThreadLifeCycleListener listener : LISTENERS) {
            try {
                listener.start();
            } catch (RuntimeException e) {
                LOGGER.warn("thread life-cycle listener failed on start", e);
            }
        }
    }

    public static void fireEnd() {
        for (ThreadLifeCycleListener listener : LISTENERS) {
            try {
                listener.end();
            } catch (RuntimeException e) {
                LOGGER.warn("thread life-cycle listener failed on end", e);
            }
        }
    }
}
