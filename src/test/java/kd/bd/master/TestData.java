/*
 * Builds, saves and reloads platform data objects for tests from alternating field-name and value
 * arguments. create only fills an object, save and store persist it through SaveServiceHelper,
 * addRow appends to an entry collection, and reload reads the stored state back.
 */
package kd.bd.master;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Sets data up through the host's own calls. */
public final class TestData {

    private TestData() {
    }

    public static DynamicObject create(String entity, Object... namesAndValues) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // at the last name, and a non-String name throws ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            data.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return data;
    }

    public static DynamicObject save(String entity, Object... namesAndValues) {
        return store(create(entity, namesAndValues));
    }

    /** Adds a row to an entry or multi-reference and returns it. */
    public static DynamicObject addRow(DynamicObjectCollection rows, Object... namesAndValues) {
        // The row takes the collection's own type, so it accepts the same fields as existing rows.
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        rows.add(row);
        return row;
    }

    public static DynamicObject store(DynamicObject data) {
        // Returns the same object that was passed in, so tests can chain create and store.
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    public static DynamicObject reload(DynamicObject data) {
        // Loads a fresh copy by primary key and entity name, so assertions see what was stored
        // rather than in-memory edits.
        return BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDataEntityType().getName());
    }
}
