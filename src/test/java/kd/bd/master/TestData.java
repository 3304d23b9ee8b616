package kd.bd.master;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Sets data up through the host's own calls. */
public final class TestData {

    private TestData() {
    }

    public static DynamicObject create(String entity, Object... namesAndValues) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            data.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return data;
    }

    public static DynamicObject save(String entity, Object... namesAndValues) {
        return store(create(entity, namesAndValues));
    }

    public static DynamicObject store(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    public static DynamicObject reload(DynamicObject data) {
        return BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDataEntityType().getName());
    }
}
