/* Stand-in for the host platform: loads records from the in-memory store as fresh copies. */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in data core");
    }
}
