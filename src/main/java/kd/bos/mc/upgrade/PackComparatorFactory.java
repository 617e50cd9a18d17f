/*
 * Creates the pack comparator for an environment; each method here returns a
 * PrefixMatchPackComparator, with parallel upgrade off unless the caller asks for it.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.core.framework.Sortable;

public class PackComparatorFactory {

    public static <T extends Sortable> PackComparator<T> comparator(long environmentId){
        return new PrefixMatchPackComparator<>(environmentId);
    }

    public static <T extends Sortable> PackComparator<T> comparator(long environmentId, boolean isParallelUpgrade){
        return new PrefixMatchPackComparator<>(environmentId, isParallelUpgrade);
    }

}
