package kd.bos.mc.upgrade;

/**
 * Compares an input against the versions a comparator was built with.
 *
 * @param <I> what is compared
 * @param <O> the comparison result
 */
public interface VersionComparator<I, O> {

    O doCompare(I input);
}
