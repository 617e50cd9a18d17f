/*
 * Reads a property of a dynamic object, returning null instead of failing when the object is null
 * or its type lacks the property.
 */
package kd.bos.mc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 读取动态对象的属性：对象为空或没有该属性时返回 null。
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    private static boolean hasProperty(DynamicObject obj, String key) {
        if (obj == null) {
            return false;
        }
        // Names are compared case-insensitively, so key "Name" matches a property named "name".
        // The read that follows uses the key as passed.
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            if (property.getName().equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    public static String getString(DynamicObject obj, String key) {
        return hasProperty(obj, key) ? obj.getString(key) : null;
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        return hasProperty(obj, key) ? obj.getDynamicObjectCollection(key) : null;
    }
}
