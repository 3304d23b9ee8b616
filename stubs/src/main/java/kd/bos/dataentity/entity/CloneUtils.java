/* Stand-in for the host platform: deep copies of records: entries and multi-references copied row by row, references shared. */
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {
    /**
     * Kept but never read, so every property is copied; the platform's CloneUtils copies only
     * stored properties when this is true.
     */
    private final boolean onlyDbProperty;
    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObjectType type, Object source) {
        DynamicObject from = (DynamicObject) source;
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : from.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copied.add((DynamicObject) clone(row.getDataEntityType(), row));
                }
                value = copied;
            } else if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                value = text;
            }
            copy.values.put(entry.getKey(), value);
        }
        if (clearPk && copy.containsProperty("id")) {
            copy.values.put("id", 0L);
        }
        return copy;
    }
}
