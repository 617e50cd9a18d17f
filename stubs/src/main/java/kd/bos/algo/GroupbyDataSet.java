/*
 * Stands in for the platform's pending grouping of a data set: one row per distinct value of the
 * group fields (in first-seen order), plus one column per aggregate.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;

    private final String[] groupFields;

    private final List<CustomAggFunction<Object>> functions = new ArrayList<>();

    private final List<Integer> aggFields = new ArrayList<>();

    private final List<Field> aggResults = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    @SuppressWarnings("unchecked")
    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        functions.add((CustomAggFunction<Object>) function);
        aggFields.add(source.getRowMeta().getFieldIndex(field));
        aggResults.add(new Field(alias, function.getResultType()));
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Field> fields = new ArrayList<>();
        int[] groupIndexes = new int[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            groupIndexes[i] = meta.getFieldIndex(groupFields[i]);
            fields.add(meta.getFields()[groupIndexes[i]]);
        }
        fields.addAll(aggResults);
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.remainingRows()) {
            Object[] key = new Object[groupIndexes.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = row[groupIndexes[i]];
            }
            Object[] aggValues = groups.computeIfAbsent(Arrays.asList(key), k -> newAggValues());
            for (int i = 0; i < functions.size(); i++) {
                aggValues[i] = functions.get(i).addValue(aggValues[i], row[aggFields.get(i)]);
            }
        }
        source.close();
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, Object[]> group : groups.entrySet()) {
            Object[] row = Arrays.copyOf(group.getKey().toArray(), fields.size());
            for (int i = 0; i < functions.size(); i++) {
                row[groupIndexes.length + i] = functions.get(i).getResult(group.getValue()[i]);
            }
            rows.add(row);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private Object[] newAggValues() {
        Object[] values = new Object[functions.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = functions.get(i).newAggValue();
        }
        return values;
    }
}
