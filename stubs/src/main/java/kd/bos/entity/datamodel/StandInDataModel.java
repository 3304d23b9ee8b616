/* Stand-in for the host platform: the one plain form data model, over one DynamicObject. Header fields are read and
 * written on it; an entry field without a row goes to the entry's current row, its first row. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

public class StandInDataModel implements IDataModel {
    private final DynamicObject data;

    public StandInDataModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryEntity(entryOf(key)).get(row).get(key);
    }

    /**
     * No property-changed event fires on a set here, unlike the host model, which notifies the
     * form plug-ins of each change.
     */
    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            data.set(key, value);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        getEntryEntity(entryOf(key)).get(row).set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    /**
     * Always the first row, or -1 for an empty entry, whatever row has the focus; the host model
     * returns the entry's focused row instead.
     */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("seq", rows.size() + 1);
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    /** The entry holding the field, or null for a header field. */
    private String entryOf(String key) {
        if (data.getDataEntityType().getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            FieldProp field = (FieldProp) property;
            if ("entry".equals(field.getKind()) && field.getItemType().getProperty(key) != null) {
                return field.getName();
            }
        }
        throw new IllegalArgumentException(data.getDataEntityType().getName() + " has no field " + key);
    }
}
