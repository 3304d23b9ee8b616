/* Stand-in for the host platform: a typed SQL parameter; the stand-in passes on its value. */
package kd.bos.db;

public class SqlParameter {
    private final Object value;

    /** Name and type are the host's business; the stand-in binds the value as it is. */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
