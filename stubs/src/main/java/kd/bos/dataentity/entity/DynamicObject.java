/* Stand-in for the host platform: a record of an entity type: values by property, typed defaults, references resolved by pk, dotted paths followed through references. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return containsProperty("id") ? getLong("id") : 0L;
    }

    public Object get(String name) {
        FieldProp property = (FieldProp) type.getProperty(name);
        if (property != null) {
            return read(property);
        }
        FieldProp reference = referenceOfIdName(name);
        if (reference != null) {
            return toLong(values.get(reference.getName()));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    public void set(String name, Object value) {
        FieldProp property = (FieldProp) type.getProperty(name);
        if (property == null) {
            FieldProp reference = referenceOfIdName(name);
            if (reference == null) {
                throw new IllegalArgumentException(type.getName() + " has no property " + name);
            }
            values.put(reference.getName(), toLong(value));
            return;
        }
        values.put(property.getName(), convert(property, value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private FieldProp referenceOfIdName(String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            IDataEntityProperty property = type.getProperty(name.substring(0, name.length() - 3));
            if (property instanceof FieldProp && ((FieldProp) property).isReference()) {
                return (FieldProp) property;
            }
        }
        return null;
    }

    private Object read(FieldProp property) {
        String key = property.getName();
        if (!values.containsKey(key)) {
            values.put(key, property.newValue());
        }
        Object value = values.get(key);
        if (property.isReference() && value != null && !(value instanceof DynamicObject)) {
            long pk = toLong(value);
            if (pk == 0L) {
                return null;
            }
            DynamicObject target = BusinessDataServiceHelper.loadSingleFromCache(pk, property.getRefEntity());
            if (target == null) {
                target = BusinessDataServiceHelper.newDynamicObject(property.getRefEntity());
                target.set("id", pk);
            }
            values.put(key, target);
            return target;
        }
        return value;
    }

    private Object convert(FieldProp property, Object value) {
        if (property.isReference()) {
            return value instanceof DynamicObject || value == null ? value : toLong(value);
        }
        if (property.isCollection()) {
            DynamicObjectCollection rows = getDynamicObjectCollection(property.getName());
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
            return rows;
        }
        if (value == null) {
            return property.getDefValue();
        }
        switch (property.getKind()) {
            case "long":
                return toLong(value);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "decimal":
                return new BigDecimal(value.toString());
            case "boolean":
                return toBoolean(value);
            case "text":
                return value.toString();
            case "locale":
                return value instanceof LocaleString ? value : new LocaleString(value.toString());
            default:
                return value;
        }
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
