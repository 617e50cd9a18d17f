/*
 * Stands in for the platform's query service: the selected fields of matching entity rows, as plain
 * objects or as a data set.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Runs entity queries through the local ORM, returning plain rows or a data set. The platform's
 * queryDataSet uses algoKey to name its data set, but this stub ignores it.
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        try (DataSet data = ORM.query(entityName, selectFields, filters, orderBy, 0, top)) {
            return ORM.create().toPlainDynamicObjectCollection(data);
        }
    }

    /**
     * The first matching row, or null.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        return ORM.query(entityName, selectFields, filters, orderBy, 0, top);
    }
}
