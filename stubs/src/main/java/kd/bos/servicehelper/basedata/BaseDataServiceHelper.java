/* Stand-in for the host platform: base-data control. The data an org may use is what it created, what names it as
 * useorg (where the entity has one) or what is globally shared (control strategy "5"). Each entity's control view is set
 * up by a caller; the orgs in it are the bos_org_structure rows (view, org) in the store. Control strategies per org
 * are set up by a caller. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    private static final Map<String, Long> CTRL_VIEWS = new HashMap<>();
    private static final Map<String, String> STRATEGIES = new HashMap<>();

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        QFilter filter = new QFilter("createorg", "=", orgId);
        if (type.getProperty("useorg") != null) {
            filter.or(new QFilter("useorg", "=", orgId));
        }
        if (type.getProperty("ctrlstrategy") != null) {
            filter.or(new QFilter("ctrlstrategy", "=", "5"));
        }
        return filter;
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, new QFilter[] {getBaseDataFilter(entity, orgId), filter});
    }

    public static DynamicObject getCtrlview(String entity) {
        Long viewId = CTRL_VIEWS.get(entity);
        return viewId == null ? null : DataStore.load("bos_org_view", viewId);
    }

    public static List<Long> getBdCtrlOrgs(String entity) {
        List<Long> orgs = new ArrayList<>();
        Long viewId = CTRL_VIEWS.get(entity);
        if (viewId != null) {
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id", new QFilter("view.id", "=", viewId).toArray())) {
                if (!orgs.contains(row.getLong("org.id"))) {
                    orgs.add(row.getLong("org.id"));
                }
            }
        }
        return orgs;
    }

    public static List<Long> getCreateOrgList(String entity, String appId) {
        return getBdCtrlOrgs(entity);
    }

    /** Org id -> control strategy, for the orgs that have one. */
    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> orgIds) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            String strategy = STRATEGIES.get(entity + "/" + orgId);
            if (strategy != null) {
                result.put(String.valueOf(orgId), strategy);
            }
        }
        return result;
    }

    public static String getMasterIdPropName(String entity) {
        return MetadataServiceHelper.getDataEntityType(entity).getMasterIdPropName();
    }

    /** The stand-in keeps no use-range tables of its own, so new base data needs no further handling. */
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
    }

    /** Set-up: the control view (a stored bos_org_view) of an entity, and an org's control strategy. */
    public static void setCtrlview(String entity, Long viewId) {
        CTRL_VIEWS.put(entity, viewId);
    }

    public static void setCtrlStrategy(String entity, Long orgId, String strategy) {
        STRATEGIES.put(entity + "/" + orgId, strategy);
    }
}
