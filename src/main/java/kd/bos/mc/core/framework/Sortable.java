package kd.bos.mc.core.framework;

/**
 * A package that the pack comparators order and filter by name.
 */
public interface Sortable {

    String getName();
}
