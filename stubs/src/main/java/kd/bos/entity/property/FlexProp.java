/* Stand-in for the host platform: a flex field; its base property names the field it depends on. */
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
    private final String basePropertyKey;

    public FlexProp(String name, String alias, String displayName, String basePropertyKey) {
        super(name, "flex", alias, displayName);
        this.basePropertyKey = basePropertyKey;
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
