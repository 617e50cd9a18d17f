/*
 * Stands in for the platform's data-set field types.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {

    StringType(String.class),
    LongType(Long.class),
    IntegerType(Integer.class),
    BooleanType(Boolean.class),
    BigDecimalType(BigDecimal.class),
    DateType(Date.class),
    AnyType(Object.class);

    private final Class<?> javaType;

    DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public static DataType of(Class<?> javaType) {
        for (DataType type : values()) {
            if (type.javaType == javaType) {
                return type;
            }
        }
        return AnyType;
    }
}
