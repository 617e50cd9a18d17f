/*
 * Collects one field's values per group into an insertion-ordered set and joins them when the
 * group ends, so the first occurrence fixes each value's position and repeats are dropped.
 */
package kd.bos.mc.data.algo;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * Group-by aggregate joining the distinct non-blank values of a field, in row order, with ",".
 */
public class GroupConcatFunction extends CustomAggFunction<Set<String>> {

    private static final String SEPARATOR = ",";

    public GroupConcatFunction() {
        super("group_concat", DataType.StringType);
    }

    @Override
    public Set<String> newAggValue() {
        return new LinkedHashSet<>();
    }

    @Override
    public Set<String> addValue(Set<String> aggValue, Object value) {
        // The blank check trims, but the stored string is untrimmed, so " a" and "a" count as two
        // values.
        if (value != null && !value.toString().trim().isEmpty()) {
            aggValue.add(value.toString());
        }
        return aggValue;
    }

    @Override
    public Object getResult(Set<String> aggValue) {
        // A group with no kept values gives "", not null.
        return String.join(SEPARATOR, aggValue);
    }
}
