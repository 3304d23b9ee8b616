package kd.bd.master.config;

/**
 * Config define of field mapping
 */
public class FieldMappingConfig {
    /**
     * source field name
     */
    private String sourceField;

    /**
     * target field name
     */
    private String targetField;

    /**
     * source Field Entry Name
     */
    private String sourceEntry;

    /**
     * target Field Entry Name
     */
    private String targetEntry;

    /**
     * is Entry field
     */
    private boolean isEntryField;

    /**
     * Constructor: FieldMappingConfig
     * 
     * @param sourceField source field name
     * @param targetField target field name
     * @param sourceEntry source entry name
     * @param targetEntry target entry name
     * @param isEntryField is Entry field flag
     */
    public FieldMappingConfig(final String sourceField, final String targetField,
        final String sourceEntry, final String targetEntry, final boolean isEntryField) {
        // Values are stored as given, with no null check. There are no setters, so a mapping
        // cannot change once it is built.
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.sourceEntry = sourceEntry;
        this.targetEntry = targetEntry;
        this.isEntryField = isEntryField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    /**
     * This flag is independent of the entry names; nothing requires sourceEntry or targetEntry to
     * be set when it is true.
     */
    public boolean isEntryField() {
        return isEntryField;
    }
}
