/*
 * Stand-in for the platform's form data model, built from a form layout: it knows which grid each
 * field sits in, so that a value set by field key lands in the header or in a grid row. A sub-grid
 * is the one under the current row of its parent grid.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;
    /** field or grid key to the grid that holds it; header fields are absent */
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataLoaded;
    private boolean dataChanged;

    public AbstractFormDataModel(DynamicObjectType type) {
        this.dataEntity = new DynamicObject(type);
        index(type, null);
    }

    private void index(DynamicObjectType type, String owner) {
        for (String field : type.getProperties()) {
            if (owner != null) {
                owners.put(field, owner);
            }
        }
        type.getEntryTypes().forEach((entryKey, entryType) -> {
            if (owner != null) {
                owners.put(entryKey, owner);
            }
            index(entryType, entryKey);
        });
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    @Override
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /**
     * Empty here, so nothing changes between beginInit and endInit; in the platform, values set
     * between the two calls fire no change events, though this stub fires none at any time.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = owners.get(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        int row = getEntryCurrentRowIndex(parent);
        if (row < 0 || row >= parentRows.size()) {
            return new DynamicObjectCollection(dataEntity.getDynamicObjectType().getEntryType(entryKey), null);
        }
        return parentRows.get(row).getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        String entry = owners.get(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = owners.get(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    /**
     * Setting a value here only stores it and marks the data changed; in the platform, setValue
     * also runs the form plug-ins' propertyChanged handlers for the field.
     */
    @Override
    public void setValue(String key, Object value) {
        String entry = owners.get(key);
        if (entry == null) {
            dataEntity.set(key, value);
            dataChanged = true;
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = owners.get(key);
        if (entry == null) {
            dataEntity.set(key, value);
        } else {
            getEntryEntity(entry).get(row).set(key, value);
        }
        dataChanged = true;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return IntStream.range(0, count).map(i -> createNewEntryRow(entryKey)).toArray();
    }

    /** New rows filled with the setter's values, field by field. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = 0; i < rows.length; i++) {
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                entry.get(rows[i]).set(setter.getFields().get(f), values[f]);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }
}
