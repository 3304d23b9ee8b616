/* Stand-in for the host platform: the definition of an entity: its fields, table, db route, display name and master-id property. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends DynamicObjectType {
    private final String dbRouteKey;
    private final LocaleString displayName;
    private final String masterIdPropName;

    public MainEntityType(String name, String alias, String dbRouteKey, String displayName, String masterIdPropName) {
        super(name, alias);
        this.dbRouteKey = dbRouteKey;
        this.displayName = new LocaleString(displayName);
        this.masterIdPropName = masterIdPropName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getMasterIdPropName() {
        return masterIdPropName;
    }

    /** Every field by name, those of the entries included; the entries themselves are not fields. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if ("entry".equals(((FieldProp) property).getKind())) {
                collect(((FieldProp) property).getItemType(), fields);
            } else {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }
}
