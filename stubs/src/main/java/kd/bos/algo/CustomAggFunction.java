/*
 * Stands in for the platform's user-defined aggregate of a group-by: a running value per group,
 * fed each value of the aggregated field in row order, and turned into the group's result.
 */
package kd.bos.algo;

public abstract class CustomAggFunction<T> {

    private final String name;

    private final DataType resultType;

    protected CustomAggFunction(String name, DataType resultType) {
        this.name = name;
        this.resultType = resultType;
    }

    public String getName() {
        return name;
    }

    public DataType getResultType() {
        return resultType;
    }

    /**
     * The running value of a group before its first row.
     */
    public abstract T newAggValue();

    /**
     * The running value after one more value of the aggregated field.
     */
    public abstract T addValue(T aggValue, Object value);

    /**
     * The group's result from its final running value.
     */
    public abstract Object getResult(T aggValue);
}
