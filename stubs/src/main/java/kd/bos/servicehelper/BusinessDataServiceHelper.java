/*
 * Stands in for the platform's business-object service: whole entity objects (all fields and entry
 * rows, whatever the select string names) loaded from and created for the entity tables.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityTypes;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * A new object of the entity with the default of every field and no id yet.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityTypes.get(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        return ORM.load(entityName, filters, orderBy, top);
    }

    /**
     * The object with this id, or null.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objects = ORM.load(entityName, new QFilter[]{new QFilter("id", "=", pk)}, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /**
     * The first matching object, or null.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = ORM.load(entityName, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }
}
