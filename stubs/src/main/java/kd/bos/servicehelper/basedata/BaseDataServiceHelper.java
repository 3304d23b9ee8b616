/* Stand-in for the host platform: base-data control: the data an org may use, control views and their orgs, control strategies. */
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static DynamicObject getCtrlview(String entity) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static List<Long> getBdCtrlOrgs(String entity) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static List<Long> getCreateOrgList(String entity, String appId) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> orgIds) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static String getMasterIdPropName(String entity) {
        throw new UnsupportedOperationException("stand-in data core");
    }

    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("stand-in data core");
    }
}
