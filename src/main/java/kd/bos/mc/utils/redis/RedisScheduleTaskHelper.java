/*
 * Runs named background jobs, each on its own daemon timer kept in a shared concurrent map. add
 * creates the timer and the cache region for a new name and starts the first round. Each round
 * reads values from the cache, runs execute on those that pass check, then schedules the next
 * round itself.
 */
package kd.bos.mc.utils.redis;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 按名称注册的定时任务：每隔getInterval毫秒（每轮重新读取）从缓存区域（名称即区域）取值，对通过check的值执行execute。
 * 同名任务只注册一次；异常只记录日志。
 */
public class RedisScheduleTaskHelper {

    private static final Logger LOGGER = LoggerBuilder.getLogger(RedisScheduleTaskHelper.class);

    private static final Map<String, Timer> TIMERS = new ConcurrentHashMap<>();

    private RedisScheduleTaskHelper() {
    }

    /**
     * Only the first task added under a name is scheduled; a later add with the same name returns
     * without using its task.
     */
    public static <T> void add(String name, RedisScheduleTask<T> task) {
        TIMERS.computeIfAbsent(name, n -> {
            Timer timer = new Timer("redis-schedule-" + n, true);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(n);
            schedule(timer, n, cache, task);
            return timer;
        });
    }

    /**
     * 每轮结束后按当时的getInterval安排下一轮
     */
    private static <T> void schedule(Timer timer, String name, DistributeSessionlessCache cache, RedisScheduleTask<T> task) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A null list from getValue throws inside the try, so it is logged like any
                    // other failure.
                    for (T value : task.getValue(cache)) {
                        if (task.check(value)) {
                            task.execute(value);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("schedule task {} failed", name, e);
                }
                // Scheduling after the work makes the delay count from the end of a round, and it
                // still happens after a logged failure; an interval of 0 or less is clamped to 1
                // ms.
                schedule(timer, name, cache, task);
            }
        }, Math.max(task.getInterval(), 1L));
    }

    /**
     * 定时任务
     */
    public interface RedisScheduleTask<T> {

        /**
         * 执行间隔（毫秒）
         */
        long getInterval();

        String getKey();

        List<T> getValue(DistributeSessionlessCache cache);

        boolean check(T value);

        void execute(T value);
    }
}
