/*
 * Turns whatever JSON value fastjson parses into a ProcessCode by looking up its text form, so a
 * number would be matched as its string.
 */
package kd.bos.mc.upgrade.serializer;

import java.lang.reflect.Type;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.mc.upgrade.ProcessCode;

/**
 * Reads back what ProcessCodeSerializer writes; an unknown code gives null.
 */
public class ProcessCodeDeserializer implements ObjectDeserializer {

    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object value = parser.parse();
        // A JSON null returns null without calling ProcessCode.get.
        return value == null ? null : (T) ProcessCode.get(value.toString());
    }

    @Override
    public int getFastMatchToken() {
        // Tells fastjson to expect a string literal for this field.
        return JSONToken.LITERAL_STRING;
    }
}
