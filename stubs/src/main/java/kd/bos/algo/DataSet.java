/*
 * Stands in for the platform's data set: rows held in memory, read once from the front (next,
 * iteration), and joined or grouped into new data sets.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * True when no row is left to read.
     */
    public boolean isEmpty() {
        return !hasNext();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /**
     * The rows not read yet, without reading them.
     */
    List<Object[]> remainingRows() {
        return rows.subList(cursor, rows.size());
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new JoinDataSet(this, right, joinType);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
