/* Stand-in for the host platform: a column of a table. */
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;

    public FieldInfo(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
