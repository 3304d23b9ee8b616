/* Stand-in for the host platform: a property of an entity definition. Its kind is one of text, locale, long, int, decimal, boolean, date, ref (a basedata field), mulref, entry or flex; a ref names its entity, a mulref and an entry have an item type. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty, IFieldHandle {
    private final String name;
    private final String kind;
    private final String alias;
    private final LocaleString displayName;
    private DynamicObjectType parent;
    private String tableGroup;
    private String refEntity;
    private DynamicObjectType itemType;
    private Object defValue;

    public FieldProp(String name, String kind, String alias, String displayName) {
        this.name = name;
        this.kind = kind;
        this.alias = alias;
        this.displayName = new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** The declared default, else the kind's own. */
    public Object getDefValue() {
        return defValue != null ? defValue : typedDefault();
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulref".equals(kind);
    }

    public boolean isReference() {
        return "ref".equals(kind);
    }

    private Object typedDefault() {
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The value a new object holds. */
    public Object newValue() {
        if (isCollection()) {
            return new DynamicObjectCollection(itemType);
        }
        if ("locale".equals(kind)) {
            return new LocaleString();
        }
        return getDefValue();
    }
}
