/*
 * Limits how many data centers run at once against each database address. Each center maps to the
 * set of address strings of its database connections, and one semaphore holding threshold permits
 * is kept per address. acquire() takes a permit on every address of the center or on none, and
 * returns false instead of waiting when any address has no free permit. release() gives one permit
 * back on each address. The check and the take happen under one lock, so two callers cannot both
 * pass the check for the last permit.
 */
package kd.bos.mc.upgrade.limiter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.DbSourceService;

import org.slf4j.Logger;

/**
 *
 * 数据源信号量限流器，若数据中心[ABC]使用同一个数据源[A]时，[ABC]同一时间被执行的中心数受阈值限制
 *
 * upgrade limiter.
 */
public class DatasourceLimiter implements Limiter<DataCenter> {

    private static final Logger logger = LoggerBuilder.getLogger(DatasourceLimiter.class);

    private final Map<DataCenter, Set<String>> addrsMap = new ConcurrentHashMap<>();

    private final SemaphoreHolder semaphoreHolder;

    public DatasourceLimiter(int threshold) {
        this.semaphoreHolder = new SemaphoreHolder(threshold);
    }

    @Override
    public boolean acquire(DataCenter dataCenter) {
        // The address set is cached per center and filled on first use. A center with no
        // connections keeps an empty set, so acquire always succeeds for it and the lookup runs
        // again on each call.
        Set<String> addrs = addrsMap.computeIfAbsent(dataCenter, k -> new HashSet<>());
        if (addrs.isEmpty()) {
            initAddrs(addrs, dataCenter);
        }
        try {
            return semaphoreHolder.acquire(addrs);
        } catch (InterruptedException e) {
            logger.error("thread is interrupted.", e);
            return false;
        }
    }

    public void release(DataCenter dataCenter) {
        Set<String> addrs = addrsMap.get(dataCenter);
        semaphoreHolder.release(addrs);
    }

    private void initAddrs(Set<String> addrs, DataCenter dataCenter) {
        List<Long> dbIds = DbSourceService.getDBConnectionIds(dataCenter.getCenterId());
        DynamicObject[] dbConnections = DbConnectionService.getDbConnections(dbIds);
        for (DynamicObject dbConnection : dbConnections) {
            // Each address string is one key, so centers whose connections produce the same string
            // share a semaphore.
            String urls = MCDBAddress.toString(dbConnection);
            addrs.add(urls);
        }
    }

    private static class SemaphoreHolder {
        private final Map<String, Semaphore> semaphores = new ConcurrentHashMap<>();
        private final ReentrantLock lock = new ReentrantLock();
        private final int threshold;

        SemaphoreHolder(int threshold) {this.threshold = threshold;}

        public boolean acquire(Set<String> addrs) throws InterruptedException {
            boolean acquire = false;
            try {
                lock.lock();
                if (isAvailable(addrs)) {
                    doAcquire(addrs);
                    acquire = true;
                }
            } finally {
                lock.unlock();
            }
            return acquire;
        }

        public void release(Set<String> addrs) {
            try {
                lock.lock();
                doRelease(addrs);
            } finally {
                lock.unlock();
            }
        }

        private void doAcquire(Set<String> addrs) throws InterruptedException {
            for (String addr : addrs) {
                Semaphore semaphore = semaphores.get(addr);
                // This runs under the lock after isAvailable saw at least one free permit on each
                // address, so these acquires do not wait.
                semaphore.acquire();
            }
        }

        private boolean isAvailable(Set<String> addrs) {
            for (String addr : addrs) {
                // Semaphores are created on demand with threshold permits, so a new address starts
                // with all permits free.
                Semaphore semaphore = semaphores.computeIfAbsent(addr, k -> new Semaphore(threshold));
                if (semaphore.availablePermits() < 1) {
                    return false;
                }
            }
            return true;
        }

        private void doRelease(Set<String> addrs) {
            for (String addr : addrs) {
                Semaphore semaphore = semaphores.get(addr);
                // An address with no semaphore yet is skipped.
                if (semaphore != null) {
                    semaphore.release();
                }
            }
        }
    }
}
