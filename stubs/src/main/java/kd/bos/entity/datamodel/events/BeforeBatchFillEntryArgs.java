/* Stand-in for the host platform: the args of a batch fill of entry cells: a predicate over the cells to fill. */
package kd.bos.entity.datamodel.events;

import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs {
    private Predicate<RowItem> predicate = item -> true;

    public Predicate<RowItem> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<RowItem> predicate) {
        this.predicate = predicate;
    }

    /** One cell to fill: its field and row. */
    public static class RowItem {
        private final IDataEntityProperty selProp;
        private final int row;

        public RowItem(IDataEntityProperty selProp, int row) {
            this.selProp = selProp;
            this.row = row;
        }

        public IDataEntityProperty getSelProp() {
            return selProp;
        }

        public int getRow() {
            return row;
        }
    }
}
