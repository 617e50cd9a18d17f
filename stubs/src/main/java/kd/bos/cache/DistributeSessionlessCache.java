package kd.bos.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the platform's distributed session-less cache of one region: named string sets
 * held in process, each with an expiry renewed on every add.
 */
public class DistributeSessionlessCache {

    private final Map<String, Set<String>> sets = new ConcurrentHashMap<>();

    private final Map<String, Long> expireAt = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    /**
     * Adds the values to the set under key; the set expires after timeoutSeconds.
     */
    public void addToSet(String key, String[] values, int timeoutSeconds) {
        Set<String> set = liveSet(key);
        for (String value : values) {
            set.add(value);
        }
        expireAt.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public String[] getSetValues(String key) {
        return liveSet(key).toArray(new String[0]);
    }

    public void removeSetValues(String key, String[] values) {
        Set<String> set = liveSet(key);
        for (String value : values) {
            set.remove(value);
        }
    }

    private Set<String> liveSet(String key) {
        Long expire = expireAt.get(key);
        if (expire != null && expire < System.currentTimeMillis()) {
            sets.remove(key);
            expireAt.remove(key);
        }
        return sets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
    }
}
