/*
 * Looks up the material business-information records and settings that an assignment needs, and
 * fills in the common header fields of new records. For each business-information entity it can
 * return creator organizations, control strategies, cached existing records and the user's
 * permissions. setPublicAttribute stamps a new record with an id, a status chosen from the
 * operation code, creator and modifier users, and organization references. The operation codes
 * "0", "1" and "2" are shared by getOperationStatus, getOperationPermitemId and the permission
 * checks. saveOperLog writes a trimmed result text to the platform operation log.
 */
package kd.bd.master.helper.bdctrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;

public class MaterialAssignHelper {
    private static Log log = LogFactory.getLog(MaterialAssignHelper.class);

    /**
     * Makes one "basedata" creator-organization lookup per entity name; if the same name is passed
     * twice, the later lookup replaces the earlier one.
     */
    public static Map<String, List<Long>> getBizInfoCreateOrgList(List<String> entityIdList) {
        Map<String, List<Long>> bizInfoCreateOrgMap = new HashMap<>();
        for (String entityName : entityIdList) {
            List<Long> bizCtrlOrgs = BaseDataServiceHelper.getCreateOrgList(entityName, "basedata");
            bizInfoCreateOrgMap.put(entityName, bizCtrlOrgs);
        }
        return bizInfoCreateOrgMap;
    }
    /**
     * Returns only records whose masterid is in masterIdList, that belong to createOrgId, and that
     * have status "C" and enable "1". When isUseCopy is true, whole objects are loaded, otherwise
     * only id, masterid, createorg and ctrlstrategy, so callers that read other fields must pass
     * true.
     */
    public static Map<Object, DynamicObject> queryBizInfo(String entityName, long createOrgId, Set<Long> masterIdList, boolean isUseCopy) {
        QFilter qf = new QFilter("masterid", "in", masterIdList).and("createorg", "=", Long.valueOf(createOrgId));
        qf.and("status", "=", "C").and("enable", "=", "1");
        Map<Object, DynamicObject> bizInfoMap = new HashMap<>();
        if (isUseCopy) {
            bizInfoMap = BusinessDataServiceHelper.loadFromCache(entityName, qf.toArray());
        } else {
            bizInfoMap = BusinessDataServiceHelper.loadFromCache(entityName, "id, masterid, createorg, ctrlstrategy", qf.toArray());
        }
        return bizInfoMap;
    }

    /**
     * Checks one fixed permission item per entity at user level, with no organization dimension,
     * and maps each entity to the result.
     */
    public static Map<String, Boolean> checkBizInfoAssignPermission(String appId, long currUserId, List<String> entityIdList) {
        Map<String, Boolean> bizInfoPermissionMap = new HashMap<>();
        for (String entityName : entityIdList) {
            boolean checkPermission = PermissionServiceHelper.checkPermission(Long.valueOf(currUserId), appId, entityName, "80513208000000ac");
            bizInfoPermissionMap.put(entityName, checkPermission);
        }
        return bizInfoPermissionMap;
    }
    /**
     * Returns, for each entity, the target orgs where the user lacks at least one required
     * operation, each with the missing codes. Orgs where nothing is missing are left out, so an
     * entity whose map is empty is fully permitted. Example: operation "2" for org 100 where only
     * item "1" is denied gives {entity: {100: ["1"]}}.
     */
    public static Map<String, Map<Long, List<String>>> checkBizInfoOperationPermission(String appId, long currUserId, String operation, Set<Long> targetOrgs, List<String> entityIdList) {
        Map<String, Map<Long, List<String>>> bizInfoPermissionMap = new HashMap<>();
        String permItemId = getOperationPermitemId(operation);
        for (String entityName : entityIdList) {
            Map<Long, List<String>> noPermissionOrgMap = new HashMap<>();
            for (Long targetOrg : targetOrgs) {
                List<String> noPermissionOperationList = new ArrayList<>();
                // The org-dimension check counts as granted only when the service returns exactly
                // 1.
                boolean checkPermission = (PermissionServiceHelper.checkPermission(currUserId, "DIM_ORG", targetOrg.longValue(),
                        appId, entityName, permItemId) == 1);
                if (!checkPermission) {
                    noPermissionOperationList.add(operation);
                }
                // Operation "1" also requires the "0" item, and operation "2" requires both "0"
                // and "1", so the missing codes for one org can include more than the requested
                // one.
                if ("1".equals(operation)) {
                    boolean savePermission = (PermissionServiceHelper.checkPermission(currUserId, "DIM_ORG", targetOrg.longValue(),
                            appId, entityName, getOperationPermitemId("0")) == 1);
                    if (!savePermission) {
                        noPermissionOperationList.add("0");
                    }
                } else if ("2".equals(operation)) {
                    boolean savePermission = (PermissionServiceHelper.checkPermission(currUserId, "DIM_ORG", targetOrg.longValue(),
                            appId, entityName, getOperationPermitemId("0")) == 1);
                    boolean submitPermission = (PermissionServiceHelper.checkPermission(currUserId, "DIM_ORG", targetOrg.longValue(),
                            appId, entityName, getOperationPermitemId("1")) == 1);
                    if (!savePermission) {
                        noPermissionOperationList.add("0");
                    }
                    if (!submitPermission) {
                        noPermissionOperationList.add("1");
                    }
                }
                if (noPermissionOperationList.isEmpty()) {
                    continue;
                }
                noPermissionOrgMap.put(targetOrg, noPermissionOperationList);
            }
            bizInfoPermissionMap.put(entityName, noPermissionOrgMap);
        }
        return bizInfoPermissionMap;
    }

    /**
     * Copies orgs into one new list that every entity's batch lookup uses, and maps each entity to
     * its strategy-by-org result.
     */
    public static Map<String, Map<String, String>> getBizInfoBdCtrlStrgy(List<Long> orgs, List<String> bizInfoList) {
        List<Long> orgIdList = new ArrayList<>();
        orgIdList.addAll(orgs);
        Map<String, Map<String, String>> bdCtrlStrgyMap = new HashMap<>();
        bizInfoList.forEach(entityName -> {
            Map<String, String> bdCtrlStrgyBatch = BaseDataServiceHelper.getBdCtrlStrgyBatch(entityName, orgIdList);
            bdCtrlStrgyMap.put(entityName, bdCtrlStrgyBatch);
        });
        return bdCtrlStrgyMap;
    }


    /**
     * The full result text goes into the JSON modify tag under "operateResult", while the
     * description holds at most 250 characters of it.
     */
    public static void saveOperLog(String entityNumber, String opName, String batchUpdResult) {
        Map<String, Object> modifyContentTag = new HashMap<>(16);
        modifyContentTag.put("entity", entityNumber);
        modifyContentTag.put("operateResult", batchUpdResult);
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setBizAppID("basedata");
        logInfo.setBizObjID(entityNumber);
        logInfo.setOpName(opName, opName);
        String opDesc = batchUpdResult;
        // A result of 300 characters is cut to its first 250, and one of 250 stays the same
        // length.
        if (opDesc.length() >= 250) {
            opDesc = opDesc.substring(0, 250);
        }
        logInfo.setOpDescription(opDesc);
        try {
            logInfo.setModifyContentTag(JSONUtils.toString(modifyContentTag));
        } catch (IOException e) {
            logInfo.setModifyContentTag("MaterialAssignHelper saveOperLog,call JSONUtils.toString err:" + e.getMessage());
            log.error("MaterialAssignHelper saveOperLog,call JSONUtils.toString err:", e);
        }
        ILogService logSrv = (ILogService)ServiceFactory.getService(ILogService.class);
        logSrv.addLog(logInfo);
    }
    /**
     * Unlike the other methods, this is an instance method. It maps a business-information entity
     * id to its localized display name, and for an unknown id it logs the id and returns "".
     */
    public String getEntityName(String entityId) {
        switch (entityId) {
            case "bd_materialpurchaseinfo":
                return ResManager.loadKDString("物料采购信息", "MateialAsssignHelper_0", "bd-master-business", new Object[0]);
            case "bd_materialsalinfo":
                return ResManager.loadKDString("物料销售信息", "MateialAsssignHelper_1", "bd-master-business", new Object[0]);
            case "bd_materialinventoryinfo":
                return ResManager.loadKDString("物料库存信息", "MateialAsssignHelper_2", "bd-master-business", new Object[0]);
            case "bd_materialmftinfo":
                return ResManager.loadKDString("物料生产信息", "MateialAsssignHelper_3", "bd-master-business", new Object[0]);
            case "mpdm_materialplan":
                return ResManager.loadKDString("物料计划信息", "MateialAsssignHelper_4", "bd-master-business", new Object[0]);
            case "bd_inspect_cfg":
                return ResManager.loadKDString("物料质检信息", "MateialAsssignHelper_5", "bd-master-business", new Object[0]);
            case "bd_materialcalinfo":
                return ResManager.loadKDString("物料核算信息", "MateialAsssignHelper_6", "bd-master-business", new Object[0]);
            case "bd_material":
                return ResManager.loadKDString("物料", "MateialAsssignHelper_7", "bd-master-business", new Object[0]);
        }
        log.info("未找到{}对应业务信息名称,返回空字符", entityId);
        return "";
    }

    /**
     * Generates a fresh id for the entity with DB.genLongId and uses it for the new record.
     */
    public static void setPublicAttribute(long proposer, long orgId, String operation, String entityId, DynamicObject object) {
        long bizInfoId = DB.genLongId(entityId);
        setPublicAttribute(proposer, orgId, operation, entityId, object, bizInfoId);
    }

    /**
     * The same id goes into both id and mbdmasterid. One user object serves as creator and
     * modifier, and one org object fills createorg, useorg, srccreateorg and org. The two
     * timestamps come from separate Date calls.
     */
    public static void setPublicAttribute(long proposer, long orgId, String operation, String entityId, DynamicObject object, long bizInfoId) {
        object.set("status", getOperationStatus(operation));
        object.set("id", Long.valueOf(bizInfoId));
        object.set("mbdmasterid", Long.valueOf(bizInfoId));
        object.set("createtime", new Date());
        object.set("modifytime", new Date());
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", Long.valueOf(proposer));
        object.set("creator", user);
        object.set("modifier", user);
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", Long.valueOf(orgId));
        object.set("createorg", org);
        object.set("useorg", org);
        object.set("srccreateorg", org);
        object.set("org", org);
    }

    /**
     * Maps "0", "1" and "2" to statuses "A", "B" and "C", and any other code to "A".
     */
    public static String getOperationStatus(String operation) {
        switch (operation) {
            case "0":
                return "A";
            case "1":
                return "B";
            case "2":
                return "C";
        }
        return "A";
    }

    /**
     * Returns the permission item for a supported operation code. For any other code it logs and
     * returns "", and callers then pass "" as the item to the permission service.
     */
    public static String getOperationPermitemId(String operation) {
        switch (operation) {
            case "0":
                return "47156aff000000ac";
            case "1":
                return "804f6478000000ac";
            case "2":
                return "47162f66000000ac";
        }
        log.info("未支持{}对应权限项标识,返回空字符", operation);
        return "";
    }
}
