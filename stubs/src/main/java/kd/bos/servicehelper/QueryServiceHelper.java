/* Stand-in for the host platform: queries the in-memory store: flat rows keyed by the selected fields. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static boolean exists(String entity, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in data core");
    }
}
