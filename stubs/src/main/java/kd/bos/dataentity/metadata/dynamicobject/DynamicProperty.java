/*
 * Stands in for the platform's dynamic property: a named value of one Java type, a reference
 * (basedata) field holding the referenced id, or an entry collection with its row type. The alias
 * is the column that stores it, when it is stored.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final Class<?> propertyType;

    private final DynamicObjectType itemType;

    private String alias;

    private Object defaultValue;

    private String refEntity;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
        this.itemType = null;
    }

    public DynamicProperty(String name, DynamicObjectType itemType) {
        this.name = name;
        this.propertyType = null;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /**
     * The row type when this property is an entry collection, else null.
     */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = convert(defaultValue);
    }

    /**
     * The referenced entity when this property is a reference (basedata) field, else null.
     */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    /**
     * Converts a value to this property's type (an enum is stored by its name).
     */
    public Object convert(Object value) {
        return convert(propertyType, value);
    }

    public static Object convert(Class<?> type, Object value) {
        if (value == null || type == null || type == Object.class || type.isInstance(value) && !(value instanceof Date)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        if (type == Date.class) {
            return value instanceof Date ? new Date(((Date) value).getTime()) : new Date(((Number) value).longValue());
        }
        if (type == Boolean.class) {
            String text = value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        BigDecimal number;
        if (value instanceof Boolean) {
            number = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        } else {
            String text = value.toString().trim();
            number = text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (type == Long.class) {
            return number.longValue();
        }
        if (type == Integer.class) {
            return number.intValue();
        }
        if (type == BigDecimal.class) {
            return number;
        }
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
