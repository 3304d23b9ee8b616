/* Stand-in for the host platform: finds stored records of other entities whose reference or multi-reference fields
 * (in the header or an entry) hold one of the given ids, and names the table and column each is stored in. */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.DataStore;

public class BaseDataRefrenceHelper {
    /** The last two arguments are options the callers leave null. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] ids, List<String> ignoreRefEntityIds,
            Object checkOption, Object refOption) {
        Map<String, Object> wanted = new HashMap<>();
        Arrays.stream(ids).forEach(id -> wanted.put(String.valueOf(id), id));
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (String refEntity : DataStore.entities()) {
            if (ignoreRefEntityIds != null && ignoreRefEntityIds.contains(refEntity)) {
                continue;
            }
            for (DynamicObject data : DataStore.loadAll(refEntity)) {
                scan(refEntity, data, entity, wanted, result);
            }
        }
        return result;
    }

    private static void scan(String refEntity, DynamicObject data, String entity, Map<String, Object> wanted,
            Map<Object, BaseDataCheckRefrenceResult> result) {
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            FieldProp field = (FieldProp) property;
            if (field.isReference() && entity.equals(field.getRefEntity())) {
                String table = data.getDataEntityType().getAlias();
                if (field.getTableGroup() != null && !field.getTableGroup().isEmpty()) {
                    // A field in a table group is stored in "<table>_<group>", lower-cased.
                    table = (table + "_" + field.getTableGroup()).toLowerCase();
                }
                found(wanted.get(data.getString(field.getName() + "_id")), refEntity, table, field.getAlias(), result);
            } else if ("mulref".equals(field.getKind())) {
                FieldProp basedata = (FieldProp) field.getItemType().getProperty("fbasedataid");
                for (DynamicObject item : data.getDynamicObjectCollection(field.getName())) {
                    if (entity.equals(basedata.getRefEntity())) {
                        found(wanted.get(item.getString("fbasedataid_id")), refEntity, field.getAlias(), "fbasedataid", result);
                    }
                }
            } else if ("entry".equals(field.getKind())) {
                for (DynamicObject row : data.getDynamicObjectCollection(field.getName())) {
                    scan(refEntity, row, entity, wanted, result);
                }
            }
        }
    }

    private static void found(Object id, String refEntity, String table, String column, Map<Object, BaseDataCheckRefrenceResult> result) {
        if (id != null) {
            result.put(id, new BaseDataCheckRefrenceResult(true, new BaseDataCheckRefrenceResult.RefenceKey(refEntity, table, column)));
        }
    }
}
