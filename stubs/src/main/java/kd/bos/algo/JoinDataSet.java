/*
 * Stands in for the platform's pending join of two data sets: key pairs, then the fields to keep.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private final JoinType joinType;

    private final List<int[]> keys = new ArrayList<>();

    private final List<Field> fields = new ArrayList<>();

    private final List<int[]> sources = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[]{left.getRowMeta().getFieldIndex(leftField), right.getRowMeta().getFieldIndex(rightField)});
        return this;
    }

    /**
     * Keeps these fields, each taken from the left data set when it has it, else from the right.
     */
    public JoinDataSet select(String[] selectFields) {
        for (String name : selectFields) {
            boolean inLeft = has(left.getRowMeta(), name);
            RowMeta meta = inLeft ? left.getRowMeta() : right.getRowMeta();
            keep(meta, inLeft ? 0 : 1, name);
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String name : leftFields) {
            keep(left.getRowMeta(), 0, name);
        }
        for (String name : rightFields) {
            keep(right.getRowMeta(), 1, name);
        }
        return this;
    }

    private static boolean has(RowMeta meta, String name) {
        for (Field field : meta.getFields()) {
            if (field.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private void keep(RowMeta meta, int side, String name) {
        int index = meta.getFieldIndex(name);
        fields.add(meta.getFields()[index]);
        sources.add(new int[]{side, index});
    }

    public DataSet finish() {
        List<Object[]> rightRows = new ArrayList<>(right.remainingRows());
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.remainingRows()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                if (matches(l, r)) {
                    matched = true;
                    rows.add(combine(l, r));
                }
            }
            if (!matched && joinType == JoinType.LEFT) {
                rows.add(combine(l, null));
            }
        }
        left.close();
        right.close();
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (int[] key : keys) {
            if (!Objects.equals(l[key[0]], r[key[1]])) {
                return false;
            }
        }
        return true;
    }

    private Object[] combine(Object[] l, Object[] r) {
        Object[] row = new Object[sources.size()];
        for (int i = 0; i < row.length; i++) {
            int[] source = sources.get(i);
            Object[] from = source[0] == 0 ? l : r;
            row[i] = from == null ? null : from[source[1]];
        }
        return row;
    }
}
