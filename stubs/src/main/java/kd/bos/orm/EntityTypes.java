/*
 * Part of the ORM stand-in (in place of the platform's entity metadata): the type of each entity,
 * read from the schema files. A table preceded by "-- entity: x" holds entity x (column FID is
 * field id, any other column FABC is field abc); "-- ref: f -> y" makes field f (column FF, or
 * FFID when there is no FF) a reference to entity y; a table preceded by "-- entry: x.c" holds the rows of entry collection c of entity x
 * (FID = parent id, FENTRYID or FPKID = row id, FBASEDATAID = field fbasedataid).
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SchemaLoader;

public class EntityTypes {

    public static final String PARENT_COLUMN = "FID";

    private static final Pattern ENTITY = Pattern.compile("^--\\s*entity:\\s*(\\S+)");

    private static final Pattern ENTRY = Pattern.compile("^--\\s*entry:\\s*([^.\\s]+)\\.(\\S+)");

    private static final Pattern REF = Pattern.compile("^--\\s*ref:\\s*(\\S+)\\s*->\\s*(\\S+)");

    private static final Pattern CREATE = Pattern.compile("(?i)^\\s*create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?(\\w+)");

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private static Map<String, Table> entities;

    private static Map<String, List<Table>> entries;

    private EntityTypes() {
    }

    private static final class Table {
        private final String name;
        private final Map<String, String> refs;
        private final String collection;

        private Table(String name, Map<String, String> refs, String collection) {
            this.name = name;
            this.refs = refs;
            this.collection = collection;
        }
    }

    /**
     * The type of the entity, with its entry collections.
     */
    public static DynamicObjectType get(String entity) {
        return TYPES.computeIfAbsent(entity, EntityTypes::build);
    }

    private static synchronized void parse() {
        if (entities != null) {
            return;
        }
        Map<String, Table> mains = new HashMap<>();
        Map<String, List<Table>> children = new HashMap<>();
        for (String script : SchemaLoader.scripts()) {
            String entity = null;
            String[] entry = null;
            Map<String, String> refs = new HashMap<>();
            for (String line : script.split("\\R")) {
                Matcher m;
                if ((m = ENTITY.matcher(line)).find()) {
                    entity = m.group(1);
                } else if ((m = ENTRY.matcher(line)).find()) {
                    entry = new String[]{m.group(1), m.group(2)};
                } else if ((m = REF.matcher(line)).find()) {
                    refs.put(m.group(1).toLowerCase(), m.group(2));
                } else if ((m = CREATE.matcher(line)).find()) {
                    if (entity != null) {
                        mains.put(entity, new Table(m.group(1), refs, null));
                    } else if (entry != null) {
                        children.computeIfAbsent(entry[0], k -> new ArrayList<>()).add(new Table(m.group(1), refs, entry[1]));
                    }
                    entity = null;
                    entry = null;
                    refs = new HashMap<>();
                }
            }
        }
        entries = children;
        entities = mains;
    }

    private static DynamicObjectType build(String entity) {
        parse();
        Table table = entities.get(entity);
        if (table == null) {
            throw new IllegalArgumentException("No table for entity " + entity + " in the schema");
        }
        DynamicObjectType type = build(entity, table, false);
        for (Table child : entries.getOrDefault(entity, new ArrayList<>())) {
            type.addProperty(new DynamicProperty(child.collection, build(entity + "." + child.collection, child, true)));
        }
        return type;
    }

    private static DynamicObjectType build(String name, Table table, boolean entry) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.setAlias(table.name);
        Map<String, Object> defaults = new HashMap<>();
        Set<String> names = new HashSet<>();
        try (DataSet columns = DB.queryDataSet("schema", DBRoute.base, "SELECT COLUMN_NAME, COLUMN_DEFAULT FROM "
                + "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?", new Object[]{table.name.toUpperCase()})) {
            columns.forEach(row -> {
                names.add(row.getString("COLUMN_NAME"));
                String expression = row.getString("COLUMN_DEFAULT");
                if (expression != null) {
                    try (DataSet value = DB.queryDataSet("schema", DBRoute.base, "SELECT " + expression)) {
                        defaults.put(row.getString("COLUMN_NAME"), value.next().get(0));
                    }
                }
            });
        }
        Map<String, String> refColumns = new HashMap<>();
        for (String ref : table.refs.keySet()) {
            String column = "F" + ref.toUpperCase();
            refColumns.put(names.contains(column) || !names.contains(column + "ID") ? column : column + "ID", ref);
        }
        try (DataSet empty = DB.queryDataSet("schema", DBRoute.base, "SELECT * FROM " + table.name + " WHERE 1 = 0")) {
            for (Field column : empty.getRowMeta().getFields()) {
                String alias = column.getName().toUpperCase();
                if (entry && PARENT_COLUMN.equals(alias)) {
                    continue;
                }
                String field = refColumns.getOrDefault(alias, fieldName(alias));
                String ref = table.refs.get(field);
                DynamicProperty property = new DynamicProperty(field, ref != null ? Long.class
                        : column.getDataType().getJavaType());
                property.setAlias(alias);
                property.setRefEntity(ref);
                property.setDefaultValue(defaults.containsKey(alias) ? defaults.get(alias)
                        : emptyValue(property.getPropertyType()));
                type.addProperty(property);
            }
        }
        return type;
    }

    private static String fieldName(String column) {
        if ("FID".equals(column) || "FENTRYID".equals(column) || "FPKID".equals(column)) {
            return "id";
        }
        if ("FBASEDATAID".equals(column)) {
            return "fbasedataid";
        }
        return (column.startsWith("F") ? column.substring(1) : column).toLowerCase();
    }

    private static Object emptyValue(Class<?> type) {
        if (type == String.class) {
            return "";
        }
        if (type == Long.class || type == Integer.class || type == BigDecimal.class) {
            return DynamicProperty.convert(type, 0);
        }
        return type == Boolean.class ? Boolean.FALSE : null;
    }
}
