/*
 * Builds a completeness report for materials: it loads the material master records created by one
 * organization, decides whether each usage organization may use each material, and then grades
 * each selected business-info entity for every material with a short status code. query drives the
 * whole path. It calls loadMaterialData, then runs one batched usage-rights check and one
 * function-assignment lookup shared by all organizations, then for each organization loads entity
 * records split into authorized and unauthorized material ids and decides statuses through
 * determineMaterialStatus and determineBizInfoStatus. Rows pass the optional filter-method check,
 * and the survivors are regrouped by material with the creating organization's row first. Status
 * codes are strings: "-1" normal, "0" abnormal, "1" duplicate, "2" unaudited, "3" disabled, "4"
 * organization lacks the function, "5" material flag off, and "6" no data or, in the material
 * column, no usage right.
 */
package kd.bd.master.compquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import kd.bd.master.helper.MasterDataHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料信息完整性查询服务类
 * <p>
 * 加载物料主数据，按使用组织 × 物料 × 业务实体逐一判定状态，组装结果行列表。
 */
public class MaterialCompQueryService {

    /**
     * Shared logger: query and loadMaterialData log row counts at info level, and the lookups that
     * catch exceptions log them at error level before falling back to defaults.
     */
    private static final Log log = LogFactory.getLog(MaterialCompQueryService.class);

    // 业务实体ID常量
    private static final String[] BIZ_ENTITY_IDS = {
            "bd_materialpurchaseinfo",    // 物料采购信息
            "bd_materialsalinfo",         // 物料销售信息
            "bd_materialinventoryinfo",   // 物料库存信息
            "bd_materialmftinfo",         // 物料生产信息
            "bd_inspect_cfg",             // 物料质检信息
            "bd_materialcalinfo",         // 物料核算信息
            "mpdm_materialplan"           // 物料计划信息
    };

    // enable 属性映射：entityId -> material主字段属性名
    private static final Map<String, String> ENTITY_ENABLE_PROP_MAP = new HashMap<>();

    static {
        // Only these five entities are gated by a yes/no flag on the material record itself.
        // getEnableProp returns null for any other id, which makes determineBizInfoStatus skip the
        // flag check and go straight to the function-assignment check.
        ENTITY_ENABLE_PROP_MAP.put("bd_materialpurchaseinfo", "enablepur");
        ENTITY_ENABLE_PROP_MAP.put("bd_materialsalinfo", "enablesale");
        ENTITY_ENABLE_PROP_MAP.put("bd_materialinventoryinfo", "enableinv");
        ENTITY_ENABLE_PROP_MAP.put("bd_materialmftinfo", "enableproduct");
        ENTITY_ENABLE_PROP_MAP.put("bd_inspect_cfg", "enableinspect");
        // 核算信息、计划信息无 enable 属性
    }

    /**
     * 批量查询批次大小
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * 核心查询方法
     * <p>
     * 流程：
     * 1. 加载物料主数据（按createorg过滤）
     * 2. 遍历每个使用组织：
     *    a. 批量预加载业务实体数据
     *    b. 逐物料逐业务实体执行状态判定
     *    c. 构建结果行
     * 3. 对每行执行前置过滤
     * 4. 返回过滤后的结果行列表
     *
     * @param param 查询参数
     * @return 结果行列表（过滤后）
     */
    public List<CompQueryResultRow> query(CompQueryParam param) {
        // Same as the two-argument form with no progress reporting; reportProgress ignores the
        // null callback.
        return query(param, null);
    }

    /**
     * Progress values are reported in this order: 10 after loading, 25 after the usage-rights
     * check, then 30 + orgIndex*60/orgCount after each organization, and 100 at the end. With
     * three organizations that gives 50, 70 and 90 before the final 100. Integer division rounds
     * down, so with seven organizations the first step is 30 + 60/7 = 38.
     */
    public List<CompQueryResultRow> query(CompQueryParam param, IntConsumer progressCallback) {
        // 1. 加载物料主数据（按createorg + 编码/ID区间过滤）
        List<DynamicObject> materials = loadMaterialData(param);
        reportProgress(progressCallback, 10);
        // An empty load ends early with progress 100 and an empty list, so nothing below runs with
        // an empty id set.
        if (materials.isEmpty()) {
            reportProgress(progressCallback, 100);
            log.info("MaterialCompQueryService.query: no materials found for createOrg=" + param.getCreateOrgId());
            return new ArrayList<>();
        }

        // 构建物料ID集合（用于后续批量加载）
        Set<Long> materialIds = new HashSet<>();
        for (DynamicObject mat : materials) {
            materialIds.add(mat.getLong("id"));
        }

        // 获取选中的业务实体列表（未选择时为空列表）
        List<String> selectedBizEntities = param.getSelectedBizEntities();
        // A null selection becomes an empty list, so the per-entity loops below do nothing and the
        // rows carry no entity status values. The final copy exists so the row loop can use the
        // same list.
        if (selectedBizEntities == null) {
            selectedBizEntities = new ArrayList<>();
        }
        final List<String> finalSelectedBizEntities = selectedBizEntities;

        // 获取前置过滤方式
        Set<String> filterMethods = param.getFilterMethods();
        // Filtering runs only when at least one method is chosen; a null or empty set keeps every
        // row.
        boolean hasFilter = filterMethods != null && !filterMethods.isEmpty();

        // 获取使用组织列表
        Set<Long> useOrgIds = param.getUseOrgIds();
        // With no usage organizations given, the creating organization is checked as its own usage
        // organization, so the organization loop below has at least one entry.
        if (useOrgIds == null || useOrgIds.isEmpty()) {
            useOrgIds = new HashSet<>();
            useOrgIds.add(param.getCreateOrgId());
        }

        // 构建物料 Map（按ID索引，用于使用权判定时获取物料审核状态）
        Map<Long, DynamicObject> materialMap = new HashMap<>();
        // Indexing by id lets the usage-rights check read each material's audit status without
        // another query; a repeated id keeps the later record.
        for (DynamicObject mat : materials) {
            materialMap.put(mat.getLong("id"), mat);
        }

        // 2. 批量预检查规则2：返回 Map<Long(useOrgId), Map<Long(materialId), Boolean>>
        Set<Long> ctrlUnitOrgIds = getMaterialCtrlUnitOrgIds();
        // Rights for every organization and material are settled before the loop. A material
        // missing from an organization's map later reads as null, which counts as no right.
        Map<Long, Map<Long, Boolean>> usageRightsMap = checkMaterialUsageRightsAsMap(
                materialIds, useOrgIds, materialMap, ctrlUnitOrgIds);
        reportProgress(progressCallback, 25);

        // 3. 批量预加载功能分配缓存（按 useOrgId × entityId 粒度）
        Map<Long, Map<String, Boolean>> orgFuncCache = preloadOrgFunctionCache(useOrgIds, selectedBizEntities);

        // 4. 批量预加载所有使用组织的名称
        Map<Long, String> orgNameMap = batchGetOrgNames(useOrgIds);

        // 5. 遍历使用组织 × 物料 × 业务实体，执行规则判定
        List<CompQueryResultRow> resultRows = new ArrayList<>();

        int orgCount = useOrgIds.size();
        int orgIndex = 0;
        for (Long useOrgId : useOrgIds) {
            // Falls back to the id as text when batchGetOrgNames found no name for this
            // organization.
            String useOrgName = orgNameMap.getOrDefault(useOrgId, String.valueOf(useOrgId));

            // 获取当前使用组织对所有物料的判定结果
            Map<Long, Boolean> rightsForOrg = usageRightsMap.getOrDefault(useOrgId, Collections.emptyMap());

            // 规则2分组：有使用权的物料IDs / 无使用权的物料IDs
            Set<Long> authorizedMaterialIds = new HashSet<>();
            for (Long matId : materialIds) {
                // Only an explicit TRUE counts; both FALSE and a missing entry leave the material
                // for the unauthorized set computed next.
                if (Boolean.TRUE.equals(rightsForOrg.get(matId))) {
                    authorizedMaterialIds.add(matId);
                }
            }

            // 批量加载业务实体信息
            // Step 1: 加载有使用权的物料的信息（用于规则3正常判定）
            Map<String, Map<Long, List<DynamicObject>>> allBizInfoMaps = new LinkedHashMap<>();
            // Step 2: 加载无使用权的物料的信息（用于规则2异常检测）
            Set<Long> unauthorizedMaterialIds = new HashSet<>(materialIds);
            // Unauthorized ids are all loaded ids minus the authorized ones: ids {1,2,3} with only
            // 2 authorized gives {1,3}. The two sets are loaded separately because they are judged
            // by opposite rules: authorized data is graded normally, while for unauthorized
            // materials the presence of data is itself the anomaly.
            unauthorizedMaterialIds.removeAll(authorizedMaterialIds);
            Map<String, Map<Long, List<DynamicObject>>> unauthorizedBizInfoMaps = new LinkedHashMap<>();

            // At most two batched loads run per selected entity per organization. A side with no
            // ids gets an empty map instead of a query, so later lookups by entity id find a map
            // rather than null.
            for (String entityId : selectedBizEntities) {
                // 有使用权物料的信息
                if (!authorizedMaterialIds.isEmpty()) {
                    allBizInfoMaps.put(entityId, loadBizInfoForUseOrg(entityId, useOrgId, authorizedMaterialIds));
                } else {
                    allBizInfoMaps.put(entityId, new HashMap<>());
                }
                // 无使用权物料的信息
                if (!unauthorizedMaterialIds.isEmpty()) {
                    unauthorizedBizInfoMaps.put(entityId, loadBizInfoForUseOrg(entityId, useOrgId, unauthorizedMaterialIds));
                } else {
                    unauthorizedBizInfoMaps.put(entityId, new HashMap<>());
                }
            }

            // 对当前使用组织获取预加载的功能分配缓存
            Map<String, Boolean> funcMapForOrg = orgFuncCache.getOrDefault(useOrgId, Collections.emptyMap());

            // 遍历每个物料
            for (DynamicObject material : materials) {
                Long matId = material.getLong("id");

                // Null when the material is missing from the rights map; both null and FALSE take
                // the no-right branch below.
                Boolean hasRight = rightsForOrg.get(matId);

                // 规则1：计算物料状态判定（基于该组织的规则2判定结果）
                // 注意：Boolean.TRUE（true）=有权限、Boolean.FALSE（false）=无权限
                String matStatus = determineMaterialStatus(material, hasRight);

                // 构建结果行
                CompQueryResultRow row = new CompQueryResultRow();
                // The identity columns are copied straight from the material record. The control
                // strategy code is turned into a localized label, and unknown codes pass through
                // unchanged.
                row.setMaterialId(matId);
                row.setMaterialNumber(material.getString("number"));
                row.setMaterialName(material.getString("name"));
                row.setModelNumber(material.getString("modelnum"));
                row.setCtrlStrategy(translateCtrlStrategy(material.getString("ctrlstrategy")));
                row.setMaterialStatus(matStatus);
                row.setUseOrgId(useOrgId);
                row.setUseOrgName(useOrgName);

                // 规则3：对每个业务实体执行判定
                StringBuilder abnormalDesc = new StringBuilder();

                // Rows for materials without a usage right carry material status "6". For each
                // entity, any record found for this organization is flagged "0" with a message,
                // since the organization should not see that data.
                if (!Boolean.TRUE.equals(hasRight)) {
                    // 规则2异常：无使用权，使用 unauthorizedBizInfoMaps 做反向检测
                    for (String entityId : finalSelectedBizEntities) {
                        Map<Long, List<DynamicObject>> bizInfoMap = unauthorizedBizInfoMaps.get(entityId);
                        List<DynamicObject> bizInfoList = bizInfoMap != null ? bizInfoMap.get(matId) : null;
                        boolean hasAnyData = bizInfoList != null && !bizInfoList.isEmpty();

                        if (hasAnyData) {
                            // 有数据 → 异常（规则2反向检测）
                            setBizInfoStatus(row, entityId, "0");
                            String infoName = getInfoDisplayName(entityId);
                            abnormalDesc.append(ResManager.loadKDString(
                                    "使用组织没有物料的使用权，不应该有{0}使用权。",
                                    "MaterialCompQueryService_27", "bd-master-business", infoName))
                                    .append("\n");
                        } else {
                            // 无数据 → 按常规规则判定状态，异常描述不计入结果
                            boolean hasOrgFunc = funcMapForOrg.getOrDefault(entityId, false);
                            // With no record, the normal rules run with a null list. The result is
                            // "6" for the plan entity, "5" when the material flag is off, "4" when
                            // the function is missing, and otherwise "6". A fresh builder is
                            // passed, so nothing from this path reaches the row's description.
                            String status = determineBizInfoStatus(entityId, material, null, hasOrgFunc, new StringBuilder());
                            setBizInfoStatus(row, entityId, status);
                        }
                    }
                } else {
                    // 规则2正常：逐个业务实体判定，使用 allBizInfoMaps
                    for (String entityId : selectedBizEntities) {
                        Map<Long, List<DynamicObject>> bizInfoMap = allBizInfoMaps.get(entityId);
                        List<DynamicObject> bizInfoList = bizInfoMap != null ? bizInfoMap.get(matId) : null;

                        String status;
                        // More than one record for the same material, entity and organization
                        // counts as duplicate data. It outranks every other rule, so
                        // determineBizInfoStatus is not called and the status is "1".
                        boolean isDuplicate = bizInfoList != null && bizInfoList.size() > 1;

                        if (isDuplicate) {
                            String infoName = getInfoDisplayName(entityId);
                            abnormalDesc.append(ResManager.loadKDString(
                                    "{0}：重复数据",
                                    "MaterialCompQueryService_24", "bd-master-business", infoName))
                                    .append("\n");
                            status = "1"; // 重复 → 异常（最高优先级）
                        } else {
                            boolean hasOrgFunc = funcMapForOrg.getOrDefault(entityId, false);
                            // Zero or one record is graded by the material flag, the function
                            // assignment and the record's own state, with any message appended to
                            // this row's description.
                            status = determineBizInfoStatus(
                                    entityId, material, bizInfoList, hasOrgFunc, abnormalDesc);
                        }

                        setBizInfoStatus(row, entityId, status);
                    }
                }

                // 应用前置过滤方式
                if (hasFilter && !matchesFilterMethods(row, filterMethods, finalSelectedBizEntities)) {
                    continue;
                }

                // Messages are newline-terminated, and trim removes the final newline. A row with
                // no message leaves the description unset.
                if (abnormalDesc.length() > 0) {
                    row.setAbnormalDesc(abnormalDesc.toString().trim());
                }

                resultRows.add(row);
            }
            orgIndex++;
            // Each organization's step spreads progress from 30 to 90. The last organization
            // reaches exactly 90 because orgIndex then equals orgCount.
            reportProgress(progressCallback, 30 + orgIndex * 60 / orgCount);
        }

        // 6. 结果排序：按物料分组并保持物料加载顺序，每个物料下创建组织行排在第一位
        // 第一步：保持物料顺序提取所有物料ID及其创建组织
        LinkedHashSet<Long> materialOrder = new LinkedHashSet<>();
        // Material order follows the load order, batch by batch. createorg is recorded per
        // material so that its row can be moved to the front of the material's group.
        Map<Long, Long> materialCreateOrgMap = new LinkedHashMap<>();
        for (DynamicObject mat : materials) {
            Long matId = mat.getLong("id");
            materialOrder.add(matId);
            materialCreateOrgMap.put(matId, mat.getLong("createorg"));
        }

        // 第二步：将结果行按物料ID分组，并将创建组织的行移到组首
        Map<Long, List<CompQueryResultRow>> rowsByMaterial = new LinkedHashMap<>();
        // Every loaded material gets a group, even if all its rows were filtered out; empty groups
        // add nothing when the groups are merged.
        for (Long matId : materialOrder) {
            rowsByMaterial.put(matId, new ArrayList<>());
        }
        for (CompQueryResultRow row : resultRows) {
            List<CompQueryResultRow> group = rowsByMaterial.get(row.getMaterialId());
            // Rows are built only from loaded materials, so the group lookup finds a list for each
            // of them.
            if (group != null) {
                group.add(row);
            }
        }
        for (Map.Entry<Long, List<CompQueryResultRow>> entry : rowsByMaterial.entrySet()) {
            Long createOrgId = materialCreateOrgMap.get(entry.getKey());
            // Groups of a single row need no reordering.
            if (createOrgId != null && entry.getValue().size() > 1) {
                List<CompQueryResultRow> group = entry.getValue();
                int createOrgIndex = -1;
                for (int i = 0; i < group.size(); i++) {
                    if (createOrgId.equals(group.get(i).getUseOrgId())) {
                        createOrgIndex = i;
                        break;
                    }
                }
                // Index 0 is already first, and -1 means the creating organization's row is
                // absent, either because that organization was not a usage organization or because
                // its row was filtered out. Only a later position moves. For example, [orgB, orgA,
                // orgC] with createorg A becomes [orgA, orgB, orgC], and the others keep their
                // relative order.
                if (createOrgIndex > 0) {
                    CompQueryResultRow createOrgRow = group.remove(createOrgIndex);
                    group.add(0, createOrgRow);
                }
            }
        }

        // 按物料加载顺序合并所有组
        List<CompQueryResultRow> orderedRows = new ArrayList<>(resultRows.size());
        // Concatenating the groups keeps material load order; each result row sits in exactly one
        // group, so the size hint matches.
        for (List<CompQueryResultRow> group : rowsByMaterial.values()) {
            orderedRows.addAll(group);
        }

        log.info("MaterialCompQueryService.query: returned " + orderedRows.size() + " rows");
        reportProgress(progressCallback, 100);
        return orderedRows;
    }

    // ==================== 私有辅助方法 ====================

    private void reportProgress(IntConsumer callback, int progress) {
        // A null callback makes reporting a no-op, which the one-argument query relies on.
        if (callback != null) {
            callback.accept(progress);
        }
    }

    /**
     * 按createorg + 编码/ID区间查询物料主数据
     */
    public List<DynamicObject> loadMaterialData(CompQueryParam param) {
        // status, enable and createorg are read by the rights check, the material status rule and
        // the sort step. The enable* columns are read by determineBizInfoStatus through
        // ENTITY_ENABLE_PROP_MAP, so any field used there must stay in this list.
        final String selectFields = "id,number,name,status,enable,createorg,modelnum,ctrlstrategy,"
                + "enablepur,enablesale,enableinv,enableproduct,enableinspect";

        List<DynamicObject> result = new ArrayList<>();

        // 优先级1：materialIds 非空时，直接用 createorg + ID IN 过滤
        if (param.getMaterialIds() != null && !param.getMaterialIds().isEmpty()) {
            List<Long> allIds = new ArrayList<>(param.getMaterialIds());
            // 每批次最多1000个ID，循环查询
            for (int i = 0; i < allIds.size(); i += BATCH_SIZE) {
                // Slices of at most BATCH_SIZE ids keep each IN list bounded: 2500 ids run as
                // 0-999, 1000-1999 and 2000-2499.
                List<Long> batchIds = allIds.subList(i, Math.min(i + BATCH_SIZE, allIds.size()));
                QFilter[] batchFilters = new QFilter[]{
                        new QFilter("createorg", QCP.equals, param.getCreateOrgId()),
                        new QFilter("id", QCP.in, batchIds)
                };
                DynamicObjectCollection batchData = QueryServiceHelper.query(
                        "bd_material", selectFields, batchFilters);
                if (batchData != null) {
                    result.addAll(batchData);
                }
            }
        } else {
            // 优先级2/3：先查ID列表，再按ID in 过滤查完整字段
            List<QFilter> idQueryFilters = new ArrayList<>();
            idQueryFilters.add(new QFilter("createorg", QCP.equals, param.getCreateOrgId()));

            // Range choice works as follows. Both numbers give an inclusive number range, and the
            // from number alone gives an exact match. Otherwise both ids give an inclusive id
            // range, and the from id alone gives an exact match. A to value without its from value
            // is ignored, and with no criteria only createorg filters, which loads every material
            // of that organization.
            if (param.getMaterialFromNumber() != null && param.getMaterialToNumber() != null) {
                idQueryFilters.add(new QFilter("number", QCP.large_than_or_equals, param.getMaterialFromNumber()));
                idQueryFilters.add(new QFilter("number", QCP.less_than_or_equals, param.getMaterialToNumber()));
            } else if (param.getMaterialFromNumber() != null) {
                idQueryFilters.add(new QFilter("number", QCP.equals, param.getMaterialFromNumber()));
            } else if (param.getMaterialFromId() != null && param.getMaterialToId() != null) {
                idQueryFilters.add(new QFilter("id", QCP.large_than_or_equals, param.getMaterialFromId()));
                idQueryFilters.add(new QFilter("id", QCP.less_than_or_equals, param.getMaterialToId()));
            } else if (param.getMaterialFromId() != null) {
                idQueryFilters.add(new QFilter("id", QCP.equals, param.getMaterialFromId()));
            }

            // 先查符合条件的物料ID列表
            DynamicObjectCollection idData = QueryServiceHelper.query(
                    "bd_material", "id", idQueryFilters.toArray(new QFilter[0]));

            if (idData != null && !idData.isEmpty()) {
                List<Long> allIds = new ArrayList<>(idData.size());
                for (DynamicObject obj : idData) {
                    allIds.add(obj.getLong("id"));
                }
                // 按ID循环批量查完整字段
                for (int i = 0; i < allIds.size(); i += BATCH_SIZE) {
                    List<Long> batchIds = allIds.subList(i, Math.min(i + BATCH_SIZE, allIds.size()));
                    // Each batch filter keeps createorg as well as the slice of ids.
                    QFilter[] batchFilters = new QFilter[]{
                            new QFilter("createorg", QCP.equals, param.getCreateOrgId()),
                            new QFilter("id", QCP.in, batchIds)
                    };
                    DynamicObjectCollection batchData = QueryServiceHelper.query(
                            "bd_material", selectFields, batchFilters);
                    if (batchData != null) {
                        result.addAll(batchData);
                    }
                }
            }
        }

        log.info("MaterialCompQueryService.loadMaterialData: loaded " + result.size()
                + " materials for createOrg=" + param.getCreateOrgId());

        return result;
    }

    /**
     * 批量检查物料在使用组织下的使用权限（返回嵌套 Map，一次处理所有组织和物料）
     * <p>
     * 不在 bd_material 控制单元中的组织对所有物料均无使用权；其余组织按
     * {@code BaseDataServiceHelper.queryBaseData} 可见的物料判定，非已审核物料也视为有使用权。
     * <p>
     * <strong>重要：Boolean 返回值含义</strong>
     * <ul>
     *   <li>{@code Boolean.TRUE}（true）= 有使用权</li>
     *   <li>{@code Boolean.FALSE}（false）= 无使用权</li>
     * </ul>
     *
     * @param materialIds  所有待查询的物料ID集合
     * @param useOrgIds    待查询的使用组织ID集合
     * @param materialMap  物料ID -> DynamicObject 映射（由调用方提供，用于获取 status 字段）
     * @param ctrlUnitOrgIds 控制单元组织ID集合（由调用方预先查询一次后传入）
     * @return 嵌套Map：{@code Map<Long(useOrgId), Map<Long(materialId), Boolean(true=有权限/false=无权限)>>}
     */
    private Map<Long, Map<Long, Boolean>> checkMaterialUsageRightsAsMap(
            Set<Long> materialIds, Set<Long> useOrgIds, Map<Long, DynamicObject> materialMap,
            Set<Long> ctrlUnitOrgIds) {

        Map<Long, Map<Long, Boolean>> result = new HashMap<>();
        // No materials gives a map with no organization entries at all, not one empty map per
        // organization.
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        // A null control-unit set is treated as empty, which sends every organization into the
        // no-right branch.
        if (ctrlUnitOrgIds == null) {
            ctrlUnitOrgIds = new HashSet<>();
        }

        List<Long> idList = new ArrayList<>(materialIds);
        for (Long useOrgId : useOrgIds) {
            Map<Long, Boolean> rightsForOrg = new HashMap<>();
            // An organization outside the material control view gets FALSE for every material
            // without any query.
            if (!ctrlUnitOrgIds.contains(useOrgId)) {
                // 不在控制单元中 → 该组织下所有物料均无使用权
                for (Long matId : materialIds) {
                    rightsForOrg.put(matId, false);
                }
                result.put(useOrgId, rightsForOrg);
                continue;
            }
            // 在控制范围内的组织：批量查询可见物料ID集合，然后用集合成员检查进行判定
            Set<Long> visibleIds = new HashSet<>();
            // Visibility is checked per organization in batches of BATCH_SIZE ids; an id counts as
            // visible when queryBaseData returns it for this usage organization.
            for (int i = 0; i < idList.size(); i += BATCH_SIZE) {
                List<Long> batchIds = idList.subList(i, Math.min(i + BATCH_SIZE, idList.size()));
                QFilter idFilter = new QFilter("id", QCP.in, batchIds);
                DynamicObjectCollection visibleMaterials = BaseDataServiceHelper.queryBaseData(
                        "bd_material", useOrgId, idFilter, "id");
                if (visibleMaterials != null) {
                    for (DynamicObject obj : visibleMaterials) {
                        visibleIds.add(obj.getLong("id"));
                    }
                }
            }
            // 遍历判定
            for (Long matId : materialIds) {
                boolean hasRight = visibleIds.contains(matId);
                // A material that is not visible still counts as usable when its status is
                // anything but "C". A null materialMap, as passed by the two-argument overload,
                // skips this step and keeps the bare visibility result.
                if (!hasRight && materialMap != null) {
                    DynamicObject mat = materialMap.get(matId);
                    if (mat != null && !"C".equals(mat.getString("status"))) {
                        // 非已审核物料：视为有使用权
                        hasRight = true;
                    }
                }
                rightsForOrg.put(matId, hasRight);
            }
            result.put(useOrgId, rightsForOrg);
        }
        return result;
    }

    /**
     * 批量预加载所有业务视图对应的"具备该职能的组织"集合（按 entityId 粒度）
     * <ol>
     *   <li>遍历 selectedBizEntities，调用 {@code getCtrlview(entityId)} 获取业务视图</li>
     *   <li>收集去重的 viewIds</li>
     *   <li>单次 {@code QueryServiceHelper.query("bos_org_structure", "view.id,org.id",
     *       new QFilter("view.id", "in", viewIds))} 查询</li>
     *   <li>按 viewId 分组构建 org 集合，按 entityId 索引返回</li>
     * </ol>
     * 若某实体无对应视图（返回 null 或异常），该实体无任何组织具备该职能。
     *
     * @param selectedBizEntities 已选中的业务实体ID列表
     * @return Map: entityId → 该实体对应业务视图中包含的组织ID集合
     */
    private Map<String, Set<Long>> preloadOrgFunctionCacheBatch(List<String> selectedBizEntities) {
        // Returns entity id mapped to the organizations whose structure rows belong to that
        // entity's control view; preloadOrgFunctionCache turns this into per-organization
        // booleans.
        Map<String, Set<Long>> result = new HashMap<>();
        if (selectedBizEntities == null || selectedBizEntities.isEmpty()) {
            return result;
        }

        // 1. 建立 entityId → viewId 映射
        Map<String, Long> entityViewMap = new HashMap<>();
        Set<Long> viewIds = new HashSet<>();
        for (String entityId : selectedBizEntities) {
            // Each entity is looked up on its own, so one failing lookup drops only that entity,
            // which then has no view and ends with no organizations.
            try {
                DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityId);
                if (ctrlview != null) {
                    Long viewId = ctrlview.getLong("id");
                    entityViewMap.put(entityId, viewId);
                    viewIds.add(viewId);
                }
            } catch (Exception e) {
                log.error("preloadOrgFunctionCacheBatch: getCtrlview error for entityId=" + entityId, e);
            }
        }

        // If no entity has a view, the empty result makes every organization lack every function.
        if (viewIds.isEmpty()) {
            return result;
        }

        // 2. 一次性查询：view.id、org.id
        try {
            // One query serves all views instead of one per entity. Entities that share a view get
            // the same organization set.
            QFilter viewFilter = new QFilter("view.id", QCP.in, new ArrayList<>(viewIds));
            DynamicObjectCollection col = QueryServiceHelper.query(
                    "bos_org_structure", "view.id,org.id", new QFilter[]{viewFilter});

            // 3. 按 viewId 分组构建 org 集合
            Map<Long, Set<Long>> viewOrgMap = new HashMap<>();
            if (col != null) {
                for (DynamicObject obj : col) {
                    Long viewId = obj.getLong("view.id");
                    Long orgId = obj.getLong("org.id");
                    viewOrgMap.computeIfAbsent(viewId, k -> new HashSet<>()).add(orgId);
                }
            }

            // 4. 建立 entityId → orgId 集合映射（按实体索引）
            for (String entityId : selectedBizEntities) {
                Long viewId = entityViewMap.get(entityId);
                if (viewId != null) {
                    // A view with no structure rows maps to an empty set, the same outcome as
                    // having no view.
                    result.put(entityId, viewOrgMap.getOrDefault(viewId, Collections.emptySet()));
                } else {
                    // 该实体无对应视图 → 无任何组织具备该职能
                    result.put(entityId, Collections.emptySet());
                }
            }
        } catch (Exception e) {
            // If the shared query fails, entities added before the failure keep their sets and the
            // rest are missing; preloadOrgFunctionCache reads missing entities as empty sets.
            log.error("preloadOrgFunctionCacheBatch error", e);
        }

        return result;
    }

    /**
     * 批量预加载组织-业务实体功能分配缓存
     * <p>
     * 底层调用 {@link #preloadOrgFunctionCacheBatch(List)}，再按 useOrgIds 转置为
     * {@code Map<useOrgId, Map<entityId, Boolean>>} 格式。
     *
     * @param useOrgIds           使用组织ID集合
     * @param selectedBizEntities 已选中的业务实体ID列表
     * @return 组织-业务实体功能分配缓存 Map<useOrgId, Map<entityId, Boolean(true=具备该职能)>>
     */
    private Map<Long, Map<String, Boolean>> preloadOrgFunctionCache(Set<Long> useOrgIds,
                                                                      List<String> selectedBizEntities) {
        // 调用底层批量方法获取 entityId → orgId 集合映射
        Map<String, Set<Long>> entityFuncOrgMap = preloadOrgFunctionCacheBatch(selectedBizEntities);

        // 转置为 useOrgId → entityId → Boolean 格式
        Map<Long, Map<String, Boolean>> cache = new HashMap<>();
        // Transposes the entity-keyed sets into per-organization maps. For example, purchase view
        // organizations {100,200} with useOrgIds {200,300} give 200 → purchase true and 300 →
        // purchase false.
        for (Long useOrgId : useOrgIds) {
            Map<String, Boolean> funcMap = new HashMap<>();
            for (String entityId : selectedBizEntities) {
                Set<Long> funcOrgs = entityFuncOrgMap.getOrDefault(entityId, Collections.emptySet());
                funcMap.put(entityId, funcOrgs.contains(useOrgId));
            }
            cache.put(useOrgId, funcMap);
        }
        return cache;
    }

    /**
     * 批量检查物料在使用组织下的使用权限（扁平化结果格式）
     * <p>
     * 内部先查询一次控制单元组织，再调用带 ctrlUnitOrgIds 参数的版本。
     * <p>
     * <strong>重要：返回值含义</strong>
     * <ul>
     *   <li>{@code true} = 有使用权</li>
     *   <li>{@code false} = 无使用权</li>
     * </ul>
     *
     * @param materialIds    所有待查询的物料ID集合
     * @param useOrgIds      待查询的使用组织ID集合
     * @param materialMap    物料ID -> DynamicObject 映射（由调用方提供，含 status 字段）
     * @return 扁平化 Map Key 格式 materialId_useOrgId → Boolean(true=有权限/false=无权限)
     */
    public Map<String, Boolean> checkMaterialUsageRights(
            Set<Long> materialIds, Set<Long> useOrgIds, Map<Long, DynamicObject> materialMap) {
        // Fetches the control-unit organizations once per call, then delegates.
        return checkMaterialUsageRights(materialIds, useOrgIds, materialMap, getMaterialCtrlUnitOrgIds());
    }

    public Map<String, Boolean> checkMaterialUsageRights(
            Set<Long> materialIds, Set<Long> useOrgIds, Map<Long, DynamicObject> materialMap,
            Set<Long> ctrlUnitOrgIds) {
        Map<Long, Map<Long, Boolean>> asMap = checkMaterialUsageRightsAsMap(materialIds, useOrgIds, materialMap, ctrlUnitOrgIds);
        Map<String, Boolean> rights = new HashMap<>();
        for (Map.Entry<Long, Map<Long, Boolean>> orgEntry : asMap.entrySet()) {
            Long useOrgId = orgEntry.getKey();
            for (Map.Entry<Long, Boolean> matEntry : orgEntry.getValue().entrySet()) {
                // Flattens the nested map into keys made of the material id, an underscore and the
                // organization id: material 1001 in organization 200 becomes "1001_200".
                rights.put(matEntry.getKey() + "_" + useOrgId, matEntry.getValue());
            }
        }
        return rights;
    }

    /**
     * 查询物料主数据相关的控制单元组织ID集合
     *
     * @return 属于 bd_material 管控视图的组织ID集合
     */
    private Set<Long> getMaterialCtrlUnitOrgIds() {
        Set<Long> orgIds = new HashSet<>();
        // If bd_material has no control view, the set is empty, and every organization then has no
        // usage right.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview("bd_material");
        if (ctrlView == null) {
            return orgIds;
        }
        // The view id is read as text and parsed to a Long for the equality filter on view.id.
        QFilter viewFilter = new QFilter("view.id", QCP.equals, Long.valueOf(ctrlView.getString("id")));
        DynamicObjectCollection col = QueryServiceHelper.query(
                "bos_org_structure", "org.id", new QFilter[]{viewFilter});
        if (col != null) {
            for (DynamicObject obj : col) {
                orgIds.add(obj.getLong("org.id"));
            }
        }
        return orgIds;
    }

    /**
     * 批量检查物料在使用组织下的使用权限（兼容旧签名，materialMap 传 null）
     * <p>
     * <strong>重要：返回值含义</strong>
     * <ul>
     *   <li>{@code true} = 有使用权</li>
     *   <li>{@code false} = 无使用权</li>
     * </ul>
     *
     * @param materialIds   所有待查询的物料ID集合
     * @param useOrgIds     待查询的使用组织ID集合
     * @deprecated 请使用带 materialMap 参数的版本以获得更精准的判定
     * @return Map Key 格式 materialId_useOrgId → Boolean(true=有权限/false=无权限)
     */
    @Deprecated
    public Map<String, Boolean> checkMaterialUsageRights(Set<Long> materialIds, Set<Long> useOrgIds) {
        // The cast selects the overload that takes a materialMap, passing null, so only visibility
        // decides the right and unaudited materials are not given one.
        return checkMaterialUsageRights(materialIds, useOrgIds, (Map<Long, DynamicObject>) null);
    }

    /**
     * 为指定使用组织和物料批量加载业务实体信息
     *
     * @param entityId      业务实体ID
     * @param useOrgId      使用组织ID
     * @param masterIds     物料ID集合
     * @return Map(materialMasterId -> List(DynamicObject)) 每个物料的业务实体记录列表
     */
    public Map<Long, List<DynamicObject>> loadBizInfoForUseOrg(String entityId, Long useOrgId, Set<Long> masterIds) {
        Map<Long, List<DynamicObject>> bizInfoMap = new HashMap<>();
        // A null or empty id set returns an empty map without a query.
        if (masterIds == null || masterIds.isEmpty()) {
            return bizInfoMap;
        }

        // 每批次最多1000个ID，循环查询
        List<Long> masterIdList = new ArrayList<>(masterIds);
        for (int i = 0; i < masterIdList.size(); i += BATCH_SIZE) {
            List<Long> batchIds = masterIdList.subList(i, Math.min(i + BATCH_SIZE, masterIdList.size()));
            QFilter masterIdFilter = new QFilter("masterid", QCP.in, batchIds);
            // Records come from queryBaseData for useOrgId with a masterid IN filter. Only the
            // listed fields are fetched, and status, enable and ctrlstrategy are the ones
            // determineBizInfoStatus and getDataStatus read.
            DynamicObjectCollection batchResult = BaseDataServiceHelper.queryBaseData(
                    entityId, useOrgId, masterIdFilter, "id,masterid,status,enable,ctrlstrategy");
            if (batchResult != null) {
                for (DynamicObject obj : batchResult) {
                    Long masterId = obj.getLong("masterid");
                    // Records are grouped by masterid. A material with two or more records for
                    // this organization ends with a list longer than one, which query treats as
                    // duplicate data.
                    bizInfoMap.computeIfAbsent(masterId, k -> new ArrayList<>()).add(obj);
                }
            }
        }
        return bizInfoMap;
    }

    /**
     * 检查重复业务实体数据
     *
     * @param bizInfoMap 按 materialId 分组的业务实体记录 Map
     * @return 有重复数据的 materialId 集合
     */
    public Set<Long> checkDuplicateBizInfo(Map<Long, List<DynamicObject>> bizInfoMap) {
        Set<Long> duplicateIds = new HashSet<>();
        if (bizInfoMap != null) {
            for (Map.Entry<Long, List<DynamicObject>> entry : bizInfoMap.entrySet()) {
                // Collects the ids whose list has more than one record, the same size > 1 test
                // that query applies inline; a null map or null lists yield no ids.
                if (entry.getValue() != null && entry.getValue().size() > 1) {
                    duplicateIds.add(entry.getKey());
                }
            }
        }
        return duplicateIds;
    }

    /**
     * 判定业务实体状态（规则3 + 规则5 + 规则6）
     * <p>
     * 判定优先级：
     * 1. enable 检查：enable=false 且无数据→5，enable=false 有数据→0
     * 2. 功能分配检查
     * 3. 数据状态判定（审核+启用）
     *
     * @param entityId       业务实体ID
     * @param material       物料动态对象
     * @param useOrgId       使用组织ID
     * @param bizInfoList    业务实体记录列表（可能为null）
     * @param abnormalDesc   异常描述构建器
     * @return 状态值字符串（0、2-6，-1=正常）
     */
    public String determineBizInfoStatus(String entityId, DynamicObject material,
                                          Long useOrgId, List<DynamicObject> bizInfoList,
                                          StringBuilder abnormalDesc) {
        // 检查是否有组织功能分配
        boolean hasOrgFunc = checkOrgFunction(useOrgId, entityId);
        // Makes the same decision as the cached overload, but asks MasterDataHelper about the
        // function assignment on every call; a lookup error counts as no function.
        return determineBizInfoStatus(entityId, material, bizInfoList, hasOrgFunc, abnormalDesc);
    }

    /**
     * 判定业务实体状态（规则3 + 规则5 + 规则6）—— 带缓存版本
     * <p>
     * 判定优先级：
     * 1. enable 检查：enable=false 且无数据→5，enable=false 有数据→0
     * 2. 功能分配检查
     * 3. 数据状态判定（审核+启用）
     * <p>
     * 接收预加载的功能分配缓存结果，避免循环内每物料每实体单独调用功能分配检查方法。
     *
     * @param entityId       业务实体ID
     * @param material       物料动态对象
     * @param bizInfoList    业务实体记录列表（可能为null）
     * @param hasOrgFunc     组织是否有该业务实体功能分配（由缓存预加载提供）
     * @param abnormalDesc   异常描述构建器
     * @return 状态值字符串（0、2-6，-1=正常）
     */
    public String determineBizInfoStatus(String entityId, DynamicObject material,
                                          List<DynamicObject> bizInfoList, boolean hasOrgFunc,
                                          StringBuilder abnormalDesc) {
        String infoName = getInfoDisplayName(entityId);
        boolean hasData = bizInfoList != null && !bizInfoList.isEmpty();

        // 特殊处理：计划信息（mpdm_materialplan）- 跳过物料启用检查
        if ("mpdm_materialplan".equals(entityId)) {
            // The plan entity skips both the material flag and the function check: its first
            // record's state decides, or "6" when there is no record.
            return hasData ? getDataStatus(bizInfoList.get(0)) : "6";
        }

        // enable 属性检查（规则3 优先级1）
        String enableProp = getEnableProp(entityId);
        // Step 1 applies to flagged entities only. Flag off with no data is fine ("5"), and flag
        // off with data is "0" with a message; a flag that is on falls through.
        if (enableProp != null) {
            boolean propEnabled = material.getBoolean(enableProp);
            if (!propEnabled) {
                // 物料对应属性值=否
                if (!hasData) {
                    // 无数据 → 正常（物料没开启+无数据→正常）
                    return "5";
                } else {
                    // 有数据 → 异常（物料没开启+有数据→异常）
                    abnormalDesc.append(ResManager.loadKDString(
                            "物料没有开启可{0}，不应该存在{1}。",
                            "MaterialCompQueryService_26", "bd-master-business",
                            getShortName(entityId), infoName))
                            .append("\n");
                    return "0";
                }
            }
        }

        // 规则3 优先级2：功能分配检查（由调用方传入）
        if (!hasOrgFunc) {
            // 没有分配该业务实体功能
            if (!hasData) {
                // 无数据 → 正常
                return "4";
            } else {
                // 有数据
                String bizCtrlStrategy = bizInfoList.get(0).getString("ctrlstrategy");
                if ("5".equals(bizCtrlStrategy) || "6".equals(bizCtrlStrategy)) {
                    // 全局共享/管控范围内共享 → 豁免
                    return "4";
                }
                // 其他管控策略但无功能分配 → 异常
                String funcName = getOrgFuncName(entityId);
                abnormalDesc.append(ResManager.loadKDString(
                        "使用组织没有{0}，不应该有可使用的{1}。",
                        "MaterialCompQueryService_25", "bd-master-business", funcName, infoName))
                        .append("\n");
                return "0";
            }
        }

        // 规则5+6 + 数据状态：
        // 注意：重复数据处理已在 query() 调用方完成（检测 size>1 → 状态=1），此处不再重复
        if (!hasData) {
            // 规则5：无数据
            return "6";
        }

        // 数据状态判定（审核+启用）
        return getDataStatus(bizInfoList.get(0));
    }

    /**
     * 判定单个业务实体数据的状态值
     */
    public String getDataStatus(DynamicObject bizInfo) {
        // Audit is checked before enable, so a record that is both unaudited and disabled reads
        // "2"; "-1" needs status "C" and enable "1".
        String status = bizInfo.getString("status");
        if (!"C".equals(status)) {
            return "2"; // 未审核
        }
        String enable = bizInfo.getString("enable");
        if (!"1".equals(enable)) {
            return "3"; // 已禁用
        }
        return "-1"; // 正常（无需设置状态值）
    }

    /**
     * 获取业务实体对应的 material 主字段属性名
     */
    public String getEnableProp(String entityId) {
        // Returns null for the calc and plan entities and for any unknown id.
        return ENTITY_ENABLE_PROP_MAP.get(entityId);
    }

    /**
     * 检查组织是否有业务实体功能分配（规则8）
     */
    public boolean checkOrgFunction(Long useOrgId, String entityId) {
        try {
            // A null answer and an exception both give false, so a failing lookup reads as no
            // function.
            Boolean result = MasterDataHelper.hasBizFuncPermission(useOrgId, entityId);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            log.error("checkOrgFunction error: useOrgId=" + useOrgId + ", entityId=" + entityId, e);
            return false;
        }
    }

    /**
     * 构建异常描述行并添加到 StringBuilder
     */
    public void buildAbnormalDesc(StringBuilder abnormalDesc, String infoName, String reason) {
        // Each line is the name, a full-width colon, the reason and a newline, matching the
        // newline-terminated lines that query trims.
        abnormalDesc.append(infoName).append("：").append(reason).append("\n");
    }

    /**
     * 获取业务实体显示名称
     */
    private String getInfoDisplayName(String entityId) {
        // Unknown entity ids are shown as the raw id.
        switch (entityId) {
            case "bd_materialpurchaseinfo":
                return ResManager.loadKDString("物料采购信息", "MaterialCompQueryService_5", "bd-master-business");
            case "bd_materialsalinfo":
                return ResManager.loadKDString("物料销售信息", "MaterialCompQueryService_6", "bd-master-business");
            case "bd_materialinventoryinfo":
                return ResManager.loadKDString("物料库存信息", "MaterialCompQueryService_7", "bd-master-business");
            case "bd_materialmftinfo":
                return ResManager.loadKDString("物料生产信息", "MaterialCompQueryService_8", "bd-master-business");
            case "bd_inspect_cfg":
                return ResManager.loadKDString("物料质检信息", "MaterialCompQueryService_9", "bd-master-business");
            case "bd_materialcalinfo":
                return ResManager.loadKDString("物料核算信息", "MaterialCompQueryService_10", "bd-master-business");
            case "mpdm_materialplan":
                return ResManager.loadKDString("物料计划信息", "MaterialCompQueryService_11", "bd-master-business");
            default:
                return entityId;
        }
    }

    /**
     * 获取组织功能名称
     */
    private String getOrgFuncName(String entityId) {
        // The default label covers any id without a case. The plan entity does not reach this
        // method from determineBizInfoStatus, which returns for it first.
        switch (entityId) {
            case "bd_materialpurchaseinfo":
                return ResManager.loadKDString("采购职能", "MaterialCompQueryService_12", "bd-master-business");
            case "bd_materialsalinfo":
                return ResManager.loadKDString("销售职能", "MaterialCompQueryService_13", "bd-master-business");
            case "bd_materialinventoryinfo":
                return ResManager.loadKDString("库存职能", "MaterialCompQueryService_14", "bd-master-business");
            case "bd_materialmftinfo":
                return ResManager.loadKDString("生产职能", "MaterialCompQueryService_15", "bd-master-business");
            case "bd_inspect_cfg":
                return ResManager.loadKDString("质检职能", "MaterialCompQueryService_16", "bd-master-business");
            case "bd_materialcalinfo":
                return ResManager.loadKDString("核算职能", "MaterialCompQueryService_17", "bd-master-business");
            default:
                return ResManager.loadKDString("对应职能", "MaterialCompQueryService_18", "bd-master-business");
        }
    }

    /**
     * 获取业务实体简称
     */
    private String getShortName(String entityId) {
        // Only the five flagged entities have short names. determineBizInfoStatus calls this only
        // after getEnableProp found a flag, so the empty default is not reached from there.
        switch (entityId) {
            case "bd_materialpurchaseinfo":
                return ResManager.loadKDString("采购", "MaterialCompQueryService_19", "bd-master-business");
            case "bd_materialsalinfo":
                return ResManager.loadKDString("销售", "MaterialCompQueryService_20", "bd-master-business");
            case "bd_materialinventoryinfo":
                return ResManager.loadKDString("库存", "MaterialCompQueryService_21", "bd-master-business");
            case "bd_materialmftinfo":
                return ResManager.loadKDString("生产", "MaterialCompQueryService_22", "bd-master-business");
            case "bd_inspect_cfg":
                return ResManager.loadKDString("质检", "MaterialCompQueryService_23", "bd-master-business");
            default:
                return "";
        }
    }

    /**
     * 设置无使用权物料的按业务实体状态值（规则2异常检测）
     * <ul>
     *   <li>物料无使用权 + 无对应业务实体信息 → 正常（豁免）</li>
     *   <li>物料无使用权 + 有对应业务实体信息 → 异常（对应业务实体信息不应该有使用权）</li>
     * </ul>
     */
    @Deprecated
    private void setNoUsageRightStatus(CompQueryResultRow row, DynamicObject material,
                                        Long useOrgId, StringBuilder abnormalDesc,
                                        List<String> selectedBizEntities) {
        // 此方法已由 query() 内联的 unauthorizedBizInfoMaps 逻辑替代
    }

    /**
     * 设置业务实体状态
     */
    private void setBizInfoStatus(CompQueryResultRow row, String entityId, String status) {
        // Unknown entity ids are ignored, leaving the row's status fields untouched.
        if ("bd_materialpurchaseinfo".equals(entityId)) {
            row.setPurchaseStatus(status);
        } else if ("bd_materialsalinfo".equals(entityId)) {
            row.setSaleStatus(status);
        } else if ("bd_materialinventoryinfo".equals(entityId)) {
            row.setInventoryStatus(status);
        } else if ("bd_materialmftinfo".equals(entityId)) {
            row.setMftStatus(status);
        } else if ("bd_inspect_cfg".equals(entityId)) {
            row.setInspectStatus(status);
        } else if ("bd_materialcalinfo".equals(entityId)) {
            row.setCalcStatus(status);
        } else if ("mpdm_materialplan".equals(entityId)) {
            row.setPlanStatus(status);
        }
    }

    /**
     * 匹配前置过滤方式
     * <p>
     * 过滤方式语义：保留满足任一选中条件的记录。
     */
    private boolean matchesFilterMethods(CompQueryResultRow row, Set<String> filterMethods,
                                          List<String> selectedBizEntities) {
        // Methods are combined with OR: the first method the row satisfies returns true, and
        // unknown method codes match nothing. For example, methods {"2","4"} keep a row whose
        // material status is "-1" but whose sales status is "4".
        for (String method : filterMethods) {
            switch (method) {
                case "0":
                    // 包含：异常
                    if (anyBizStatusEquals(row, selectedBizEntities, "0")) {
                        return true;
                    }
                    break;
                case "1":
                    // 包含：重复数据
                    if (anyBizStatusEquals(row, selectedBizEntities, "1")) {
                        return true;
                    }
                    break;
                case "2":
                    // 包含：物料未审核
                    if ("2".equals(row.getMaterialStatus())) {
                        return true;
                    }
                    // 包含：各业务实体数据未审核
                    if (anyBizStatusEquals(row, selectedBizEntities, "2")) {
                        return true;
                    }
                    break;
                case "3":
                    // 包含：物料已禁用
                    if ("3".equals(row.getMaterialStatus())) {
                        return true;
                    }
                    // 包含：各业务实体数据已禁用
                    if (anyBizStatusEquals(row, selectedBizEntities, "3")) {
                        return true;
                    }
                    break;
                case "4":
                    // 包含：组织没有业务实体功能
                    if (anyBizStatusEquals(row, selectedBizEntities, "4")) {
                        return true;
                    }
                    break;
                case "5":
                    // 包含：物料对应属性为否
                    if (anyBizStatusEquals(row, selectedBizEntities, "5")) {
                        return true;
                    }
                    break;
                case "6":
                    // 包含：物料没有使用权 或 各业务实体无数据
                    if ("6".equals(row.getMaterialStatus())) {
                        return true;
                    }
                    if (hasNoDataStatus(row, selectedBizEntities)) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * 检查所有业务实体状态值中是否有等于指定值的
     */
    private boolean anyBizStatusEquals(CompQueryResultRow row, List<String> selectedBizEntities, String target) {
        // Only selected entities are checked, so a status stored for an unselected entity cannot
        // match.
        for (String entityId : selectedBizEntities) {
            if (target.equals(getBizStatusByEntityId(row, entityId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据实体ID获取对应的业务实体状态值
     */
    private String getBizStatusByEntityId(CompQueryResultRow row, String entityId) {
        // Returns null for unknown ids, and null equals no target.
        if ("bd_materialpurchaseinfo".equals(entityId)) {
            return row.getPurchaseStatus();
        } else if ("bd_materialsalinfo".equals(entityId)) {
            return row.getSaleStatus();
        } else if ("bd_materialinventoryinfo".equals(entityId)) {
            return row.getInventoryStatus();
        } else if ("bd_materialmftinfo".equals(entityId)) {
            return row.getMftStatus();
        } else if ("bd_inspect_cfg".equals(entityId)) {
            return row.getInspectStatus();
        } else if ("bd_materialcalinfo".equals(entityId)) {
            return row.getCalcStatus();
        } else if ("mpdm_materialplan".equals(entityId)) {
            return row.getPlanStatus();
        }
        return null;
    }

    /**
     * 检查是否有无数据的业务实体（用于过滤方式6的判定）
     */
    private boolean hasNoDataStatus(CompQueryResultRow row, List<String> selectedBizEntities) {
        for (String entityId : selectedBizEntities) {
            // This is the same test anyBizStatusEquals makes with target "6".
            if ("6".equals(getBizStatusByEntityId(row, entityId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判定物料状态（规则1 + 规则2）
     * <p>
     * 注意：Boolean.TRUE（true）= 有使用权，其他 = 无使用权
     *
     * @param material 物料动态对象
     * @param hasUsageRight 是否有使用权限（true=有权限，false=无权限）
     * @return 状态值字符串（6=无使用权, 2=未审核, 3=已禁用, -1=正常）
     */
    private String determineMaterialStatus(DynamicObject material, Boolean hasUsageRight) {
        // 规则2判定无使用权 → 物料状态=6
        if (!Boolean.TRUE.equals(hasUsageRight)) {
            return "6";
        }
        // 规则1：按优先级顺序判定
        String status = material.getString("status");
        // Same precedence as getDataStatus: not audited ("2") beats disabled ("3").
        if (!"C".equals(status)) {
            return "2"; // 未审核
        }
        String enable = material.getString("enable");
        if (!"1".equals(enable)) {
            return "3"; // 已禁用
        }
        // "-1" marks a normal material, so any problem shown for this row comes from the entity
        // status columns.
        return "-1"; // 正常（无需设置状态值，由业务实体状态列决定）
    }

    /**
     * 翻译管控策略编码为中文
     */
    private String translateCtrlStrategy(String ctrlStrategy) {
        // A null code shows as an empty cell; codes without a case, such as "3" or "4", are shown
        // as the raw code.
        if (ctrlStrategy == null) {
            return "";
        }
        switch (ctrlStrategy) {
            case "1":
                return ResManager.loadKDString("逐级分配", "MaterialCompQueryService_0", "bd-master-business");
            case "2":
                return ResManager.loadKDString("自由分配", "MaterialCompQueryService_1", "bd-master-business");
            case "5":
                return ResManager.loadKDString("全局共享", "MaterialCompQueryService_2", "bd-master-business");
            case "6":
                return ResManager.loadKDString("管控范围内共享", "MaterialCompQueryService_3", "bd-master-business");
            case "7":
                return ResManager.loadKDString("私有", "MaterialCompQueryService_4", "bd-master-business");
            default:
                return ctrlStrategy;
        }
    }

    /**
     * 批量获取组织名称（单次 IN 查询替代逐个单查）
     */
    private Map<Long, String> batchGetOrgNames(Set<Long> orgIds) {
        // All ids go into one IN query without batching. On any error the partial or empty map is
        // returned, and query then falls back to showing ids.
        Map<Long, String> nameMap = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return nameMap;
        }
        try {
            QFilter idFilter = new QFilter("id", QCP.in, new ArrayList<>(orgIds));
            DynamicObjectCollection col = QueryServiceHelper.query(
                    "bos_org", "id,name", new QFilter[]{idFilter});
            if (col != null) {
                for (DynamicObject obj : col) {
                    nameMap.put(obj.getLong("id"), obj.getString("name"));
                }
            }
        } catch (Exception e) {
            log.error("batchGetOrgNames error", e);
        }
        return nameMap;
    }

    /**
     * 获取组织名称
     */
    private String getOrgName(Long orgId) {
        try {
            // Loads the whole organization record by id. A missing record or any error returns the
            // id as text, the same fallback query uses.
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            if (org != null) {
                return org.getString("name");
            }
        } catch (Exception e) {
            log.error("getOrgName error: orgId=" + orgId, e);
        }
        return String.valueOf(orgId);
    }
}
