// Stands in for the platform interface kd.bos.entity.datamodel.IDataModel: the data behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String field);

    Object getValue(String field, int row);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);

    /**
     * Adds an empty row to the entry and returns its index.
     */
    int createNewEntryRow(String entry);

    void deleteEntryData(String entry);

    int getEntryRowCount(String entry);

    void beginInit();

    void endInit();

    /**
     * The form's data as one object: header fields and, per entry, a collection of row objects.
     */
    DynamicObject getDataEntity(boolean includeEntry);
}
