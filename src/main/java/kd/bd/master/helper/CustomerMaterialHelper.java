/*
 * Static helpers for the customer-material cross-reference bill: they find other audited bills
 * whose uniqueness-holding entries clash with a given bill, build a filter of the sales price
 * lists that apply to a customer, load entry rows grouped by customer or customer group, write
 * fmainid back on customer-material info rows, and create an entry-row reference validator. The
 * query methods build a QFilter list and then read the result through BusinessDataServiceHelper or
 * a QueryServiceHelper DataSet, which try-with-resources closes. The methods share no state.
 * getPkValue turns a missing reference into 0L for getMatchedMaterials.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.enums.SettingTypeEnum;
import kd.bd.master.service.BdEntryRowRefValidator;
import kd.bd.master.util.DbUtil;
import kd.bd.master.vo.CustomerMaterialParam;
import kd.bd.master.vo.SimpleCustMaterialData;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 客户物料对照表操作类 公有类
 */
public final class CustomerMaterialHelper {

    /**
     * 是否存在匹配的记录
     * @param param
     * @return
     */
    public static List<Triple<Long, Long, String>> getMatchedMaterials(CustomerMaterialParam param){
        // Each triple is (clashing bill id, material pk, material number), one per matching stored
        // entry. If the param repeats a material, the same triple is added once for each repeat.
        List<Triple<Long, Long, String>> matchTriple = new ArrayList<>(10);
        DynamicObjectCollection paramEntry = param.getEntry();
        // A null or empty entry list returns the empty list without querying.
        if (CollectionUtils.isEmpty(paramEntry)){
            return matchTriple;
        }
        // The candidates are other bills of the same create org and setting type with status C
        // whose entries are flagged ismatch and isenable.
        QFilter qFilter = new QFilter("id", "!=", param.getId());
        qFilter.and("createorg", "=", param.getCreateOrgId());
        qFilter.and("status", "=", "C");
        qFilter.and("settingtype", "=", param.getSettingType());
        qFilter.and("entryentity.ismatch", "=", "1");
        qFilter.and("entryentity.isenable", "=", "1");
        // Every param row goes into the material list, including rows with ismatch false, because
        // those rows are only skipped in the loop below. A row with no material contributes 0L
        // through getPkValue.
        qFilter.and("entryentity.material", "in", paramEntry.stream().map(x->getPkValue(x.getDynamicObject("material"))).toArray() );
        // Customer setting narrows by customer master ids and any other setting narrows by group
        // ids. An empty list adds no narrowing, so the exact set comparison below decides.
        if (SettingTypeEnum.CUSTOMER.getCode().equals(param.getSettingType())){
            if (!CollectionUtils.isEmpty(param.getCustomers())){
                qFilter.and("customer.fbasedataid.masterid", "in", param.getCustomers().stream().map(x->x.get("fbasedataid.masterid")).toArray());
            }
        }else {
            if (!CollectionUtils.isEmpty(param.getCustomerGroups())){
                qFilter.and("customergroup.fbasedataid.id", "in", param.getCustomerGroups().stream().map(x->x.get("fbasedataid.id")).toArray());
            }
        }

        DynamicObject[] matchedCollection = BusinessDataServiceHelper.load("bd_customermaterial", "id, createorg, settingtype, customer, customergroup, entryentity, entryentity.material, entryentity.ismatch, entryentity.isenable", new QFilter[]{qFilter});

        //没有查询到匹配数据直接返回
        if (matchedCollection == null){
            return matchTriple;
        }

        // The result comes from a nested scan: each param row with ismatch set is compared against
        // every entry of every loaded bill.
        for (DynamicObject entry : paramEntry) {
            //不占用唯一性物料在循环内全部过滤掉
            boolean ismatch = entry.getBoolean("ismatch");
            if (!ismatch){
                continue;
            }
            DynamicObject material = entry.getDynamicObject("material");
            for (DynamicObject data : matchedCollection) {
                Long id = data.getLong("id");
                String settingType = data.getString("settingtype");
                DynamicObjectCollection customer = data.getDynamicObjectCollection("customer");
                // These are the stored bill's customer master ids, used for the exact set
                // comparison below.
                Set<Long> customerBaseDataIds = customer.stream().map(val -> val.getDynamicObject("fbasedataid").getLong("masterid")).collect(Collectors.toSet());
                DynamicObjectCollection customergroup = data.getDynamicObjectCollection("customergroup");
                // These are the stored bill's group pks. A missing group becomes 0L, and the cast
                // assumes the pk is a Long.
                Set<Long> customergroupBaseDataIds = customergroup.stream().map(val -> (Long) getPkValue(val.getDynamicObject("fbasedataid"))).collect(Collectors.toSet());
                DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject matchedEntry : entryentity) {
                    DynamicObject matchedMaterial = matchedEntry.getDynamicObject("material");
                    Long materialMasterId = (Long) getPkValue(matchedMaterial);
                    String materialNumber = matchedMaterial.getString("number");
                    //匹配出当前行物料的相关物料比较客户和客户组是否存在
                    if (!Objects.equals(materialMasterId, getPkValue(material))){
                        continue;
                    }
                    // The comparison rule follows the stored bill's setting type. A stored bill
                    // with no customers, or no groups, clashes with any param. Otherwise the param
                    // set must equal the stored set exactly: param {1,2} clashes with stored {1,2}
                    // but not with stored {1,2,3}.
                    if (SettingTypeEnum.CUSTOMER.getCode().equals(settingType)){
                        if (CollectionUtils.isEmpty(customer)){
                            matchTriple.add(new ImmutableTriple<>(id, materialMasterId, materialNumber));
                        }else {
                            boolean containsAll = param.getCustomers().stream().map(x->x.getLong("fbasedataid.masterid")).collect(Collectors.toSet()).equals(customerBaseDataIds);
                            if (containsAll){
                                matchTriple.add(new ImmutableTriple<>(id, materialMasterId, materialNumber));
                            }
                        }
                    }else {
                        if (CollectionUtils.isEmpty(customergroup)){
                            matchTriple.add(new ImmutableTriple<>(id, materialMasterId, materialNumber));
                        }else {
                            boolean containsAll = param.getCustomerGroups().stream().map(x->x.getLong("fbasedataid.id")).collect(Collectors.toSet()).equals(customergroupBaseDataIds);
                            if (containsAll){
                                matchTriple.add(new ImmutableTriple<>(id, materialMasterId, materialNumber));
                            }
                        }
                    }
                }
            }
        }
        return matchTriple;
    }

    /**
     * 防止出现空指针
     * @param object
     * @return
     */
    public static Object getPkValue(DynamicObject object){
        // A null reference returns the boxed Long 0L, and any other object returns its own pk.
        // Callers cast the result to Long.
        return object == null? 0L : object.getPkValue();
    }

    /**
     * The filter limits selection to audited, enabled sales price lists in the bill's create org
     * that suit this customer and its settlement currency. It runs the query at once and returns
     * an id-in filter holding the ids found.
     */
    public static QFilter getPriceListFilter(DynamicObject bill) {
        // 如果创建组织为空，过滤不到数据
        QFilter filter = QFilter.of("1=-1");
        DynamicObject org = bill.getDynamicObject("createorg");
        if (org == null) {
            // The filter "1=-1" is never true, so with no create org no price list can be
            // selected.
            return filter;
        }
        // 组织过滤
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        // 参数，允许跨组织获取价目表
        AppParam appParam = new AppParam("/JJVQ13HQZAJ", "03", org.getLong("id"), 0L);
        // The cross-org flag is read from the cached app parameter for the create org. When it is
        // true, the org condition becomes "1=1" and lists from all orgs qualify.
        Object smObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam,"crossorgfetchprice");
        if(smObj != null && (Boolean)smObj){
            orgFilter = QFilter.of("1=1");
        }

        // 销售价目表查询复用QFilter
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);
        qFilters.add(orgFilter);
        // 过滤客户是B，且客户内码等于客户的数据
        QFilter applyBFilter = new QFilter("applycustomer", "=", "B")
                .and(new QFilter("customerentryentity.customer.masterid", "=", bill.getLong("masterid")));
        // 过滤客户为空的数据
        QFilter applyNFilter = QFilter.isNull("customerentryentity");
        // 客户组不为空带客户组过滤条件
        DynamicObject customerGroup = bill.getDynamicObject("group");
        // With a group, a list qualifies if it names this customer (type B), or names this group
        // (type C), or has no customer entries. Without a group the C branch is dropped, so
        // group-scoped lists are excluded.
        if (customerGroup != null) {
            Long customerGroupID = customerGroup.getLong("id");
            // 客户组
            QFilter applyCFilter = new QFilter("applycustomer", "=", "C")
                    .and(new QFilter("customerentryentity.customergroup", "=", customerGroupID));
            // 或关系过滤
            QFilter customerFilter = applyBFilter.or(applyCFilter).or(applyNFilter);
            qFilters.add(customerFilter);
        } else {
            // 如果客户组为空不带客户组过滤条件
            QFilter customerFilter = applyBFilter.or(applyNFilter);
            qFilters.add(customerFilter);
        }
        // 币别过滤
        DynamicObject  settlementcy = bill.getDynamicObject("settlementcyid");
        // With no settlement currency, lists of any currency qualify.
        if(settlementcy != null){
            // 币别
            QFilter currencyFilter = new QFilter("currency", "=", settlementcy.getLong("id"));
            qFilters.add(currencyFilter);
        }

        Set<Long> ids = new HashSet<>();
        // 记录满足条件的数据
        try (DataSet pricelistSet = QueryServiceHelper.queryDataSet("PriceListF7Helper_getPriceListFilter",
                "sm_salepricelist", "id", qFilters.toArray(new QFilter[0]), null)) {
            // The ids of all qualifying price lists are collected into the set used for the
            // returned id-in filter.
            for(Row row : pricelistSet){
                ids.add(row.getLong("id"));
            }
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * 根据客户组Id，查询对应客户物料主体
     *
     * @param orgId
     * @param customerGroupIdSet
     * @param excludeIds
     * @return
     */
    public static Map<Long /* 客户组Id */, Map<String, SimpleCustMaterialData>> getCustMatInfoByCustGroupIds(long orgId,
                                                                                                            Set<Long> customerGroupIdSet, Set<Long> excludeIds) {
        // The org base-data filter is added only when the helper returns one. Each result row
        // carries one group id and one entry, so a bill with several groups appears under each of
        // them.
        List<QFilter> qfilters = new ArrayList<>(1);
        QFilter orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_customermaterial", orgId);
        if (orgfilter != null) {
            qfilters.add(orgfilter);
        }

        if (customerGroupIdSet != null && !customerGroupIdSet.isEmpty()) {
            qfilters.add(new QFilter("customergroup.fbasedataid", "in", customerGroupIdSet));
        }  else {
            // A null or empty group set selects only bills that have no customer group.
            qfilters.add(new QFilter("customergroup.fbasedataid", "=", null));
        }

        // excludeIds removes the listed bill ids. A null or empty set excludes nothing.
        if (excludeIds != null && !excludeIds.isEmpty()) {
            qfilters.add(new QFilter("id", "not in", excludeIds));
        }

        String selectors = "id,number,createorg,settingtype,customer.fbasedataid.masterid,customergroup.fbasedataid.id,status," +
                "entryentity.cusmat,entryentity.cusmatname,entryentity.cusmatmod,entryentity.material,entryentity.auxpty,entryentity.materialversion,entryentity.isenable,entryentity.ismatch";
        Map<Long/* 客户组Id */, Map<String/* 客户物料唯一标识 */, SimpleCustMaterialData>> retMap = new HashMap<>(1);

        try (DataSet ds = QueryServiceHelper.queryDataSet("CustomerMaterialHelper_getCustMatInfoByCustGroupIds",
                "bd_customermaterial", selectors, qfilters.toArray(new QFilter[0]), "")) {
            for (Row dr : ds) {
                // A null group id is stored under key 0.
                long custgroupId = ObjectUtils.defaultIfNull(dr.getLong("customergroup.fbasedataid.id"), 0L);
                Map<String, SimpleCustMaterialData> custmatMap = retMap.computeIfAbsent(custgroupId, k -> new HashMap<>(1));
                SimpleCustMaterialData simpleCustMaterialData = packageSimpleCustMaterialData(dr);
                String uniqKey = simpleCustMaterialData.getUniqueKey();
                // Within one group, rows with the same unique key overwrite each other and the
                // last one read wins.
                custmatMap.put(uniqKey, simpleCustMaterialData);
            }
        }
        return retMap;
    }

    /**
     * 根据客户Id，查询对应客户物料主体
     *
     * @param orgId
     * @param custmasterIdSet
     * @param excludeIds
     * @return
     */
    public static Map<Long /* 客户主体 */, Map<String, SimpleCustMaterialData>> getCustMatInfoByCustIds(long orgId,
                                                                                                            Set<Long> custmasterIdSet, Set<Long> excludeIds) {
        // This follows the group variant, but keys the map by customer master id.
        List<QFilter> qfilters = new ArrayList<>(1);
        QFilter orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_customermaterial", orgId);
        if (orgfilter != null) {
            qfilters.add(orgfilter);
        }

        if (custmasterIdSet != null && !custmasterIdSet.isEmpty()) {
            qfilters.add(new QFilter("customer.fbasedataid.masterid", "in", custmasterIdSet));
        } else {
            // An empty set matches bills with no customer. Here the filter tests
            // customer.fbasedataid, not masterid.
            qfilters.add(new QFilter("customer.fbasedataid", "=", null));
        }

        if (excludeIds != null && !excludeIds.isEmpty()) {
            qfilters.add(new QFilter("id", "not in", excludeIds));
        }

        String selectors = "id,number,createorg,settingtype,customer.fbasedataid.masterid,customergroup.fbasedataid.id,status," +
                "entryentity.cusmat,entryentity.cusmatname,entryentity.cusmatmod,entryentity.material,entryentity.auxpty,entryentity.materialversion,entryentity.isenable,entryentity.ismatch";
        Map<Long/* 客户主体 */, Map<String/* 客户物料唯一标识 */, SimpleCustMaterialData>> retMap = new HashMap<>(1);

        try (DataSet ds = QueryServiceHelper.queryDataSet("CustomerMaterialHelper_getCustMatInfoByCustIds",
                "bd_customermaterial", selectors, qfilters.toArray(new QFilter[0]), "")) {
            for (Row dr : ds) {
                // A null customer master id is stored under key 0, and duplicate unique keys
                // within one customer keep the last row.
                long custId = ObjectUtils.defaultIfNull(dr.getLong("customer.fbasedataid.masterid"), 0L);
                Map<String, SimpleCustMaterialData> custmatMap = retMap.computeIfAbsent(custId, k -> new HashMap<>(1));
                SimpleCustMaterialData simpleCustMaterialData = packageSimpleCustMaterialData(dr);
                String uniqKey = simpleCustMaterialData.getUniqueKey();
                custmatMap.put(uniqKey, simpleCustMaterialData);
            }
        }
        return retMap;
    }

    /**
     * 将对应的数据行组装成自身的模型
     *
     * @param dr
     * @return
     */
    public static SimpleCustMaterialData packageSimpleCustMaterialData(final Row dr) {
        // The long reference ids default to 0 when null, so callers can compare them without null
        // checks. id and createorg are passed as read, and the customer-material text fields can
        // stay null.
        SimpleCustMaterialData simpleCustMaterialData = new SimpleCustMaterialData();
        simpleCustMaterialData.setId(dr.getLong("id"));
        simpleCustMaterialData.setBillNo(dr.getString("number"));
        simpleCustMaterialData.setOrgId(dr.getLong("createorg"));
        simpleCustMaterialData.setCustId(ObjectUtils.defaultIfNull(dr.getLong("customer.fbasedataid.masterid"), 0L));
        simpleCustMaterialData.setCustgroupId(ObjectUtils.defaultIfNull(dr.getLong("customergroup.fbasedataid.id"), 0L));
        simpleCustMaterialData.setMaterialId(ObjectUtils.defaultIfNull(dr.getLong("entryentity.material"), 0L));
        simpleCustMaterialData.setAuxptyId(ObjectUtils.defaultIfNull(dr.getLong("entryentity.auxpty"), 0L));
        simpleCustMaterialData.setMatVerId(ObjectUtils.defaultIfNull(dr.getLong("entryentity.materialversion"), 0L));
        simpleCustMaterialData.setCustmatNumber(dr.getString("entryentity.cusmat"));
        simpleCustMaterialData.setCustmatName(dr.getString("entryentity.cusmatname"));
        simpleCustMaterialData.setCustmatMod(dr.getString("entryentity.cusmatmod"));
        return simpleCustMaterialData;
    }

    /**
     * 更新客户物料对照表的客户物料信息主表关联
     *
     */
    public static void updateCustomerMaterialInfo(Set<Long> billIdSet){
        // A null or empty set is a no-op.
        if (billIdSet == null || billIdSet.isEmpty()){
            return;
        }
        //更新客户物料对照表客户物料信息
        String sql = "update t_bd_customermaterialinfo set fmainid = fid where fid = ? ";
        List<Object[]> params = new ArrayList<>(billIdSet.size());
        for (long billId : billIdSet) {
            params.add(new Object[]{billId});
        }
        DbUtil.executeBatch(DBRoute.of("sys"), sql, params);
    }

    public static BdEntryRowRefValidator getBdEntryRowRefValidator(){
    	// The validator checks entry-row references of customer-material info by its table's
    	// fentryid and fentrymasterid columns.
    	BdEntryRowRefValidator validator = new BdEntryRowRefValidator("bd_customermaterialinfo", "t_bd_customermaterialinfo", "fentryid", "fentrymasterid");
    	// 客户物料信息：该校验过滤自己的关联校验
    	validator.setIgnoreRefEntityIds(Collections.singletonList("bd_customermaterialinfo"));
    	return validator;
    }
}
