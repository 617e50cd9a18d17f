package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the platform's distributed lock: named locks held in process. A lock is held by
 * the DLock instance that took it (not by a thread), so another thread may release it through
 * that instance; forceUnlock releases a name whoever holds it.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /**
     * Fast mode only changes how the platform's lock talks to its server; here it is the same
     * lock.
     */
    public DLock fastMode() {
        return this;
    }

    /**
     * Waits until the lock is taken.
     */
    public void lock() {
        synchronized (HOLDERS) {
            while (!acquire()) {
                try {
                    HOLDERS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for lock " + key, e);
                }
            }
        }
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            return acquire();
        }
    }

    /**
     * Waits at most timeout milliseconds for the lock.
     */
    public boolean tryLock(long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (HOLDERS) {
            while (!acquire()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Releases the lock if this instance holds it.
     */
    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }

    public static void forceUnlock(String[] keys) {
        synchronized (HOLDERS) {
            for (String key : keys) {
                HOLDERS.remove(key);
            }
            HOLDERS.notifyAll();
        }
    }

    @Override
    public void close() {
        unlock();
    }

    private boolean acquire() {
        DLock holder = HOLDERS.get(key);
        if (holder == null) {
            HOLDERS.put(key, this);
            return true;
        }
        return holder == this;
    }
}
