/* Stand-in for the host platform: the type of a DynamicObject: name, table (alias) and properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(FieldProp property) {
        property.setParent(this);
        properties.add(property);
    }

    /** The property of that name, ignoring case, or null. */
    public IDataEntityProperty getProperty(String name) {
        for (IDataEntityProperty property : properties) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /** The property of that name here or in an entry. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty found = getProperty(name);
        for (int i = 0; found == null && i < properties.size(); i++) {
            FieldProp property = (FieldProp) properties.get(i);
            if ("entry".equals(property.getKind())) {
                found = property.getItemType().findProperty(name);
            }
        }
        return found;
    }
}
