/*
 * Creates the thread pools and one-off background tasks used by upgrade steps. Each pool call
 * builds a new fixed-size pool with an unbounded queue and daemon threads named after its purpose.
 * One-off tasks run through ThreadPools and carry the current request context.
 */
package kd.bos.mc.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.ThreadPools;

/**
 * 升级相关的线程池与后台任务
 */
public class ExecutorFactory {

    private static final int GRAY_INVOKE_POOL_SIZE = 8;

    private ExecutorFactory() {
    }

    /**
     * 元数据重建轮询线程池，调用方用完后shutdown
     */
    public static ExecutorService getRebuildExecutor(long updateId, int parallelSize) {
        // A parallel size of zero or below still gets one thread.
        return newPool("rebuild-" + updateId, Math.max(parallelSize, 1));
    }

    /**
     * 灰度发布接口调用线程池，空闲线程自动回收
     */
    public static ExecutorService getReleaseGrayInvokeExecutor(long envId, String appGroup) {
        // Each call returns a new eight-thread pool; nothing here shuts it down.
        return newPool("releaseGrayInvoke-" + envId + "-" + appGroup, GRAY_INVOKE_POOL_SIZE);
    }

    public static ExecutorService getStopGrayInvokeExecutor(long envId, String appGroup) {
        return newPool("stopGrayInvoke-" + envId + "-" + appGroup, GRAY_INVOKE_POOL_SIZE);
    }

    /**
     * 在新线程上执行灰度完成/终止操作，携带当前请求上下文
     */
    public static void executeGrayOperation(String name, Runnable runnable) {
        ThreadPools.executeOnceIncludeRequestContext(name, runnable);
    }

    public static void executeDevelopResourceSynchronize(long envId, Runnable runnable) {
        ThreadPools.executeOnceIncludeRequestContext("developResourceSynchronize-" + envId, runnable);
    }

    private static ExecutorService newPool(String name, int size) {
        // The counter belongs to each pool, so thread names run name-1, name-2 and so on within
        // each pool.
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, name + "-" + seq.incrementAndGet());
            // Daemon threads do not keep the JVM alive if a pool is never shut down.
            thread.setDaemon(true);
            return thread;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        // Core threads may time out too, so with core equal to max the pool drops to zero threads
        // after 60 idle seconds. Because the queue is unbounded, tasks beyond the pool size wait
        // instead of being rejected.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
