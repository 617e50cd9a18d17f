/*
 * Stands in for the platform's data-set row: values read by field name (any case).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class Row {

    private final RowMeta rowMeta;

    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return (String) DynamicProperty.convert(String.class, get(field));
    }

    public Long getLong(String field) {
        return (Long) DynamicProperty.convert(Long.class, get(field));
    }

    public Integer getInteger(String field) {
        return (Integer) DynamicProperty.convert(Integer.class, get(field));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DynamicProperty.convert(Boolean.class, get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DynamicProperty.convert(BigDecimal.class, get(field));
    }

    public Date getDate(String field) {
        return (Date) DynamicProperty.convert(Date.class, get(field));
    }
}
