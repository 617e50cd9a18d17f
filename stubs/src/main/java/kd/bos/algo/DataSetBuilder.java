/*
 * Stands in for the platform's data-set builder: rows appended in field order, each value converted
 * to its field's type.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataSetBuilder {

    private final RowMeta rowMeta;

    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Field[] fields = rowMeta.getFields();
        Object[] row = new Object[fields.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = DynamicProperty.convert(fields[i].getDataType().getJavaType(), values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, rows);
    }
}
