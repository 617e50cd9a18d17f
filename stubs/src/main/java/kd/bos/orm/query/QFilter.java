/*
 * Stands in for the platform's query filter: "field operator value", further filters joined with
 * AND, or (made by join) a join of a field to another entity's field ("entity.field").
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.ORMHint;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final ORMHint.JoinHint joinHint;

    private final List<QFilter> ands;

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, Collections.emptyList());
    }

    private QFilter(String property, String cp, Object value, ORMHint.JoinHint joinHint, List<QFilter> ands) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.joinHint = joinHint;
        this.ands = ands;
    }

    public static QFilter join(String property, String joinProperty) {
        return join(property, joinProperty, null, ORMHint.JoinHint.INNER, false);
    }

    /**
     * A join of this entity's property to joinProperty ("entity.field"), whose fields the query may
     * then select as "entity.field". This stand-in takes no filter on the joined entity (joinFilter
     * must be null) and ignores the last flag.
     */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter, ORMHint.JoinHint joinHint,
                               boolean flag) {
        if (joinFilter != null) {
            throw new UnsupportedOperationException("join filter");
        }
        return new QFilter(property, "=", joinProperty, joinHint, Collections.emptyList());
    }

    public QFilter and(QFilter filter) {
        List<QFilter> list = new ArrayList<>(ands);
        list.add(filter);
        return new QFilter(property, cp, value, joinHint, list);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The join kind when this filter is a join (made by join), else null.
     */
    public ORMHint.JoinHint getJoinHint() {
        return joinHint;
    }

    /**
     * The filters joined to this one with AND.
     */
    public List<QFilter> getAnds() {
        return ands;
    }
}
