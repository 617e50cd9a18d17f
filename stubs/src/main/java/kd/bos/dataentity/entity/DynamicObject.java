/*
 * Stands in for the platform's dynamic data object: the values of the properties of its type.
 * A reference (basedata) property holds the referenced id; get("x") gives the referenced object
 * (loaded at first use) and get("x_id") the id. An entry property holds a DynamicObjectCollection.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final Map<String, DynamicObject> refs = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            values.put(p.getName(), p.getItemType() != null ? new DynamicObjectCollection(p.getItemType(), this)
                    : p.getDefaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            return values.get(refProperty(name).getName());
        }
        Object value = values.get(p.getName());
        if (p.getRefEntity() == null || value == null || ((Long) value) == 0L) {
            return p.getRefEntity() == null ? value : null;
        }
        DynamicObject ref = refs.get(p.getName());
        if (ref == null) {
            ref = BusinessDataServiceHelper.loadSingle(value, p.getRefEntity());
            refs.put(p.getName(), ref);
        }
        return ref;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            p = refProperty(name);
            refs.remove(p.getName());
            values.put(p.getName(), p.convert(value));
        } else if (p.getItemType() != null) {
            values.put(p.getName(), value);
        } else if (p.getRefEntity() != null && value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            refs.put(p.getName(), ref);
            values.put(p.getName(), p.convert(ref.getPkValue()));
        } else {
            refs.remove(p.getName());
            values.put(p.getName(), p.convert(value));
        }
    }

    /**
     * The value as stored (for a reference property, the id), without loading anything.
     */
    public Object getValue(String name) {
        DynamicProperty p = type.getProperty(name);
        return values.get(p == null ? refProperty(name).getName() : p.getName());
    }

    private DynamicProperty refProperty(String name) {
        if (name.endsWith(ID_SUFFIX)) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
            if (p != null && p.getRefEntity() != null) {
                return p;
            }
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : (String) DynamicProperty.convert(String.class, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : (Long) DynamicProperty.convert(Long.class, value);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : (Integer) DynamicProperty.convert(Integer.class, value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) DynamicProperty.convert(Boolean.class, value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : (BigDecimal) DynamicProperty.convert(BigDecimal.class, value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
