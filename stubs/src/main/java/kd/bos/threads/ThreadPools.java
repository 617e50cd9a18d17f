package kd.bos.threads;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Stands in for the platform's thread pools: each task runs on a new thread started by the
 * caller, so inheritable thread locals of the caller reach it. Thread life-cycle listeners are
 * fired around each task on its thread.
 */
public class ThreadPools {

    private static final AtomicInteger SEQ = new AtomicInteger();

    private ThreadPools() {
    }

    /**
     * Runs the task once on a new thread named after name.
     */
    public static void executeOnce(String name, Runnable task) {
        start(name, task);
    }

    /**
     * Like executeOnce; the caller's request context is copied to the new thread first.
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContextCreator.createForThreadPool();
        start(name, () -> {
            RequestContextCreator.restoreForThreadPool(rc);
            task.run();
        });
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name);
    }

    static Thread start(String name, Runnable task) {
        Thread thread = new Thread(() -> {
            ThreadLifeCycleManager.fireStart();
            try {
                task.run();
            } finally {
                ThreadLifeCycleManager.fireEnd();
            }
        }, name + "-" + SEQ.incrementAndGet());
        thread.start();
        return thread;
    }
}
