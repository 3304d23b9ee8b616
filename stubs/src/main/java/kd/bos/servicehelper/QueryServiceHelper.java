/* Stand-in for the host platform: queries the in-memory store (DataStore): flat rows keyed by the selected fields. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entity, selectFields, filters);
        DynamicObjectCollection result = new DynamicObjectCollection(rows.isEmpty() ? null : rows.get(0).getDataEntityType());
        result.addAll(rows);
        return result;
    }

    /**
     * algoKey and orderBy are ignored, so rows come in store order, whereas the platform sorts
     * them by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject data : DataStore.query(entity, selectFields, filters)) {
            Map<String, Object> values = new HashMap<>();
            for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
                values.put(property.getName().toLowerCase(), data.get(property.getName()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }
}
