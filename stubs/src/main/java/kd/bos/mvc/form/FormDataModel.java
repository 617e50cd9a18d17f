// Stands in for the platform's form data model (the implementation behind kd.bos.entity.datamodel.IDataModel):
// header field values and entry rows in memory. Field names are matched case-insensitively. A field set on a row
// belongs to the entry whose row was last created before its first set; header fields are set without a row.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

public class FormDataModel implements IDataModel {
    private final Map<String, Object> header = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> entries = new LinkedHashMap<>();
    private final Map<String, String> fieldEntry = new LinkedHashMap<>();
    private String lastEntry;
    private boolean initializing;

    @Override
    public synchronized Object getValue(String field) {
        return header.get(name(field));
    }

    @Override
    public synchronized Object getValue(String field, int row) {
        String entry = fieldEntry.get(name(field));
        if (entry == null) {
            return header.get(name(field));
        }
        return entries.get(entry).get(row).get(name(field));
    }

    @Override
    public synchronized void setValue(String field, Object value) {
        header.put(name(field), value);
    }

    @Override
    public synchronized void setValue(String field, Object value, int row) {
        String entry = fieldEntry.get(name(field));
        if (entry == null) {
            if (lastEntry == null) {
                header.put(name(field), value);
                return;
            }
            entry = lastEntry;
            fieldEntry.put(name(field), entry);
        }
        entries.get(entry).get(row).put(name(field), value);
    }

    @Override
    public synchronized int createNewEntryRow(String entry) {
        List<Map<String, Object>> rows = entries.computeIfAbsent(name(entry), k -> new ArrayList<>());
        rows.add(new LinkedHashMap<>());
        lastEntry = name(entry);
        return rows.size() - 1;
    }

    @Override
    public synchronized void deleteEntryData(String entry) {
        entries.computeIfAbsent(name(entry), k -> new ArrayList<>()).clear();
    }

    @Override
    public synchronized int getEntryRowCount(String entry) {
        List<Map<String, Object>> rows = entries.get(name(entry));
        return rows == null ? 0 : rows.size();
    }

    /**
     * In this stub the flag only feeds isInitializing, and no setValue here raises change events
     * at all, while the platform's model raises property-change events for set values except
     * between beginInit and endInit.
     */
    @Override
    public synchronized void beginInit() {
        initializing = true;
    }

    @Override
    public synchronized void endInit() {
        initializing = false;
    }

    public synchronized boolean isInitializing() {
        return initializing;
    }

    /**
     * Rows of one entry, each a map of field to value (a copy).
     */
    public synchronized List<Map<String, Object>> getEntryRows(String entry) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> row : entries.getOrDefault(name(entry), new ArrayList<>())) {
            copy.add(new LinkedHashMap<>(row));
        }
        return copy;
    }

    @Override
    public synchronized DynamicObject getDataEntity(boolean includeEntry) {
        DynamicObjectType type = new DynamicObjectType("form");
        header.keySet().forEach(field -> type.addProperty(new DynamicProperty(field, Object.class)));
        Map<String, DynamicObjectType> rowTypes = new LinkedHashMap<>();
        if (includeEntry) {
            for (String entry : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(entry);
                rowType.addProperty(new DynamicProperty("seq", Object.class));
                fieldEntry.forEach((field, owner) -> {
                    if (owner.equals(entry)) {
                        rowType.addProperty(new DynamicProperty(field, Object.class));
                    }
                });
                rowTypes.put(entry, rowType);
                type.addProperty(new DynamicProperty(entry, rowType));
            }
        }
        DynamicObject entity = new DynamicObject(type);
        header.forEach(entity::set);
        rowTypes.forEach((entry, rowType) -> {
            DynamicObjectCollection rows = entity.getDynamicObjectCollection(entry);
            int seq = 0;
            for (Map<String, Object> row : entries.get(entry)) {
                DynamicObject rowObject = rows.addNew();
                rowObject.set("seq", ++seq);
                row.forEach(rowObject::set);
            }
        });
        return entity;
    }

    private static String name(String field) {
        return field.toLowerCase(Locale.ROOT);
    }

    @Override
    public synchronized String toString() {
        return header + " " + entries;
    }
}
