/*
 * Stand-in for the HR base platform's data service: the platform's database, kept in memory as
 * one table of records per entity name. Queries and loads return copies of the matching records,
 * so a change only lands through save.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /** Empties every table, as a fresh database would be. */
    public static void clearStore() {
        STORE.clear();
    }

    private Map<Long, DynamicObject> table() {
        return STORE.computeIfAbsent(entityName, name -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        synchronized (table()) {
            return table().values().stream().filter(record -> QFilter.testAll(filters, record))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
        }
    }

    /** The matching records; the field list names what the caller reads, every field is loaded. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] found = query(fields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject loadSingle(Object id) {
        DynamicObject record = table().get(((Number) id).longValue());
        return record == null ? null : record.copy();
    }

    /** Stores each record under its id, giving a new id to a record that has none. */
    public Object[] save(DynamicObject[] records) {
        return save(Arrays.asList(records));
    }

    public Object[] save(DynamicObjectCollection records) {
        return save((Collection<DynamicObject>) records);
    }

    public Object saveOne(DynamicObject record) {
        return save(new DynamicObject[] {record})[0];
    }

    private Object[] save(Collection<DynamicObject> records) {
        Object[] ids = new Object[records.size()];
        int i = 0;
        for (DynamicObject record : records) {
            long id = record.getLong("id");
            if (id == 0L) {
                id = ORM.create().genLongId(entityName);
                record.set("id", id);
            }
            table().put(id, record.copy());
            ids[i++] = id;
        }
        return ids;
    }

    public void deleteByFilter(QFilter[] filters) {
        synchronized (table()) {
            table().values().removeIf(record -> QFilter.testAll(filters, record));
        }
    }
}
