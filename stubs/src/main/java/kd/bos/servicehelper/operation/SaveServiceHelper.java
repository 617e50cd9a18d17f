/*
 * Stands in for the platform's save service: each object inserted (with a new id when it has none)
 * or updated, with its entry rows, in one transaction.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            ORM.save(dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        ORM.save(dataEntity);
    }
}
