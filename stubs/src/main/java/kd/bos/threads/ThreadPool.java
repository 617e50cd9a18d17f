package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Stands in for a platform thread pool: each submitted task runs on a new thread started by the
 * caller (see ThreadPools).
 */
public class ThreadPool {

    private final String name;

    ThreadPool(String name) {
        this.name = name;
    }

    public <T> Future<T> submit(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        ThreadPools.start(name, future);
        return future;
    }
}
