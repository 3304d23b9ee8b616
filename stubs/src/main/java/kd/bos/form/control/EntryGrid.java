/* Stand-in for the host platform: the grid control of an entry, with its focus field. */
package kd.bos.form.control;

public class EntryGrid {
    private final String key;
    private final EntryState entryState = new EntryState();

    public EntryGrid(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The grid's state: the field that has the focus. */
    public static class EntryState {
        private String focusField;

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }
    }
}
