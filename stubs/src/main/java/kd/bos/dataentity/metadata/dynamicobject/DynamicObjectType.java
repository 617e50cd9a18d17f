/*
 * Stands in for the platform's dynamic entity type: a name, an ordered property list, and the
 * alias (table) that stores it when it is stored.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private final Map<String, DynamicProperty> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private String alias;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
        byName.put(property.getName(), property);
    }

    /**
     * The property of this name (any case), or null.
     */
    public DynamicProperty getProperty(String propertyName) {
        return byName.get(propertyName);
    }

    /**
     * The property stored in the given column, or null.
     */
    public DynamicProperty getPropertyByAlias(String column) {
        for (IDataEntityProperty property : properties) {
            DynamicProperty p = (DynamicProperty) property;
            if (column.equalsIgnoreCase(p.getAlias())) {
                return p;
            }
        }
        return null;
    }
}
