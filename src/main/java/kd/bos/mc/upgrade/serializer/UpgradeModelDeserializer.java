package kd.bos.mc.upgrade.serializer;

import java.lang.reflect.Type;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.mc.upgrade.UpgradeModel;

/**
 * Reads back what UpgradeModelSerializer writes (the int value, as a number or as text); an
 * unknown value gives null.
 */
public class UpgradeModelDeserializer implements ObjectDeserializer {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object value = parser.parse();
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return (T) UpgradeModel.get(Integer.parseInt(value.toString()));
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }
}
