/* Stand-in for the host platform: a multi-basedata field: a collection of items holding fbasedataid, stored in its own item table (its alias). */
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    public MulBasedataProp(String name, String alias, String displayName) {
        super(name, "mulref", alias, displayName);
    }
}
