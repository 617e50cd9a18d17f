/*
 * Plugs into fastjson's field writing: a null field becomes JSON null, and any other value is cast
 * to UpgradeModel.
 */
package kd.bos.mc.upgrade.serializer;

import java.io.IOException;
import java.lang.reflect.Type;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import kd.bos.mc.upgrade.UpgradeModel;

/**
 * Writes an UpgradeModel as its int value.
 */
public class UpgradeModelSerializer implements ObjectSerializer {

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features)
            throws IOException {
        if (object == null) {
            serializer.writeNull();
            return;
        }
        // Written as a JSON number, which UpgradeModelDeserializer reads back by parsing its text
        // form.
        serializer.write(((UpgradeModel) object).getIntValue());
    }
}
