/*
 * Stands in for the platform's data-set field: a name and a type.
 */
package kd.bos.algo;

public class Field {

    private final String name;

    private final DataType dataType;

    private final boolean nullable;

    public Field(String name, DataType dataType) {
        this(name, dataType, true);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }
}
