/* Stand-in for the host platform: whether a record is referenced, and by which entity, table and column. */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final boolean refence;
    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(boolean refence, RefenceKey refenceKey) {
        this.refence = refence;
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refence;
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }

    /** Where a reference was found. */
    public static class RefenceKey {
        private final String refEntityKey;
        private final String refTable;
        private final String refCol;

        public RefenceKey(String refEntityKey, String refTable, String refCol) {
            this.refEntityKey = refEntityKey;
            this.refTable = refTable;
            this.refCol = refCol;
        }

        public String getRefEntityKey() {
            return refEntityKey;
        }

        public String getRefTable() {
            return refTable;
        }

        public String getRefCol() {
            return refCol;
        }
    }
}
