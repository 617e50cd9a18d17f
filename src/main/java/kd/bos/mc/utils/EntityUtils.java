/*
 * Builds a comma-separated query field list from a class by reflection.
 */
package kd.bos.mc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体类辅助方法。
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /**
     * 实体类声明的全部（非静态）字段名，小写，逗号分隔，用作查询字段
     */
    public static String getAllFieldStr(Class<?> clazz) {
        List<String> names = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            // Static and synthetic fields are skipped, and inherited fields are never seen. For
            // fields pkId and billNo the result is "pkid,billno", in getDeclaredFields order.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                names.add(field.getName().toLowerCase());
            }
        }
        return String.join(",", names);
    }
}
