/* Stand-in for the host platform: runs the save and delete operations on the in-memory store. "save" refuses a record
 * whose number another record of the entity holds; "delete" refuses an unknown pk; a refusal saves or deletes nothing. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("delete".equals(operation)) {
            for (Object pk : data) {
                if (DataStore.load(entity, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk) == null) {
                    result.addErrorInfo(entity + " " + pk + " does not exist.");
                }
            }
            if (result.isSuccess()) {
                for (Object pk : data) {
                    DataStore.delete(entity, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
                }
            }
            return result;
        }
        if (!"save".equals(operation)) {
            throw new IllegalArgumentException("Unknown operation " + operation);
        }
        boolean numbered = MetadataServiceHelper.getDataEntityType(entity).getProperty("number") != null;
        for (Object item : data) {
            DynamicObject record = (DynamicObject) item;
            String number = numbered ? record.getString("number") : null;
            if (number != null && !number.isEmpty()) {
                for (DynamicObject other : DataStore.find(entity, new QFilter("number", "=", number).toArray())) {
                    if (other.getLong("id") != record.getLong("id")) {
                        result.addErrorInfo(String.format("The number %s already exists.", number));
                    }
                }
            }
        }
        if (result.isSuccess()) {
            SaveServiceHelper.save(java.util.Arrays.copyOf(data, data.length, DynamicObject[].class));
        }
        return result;
    }
}
