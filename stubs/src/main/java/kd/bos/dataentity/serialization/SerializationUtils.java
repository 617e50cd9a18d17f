package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Stands in for the platform's serializer: objects as plain bean-property JSON (fastjson).
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
