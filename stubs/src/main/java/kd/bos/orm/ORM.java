/*
 * Stands in for the platform's ORM: entity queries, loads, saves and deletes turned into SQL on the
 * entity tables named by the schema (see EntityTypes). Select strings are "field [as alias]" or
 * "entity.field [as alias]" for an entity joined by QFilter.join; filters take =, !=, <>, &gt;,
 * &gt;=, &lt;, &lt;=, in, not in, like, not like, is null and is not null.
 */
package kd.bos.orm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final String PARENT = "__parent";

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int start, int limit) {
        // In this stub, algoKey is ignored and the data set is keyed by the entity name, whereas
        // the platform ORM keys it by algoKey.
        return query(entityName, selectFields, filters, orderBys, start, limit);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        // In this stub, algoKey is ignored, whereas the platform ORM uses it as the query's data
        // set key.
        Sql sql = new Sql(entityName, filters);
        String from = sql.from();
        return DB.query(DBRoute.base, "SELECT COUNT(*)" + from, sql.params.toArray(), rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Field field : fields) {
            type.addProperty(new DynamicProperty(field.getName(), field.getDataType().getJavaType()));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject object = result.addNew();
            for (int i = 0; i < fields.length; i++) {
                object.set(fields[i].getName(), row.get(i));
            }
        }
        return result;
    }

    /**
     * Rows of the entity as a data set; start and limit page it when positive.
     */
    public static DataSet query(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                int start, int limit) {
        Sql sql = new Sql(entityName, filters);
        StringBuilder text = new StringBuilder("SELECT ").append(sql.select(selectFields)).append(sql.from());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            text.append(" ORDER BY ").append(sql.orderBy(orderBy));
        }
        if (limit > 0) {
            text.append(" LIMIT ").append(limit);
        }
        if (start > 0) {
            text.append(" OFFSET ").append(start);
        }
        return DB.queryDataSet(entityName, DBRoute.base, text.toString(), sql.params.toArray());
    }

    /**
     * Whole objects of the entity, with their entry rows; limit caps the count when positive.
     */
    public static DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int limit) {
        DynamicObjectType type = EntityTypes.get(entityName);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (((DynamicProperty) property).getItemType() == null) {
                names.add(property.getName());
            }
        }
        List<DynamicObject> objects = new ArrayList<>();
        try (DataSet data = query(entityName, String.join(",", names), filters, orderBy, 0, limit)) {
            for (Row row : data) {
                objects.add(fill(new DynamicObject(type), row, names));
            }
        }
        if (!objects.isEmpty()) {
            loadEntries(type, objects);
        }
        return objects.toArray(new DynamicObject[0]);
    }

    private static DynamicObject fill(DynamicObject object, Row row, List<String> names) {
        for (String name : names) {
            object.set(name, row.get(name));
        }
        return object;
    }

    private static void loadEntries(DynamicObjectType type, List<DynamicObject> objects) {
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject object : objects) {
            byId.put(object.getPkValue(), object);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicObjectType itemType = ((DynamicProperty) property).getItemType();
            if (itemType == null) {
                continue;
            }
            List<String> names = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT ").append(EntityTypes.PARENT_COLUMN).append(" AS \"")
                    .append(PARENT).append('"');
            for (IDataEntityProperty item : itemType.getProperties()) {
                names.add(item.getName());
                sql.append(", ").append(((DynamicProperty) item).getAlias()).append(" AS \"").append(item.getName())
                        .append('"');
            }
            sql.append(" FROM ").append(itemType.getAlias()).append(" WHERE ").append(EntityTypes.PARENT_COLUMN)
                    .append(" IN (").append(marks(byId.size())).append(") ORDER BY ");
            DynamicProperty seq = itemType.getProperty("seq");
            if (seq != null) {
                sql.append(seq.getAlias()).append(", ");
            }
            sql.append(itemType.getProperty("id").getAlias());
            try (DataSet rows = DB.queryDataSet(type.getName(), DBRoute.base, sql.toString(), byId.keySet().toArray())) {
                for (Row row : rows) {
                    DynamicObject parent = byId.get(row.getLong(PARENT));
                    fill(parent.getDynamicObjectCollection(property.getName()).addNew(), row, names);
                }
            }
        }
    }

    /**
     * Inserts or updates the object (a new id when it has none) and replaces its entry rows.
     */
    public static void save(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        if (type.getAlias() == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no table");
        }
        inTransaction(() -> {
            Object id = object.getPkValue();
            if (id == null || ((Long) id) == 0L) {
                object.set("id", DB.genLongId(type.getAlias()));
                insert(type, object, null);
            } else if (!update(type, object)) {
                insert(type, object, null);
            }
            for (IDataEntityProperty property : type.getProperties()) {
                DynamicObjectType itemType = ((DynamicProperty) property).getItemType();
                if (itemType == null) {
                    continue;
                }
                DB.execute(DBRoute.base, "DELETE FROM " + itemType.getAlias() + " WHERE " + EntityTypes.PARENT_COLUMN
                        + " = ?", new Object[]{object.getPkValue()});
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getLong("id") == 0L) {
                        row.set("id", DB.genLongId(itemType.getAlias()));
                    }
                    if (itemType.getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    insert(itemType, row, object.getPkValue());
                }
            }
        });
    }

    private static void insert(DynamicObjectType type, DynamicObject object, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add(EntityTypes.PARENT_COLUMN);
            values.add(parentId);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (p.getItemType() == null && p.getAlias() != null) {
                columns.add(p.getAlias());
                values.add(object.getValue(p.getName()));
            }
        }
        DB.execute(DBRoute.base, "INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                + marks(columns.size()) + ")", values.toArray());
    }

    private static boolean update(DynamicObjectType type, DynamicObject object) {
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            if (p.getItemType() == null && p.getAlias() != null && !"id".equals(p.getName())) {
                sets.add(p.getAlias() + " = ?");
                values.add(object.getValue(p.getName()));
            }
        }
        values.add(object.getPkValue());
        return DB.execute(DBRoute.base, "UPDATE " + type.getAlias() + " SET " + String.join(", ", sets) + " WHERE "
                + type.getProperty("id").getAlias() + " = ?", values.toArray());
    }

    /**
     * Deletes the matching objects with their entry rows; returns how many.
     */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObjectType type = EntityTypes.get(entityName);
        List<Object> ids = new ArrayList<>();
        try (DataSet data = query(entityName, "id", filters, null, 0, 0)) {
            data.forEach(row -> ids.add(row.get(0)));
        }
        if (ids.isEmpty()) {
            return 0;
        }
        inTransaction(() -> {
            for (IDataEntityProperty property : type.getProperties()) {
                DynamicObjectType itemType = ((DynamicProperty) property).getItemType();
                if (itemType != null) {
                    DB.execute(DBRoute.base, "DELETE FROM " + itemType.getAlias() + " WHERE "
                            + EntityTypes.PARENT_COLUMN + " IN (" + marks(ids.size()) + ")", ids.toArray());
                }
            }
            DB.execute(DBRoute.base, "DELETE FROM " + type.getAlias() + " WHERE " + type.getProperty("id").getAlias()
                    + " IN (" + marks(ids.size()) + ")", ids.toArray());
        });
        return ids.size();
    }

    /**
     * Runs the work in the thread's transaction, or in a new one when there is none.
     */
    private static void inTransaction(Runnable work) {
        if (TXHandle.currentConnection() != null) {
            work.run();
            return;
        }
        try (TXHandle handle = TX.requiresNew()) {
            try {
                work.run();
            } catch (RuntimeException e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * The FROM and WHERE parts of a query on one entity, with its joins and parameters.
     */
    private static final class Sql {

        private final DynamicObjectType type;

        private final Map<String, DynamicObjectType> joined = new HashMap<>();

        private final Map<String, String> aliases = new HashMap<>();

        private final StringBuilder from = new StringBuilder(" FROM ");

        private final List<String> conditions = new ArrayList<>();

        private final List<Object> params = new ArrayList<>();

        private Sql(String entityName, QFilter[] filters) {
            type = EntityTypes.get(entityName);
            from.append(type.getAlias()).append(" T0");
            List<QFilter> list = filters == null ? new ArrayList<>() : new ArrayList<>(java.util.Arrays.asList(filters));
            list.removeIf(java.util.Objects::isNull);
            for (QFilter filter : list) {
                if (filter.getJoinHint() != null) {
                    join(filter);
                }
            }
            for (QFilter filter : list) {
                if (filter.getJoinHint() == null) {
                    conditions.add(condition(filter));
                }
            }
        }

        private void join(QFilter filter) {
            String target = (String) filter.getValue();
            String entity = target.substring(0, target.indexOf('.'));
            String alias = "J" + (joined.size() + 1);
            joined.put(entity, EntityTypes.get(entity));
            aliases.put(entity, alias);
            from.append(filter.getJoinHint() == ORMHint.JoinHint.LEFT ? " LEFT JOIN " : " INNER JOIN ")
                    .append(joined.get(entity).getAlias()).append(' ').append(alias).append(" ON ")
                    .append(column(target)).append(" = ").append(column(filter.getProperty()));
        }

        private String from() {
            return from + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
        }

        private DynamicProperty property(String field) {
            String name = field.trim();
            DynamicObjectType owner = type;
            int dot = name.indexOf('.');
            if (dot > 0 && joined.containsKey(name.substring(0, dot))) {
                owner = joined.get(name.substring(0, dot));
                name = name.substring(dot + 1);
            }
            DynamicProperty p = owner.getProperty(name);
            if (p == null && name.endsWith("_id")) {
                p = owner.getProperty(name.substring(0, name.length() - 3));
                p = p != null && p.getRefEntity() != null ? p : null;
            }
            if (p == null || p.getAlias() == null) {
                throw new IllegalArgumentException("No field " + field + " in " + type.getName());
            }
            return p;
        }

        private String column(String field) {
            String name = field.trim();
            int dot = name.indexOf('.');
            String alias = dot > 0 && aliases.containsKey(name.substring(0, dot)) ? aliases.get(name.substring(0, dot))
                    : "T0";
            return alias + "." + property(name).getAlias();
        }

        private String select(String selectFields) {
            List<String> parts = new ArrayList<>();
            for (String item : selectFields.split(",")) {
                String[] words = item.trim().split("\\s+(?i:as)\\s+");
                String label = words.length > 1 ? words[1].trim() : words[0].trim();
                parts.add(column(words[0]) + " AS \"" + label + "\"");
            }
            return String.join(", ", parts);
        }

        private String orderBy(String orderBy) {
            List<String> parts = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                String direction = words.length > 1 ? words[1].toUpperCase() : "ASC";
                if (!"ASC".equals(direction) && !"DESC".equals(direction)) {
                    throw new IllegalArgumentException("Bad order by " + orderBy);
                }
                parts.add(column(words[0]) + " " + direction);
            }
            return String.join(", ", parts);
        }

        private String condition(QFilter filter) {
            StringBuilder sql = new StringBuilder("(").append(compare(filter)).append(')');
            for (QFilter and : filter.getAnds()) {
                sql.append(" AND ").append(condition(and));
            }
            return sql.toString();
        }

        private String compare(QFilter filter) {
            String column = column(filter.getProperty());
            DynamicProperty p = property(filter.getProperty());
            String cp = filter.getCP().trim().toLowerCase();
            Object value = filter.getValue();
            switch (cp) {
                case "is null":
                case "is not null":
                    return column + " " + cp.toUpperCase();
                case "in":
                case "not in":
                    List<Object> values = values(value);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    for (Object v : values) {
                        params.add(p.convert(v));
                    }
                    return column + " " + cp.toUpperCase() + " (" + marks(values.size()) + ")";
                case "=":
                case "!=":
                case "<>":
                    if (value == null) {
                        return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                    }
                    params.add(p.convert(value));
                    return column + ("=".equals(cp) ? " = ?" : " <> ?");
                case ">":
                case ">=":
                case "<":
                case "<=":
                case "like":
                case "not like":
                    params.add(cp.endsWith("like") ? String.valueOf(value) : p.convert(value));
                    return column + " " + cp.toUpperCase() + " ?";
                default:
                    throw new UnsupportedOperationException("Filter operator " + cp);
            }
        }

        private static List<Object> values(Object value) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    values.add(Array.get(value, i));
                }
            } else {
                values.add(value);
            }
            return values;
        }
    }
}
