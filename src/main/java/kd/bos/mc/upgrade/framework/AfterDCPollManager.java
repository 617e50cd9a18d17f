/*
 * Keeps a process-wide registry of AfterDCPoll instances keyed by numeric upgrade id, so all polls
 * of one upgrade can be interrupted together or dropped in one call. shutdown interrupts without
 * removing entries, and unregister removes the list without interrupting, so a caller wanting both
 * must call each.
 */
package kd.bos.mc.upgrade.framework;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.mc.upgrade.pojo.AfterDCPoll;

/**
 * desc: 管理轮询升级日志线程的注册和响应的关闭
 *       upgrade 升级 - 需要标识开启轮询
 *       unregister 注销 - 升级结束或升级任务停止时，需要注销线程
 *       interrupt 关闭 - 升级终止触发，需要关闭线程
 */
public class AfterDCPollManager {
    private final static Map<Long, List<AfterDCPoll>> HOLDER = new ConcurrentHashMap<>();

    public static void register(AfterDCPoll afterDCPoll) {
        // The id string must parse as a long; a null or non-numeric id throws
        // NumberFormatException before anything is stored.
        long updateId = Long.parseLong(afterDCPoll.getUpdateId());
        HOLDER.computeIfAbsent(updateId, k -> new CopyOnWriteArrayList<>()).add(afterDCPoll);
    }

    public static void unregister(Long upgradeId) {
        HOLDER.remove(upgradeId);
    }

    public static void shutdown(Long upgradeId) {
        List<AfterDCPoll> threadList = HOLDER.get(upgradeId);
        if (threadList != null) {
            threadList.forEach(AfterDCPoll::interrupt);
        }
    }

    public static boolean exists(Long id) {
        if (id == null) {
            return false;
        }
        return HOLDER.containsKey(id);
    }
}
