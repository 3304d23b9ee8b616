/*
 * Copies business-information fields from records that have just been saved onto other records,
 * and onto stored customer and supplier master data, that share the same business partner id and
 * partner type. Personal-type records (type "4") whose names are repeated are left out. The other
 * methods read app parameters and adjust customer and supplier forms after data binding: they lock
 * internal-company, type and tab controls by save state and supplier source, and they lock the
 * bank entry when internal dealings are allowed for the creating organization.
 */
package kd.bd.master.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.enums.SupplierSourceEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class BizInfoHelper {
    private static final Log log = LogFactory.getLog(BizInfoHelper.class);
    /**
     * 联系人分录标识
     */
    public static final String TABPAGEAP_LINKMAN = "tabpageap_linkman";
    /**
     * 基本页签
     */
    public static final String TABPAGEAP_BASE = "tabpageap_base";
    /**
     * 支付页签
     */
    public static final String TABPAGEAP_BANK = "tabpageap_bank";
    /**
     * 同步的字段
     */
    private static final List<String> BIZ_INFO_FIELD_LIST = Arrays.asList("country",
        "societycreditcode", "tx_register_no", "artificialperson", "regcapital", "businessterm",
        "businessscope", "establishdate", "linkman", "bizpartner_phone", "bizpartner_fax",
        "postal_code", "url", "admindivision", "bizpartner_address", "idno",
        "chkisinternalcompany", "internal_company", "duns", "curegcapital", "name");

    /**
     * 是否开启同步主数据商业信息
     */
    @SdkDeprecated
    public static boolean isEnableSyncBizInfo() {
        Map<String, Object> sysParamMap = MasterDataHelper.loadAppParameterFromCache("15");
        Object enableSyncBizInfo = sysParamMap.get("enablesyncbizinfo");
        log.info("isEnableSyncBizInfo=" + enableSyncBizInfo);
        // Gives true only when the parameter holds a Boolean true; a missing key or any
        // non-Boolean value (for example the String "true") gives false.
        return enableSyncBizInfo instanceof Boolean ? (boolean) enableSyncBizInfo : false;
    }

    /**
     * 根据名称+分类匹配主数据，将商业信息同步
     * 
     * @param currDataEntities 保存后的BD单据
     * @param operationResult OperationResult 操作结果对象
     */
    @SdkDeprecated
    public static void updateBizInfoByNameAndType(DynamicObject[] currDataEntities,
        OperationResult operationResult) {
        // The try-with-resources closes the trace span on every exit, including the early return
        // and any exception.
        try (TraceSpan span = Tracer.create("MasterDataHelper", "updateBizInfoByNameAndType")) {
            log.info("call updateBizInfoByNameAndType, currDataEntities.length="
                + currDataEntities.length);
            // Ids of personal-type records in this batch that share an entity type and name; these
            // are neither sources nor targets of the in-batch copy below.
            Map<String, DynamicObject> needRemoveObj = getRemoveSameNamePersonalData(
                currDataEntities);

            // Keyed by "partnerId_type"; when several batch records share a key, the later one
            // overwrites, so the last one in the array becomes the source for that key.
            Map<String, DynamicObject> partnerIdTypeMap = new HashMap<>(currDataEntities.length);
            Set<String> bizPartnerIdSet = new HashSet<>(currDataEntities.length);
            Set<String> bizPartnerTypeSet = new HashSet<>(currDataEntities.length);
            String key;
            for (DynamicObject dynObj : currDataEntities) {
                key = getPartnerIdTypeKey(dynObj);
                if (!StringUtils.isBlank(key)) {
                    partnerIdTypeMap.put(key, dynObj);
                    // For key "1001_2" this adds "1001" to the id set and "2" to the type set.
                    bizPartnerIdSet.add(key.split("_")[0]);
                    bizPartnerTypeSet.add(key.split("_")[1]);
                }
            }

            DynamicObject src;
            // Second pass: every batch record copies the fields of the winning source for its key.
            // The source itself copies onto itself, and flagged duplicate personal records are
            // skipped.
            for (DynamicObject dynObj : currDataEntities) {
                key = getPartnerIdTypeKey(dynObj);
                if (!StringUtils.isBlank(key)) {
                    src = partnerIdTypeMap.get(key);
                    // The lookup always succeeds here, because the first loop stored every
                    // non-blank key.
                    if (src != null && needRemoveObj.get(dynObj.getString("id")) == null) {
                        setVal4BizInfo(src, dynObj);
                    }
                }
            }
            log.info("call updateBizInfoByNameAndType, bizPartnerIdSet=" + bizPartnerIdSet
                + ", bizPartnerTypeSet=" + bizPartnerTypeSet);
            // Both sets are filled together, so they are either both empty or both non-empty; with
            // no usable key nothing is queried or saved.
            if (bizPartnerIdSet.size() == 0 || bizPartnerTypeSet.size() == 0) {
                return;
            }

            // 查询所有匹配的主数据
            String queryField = "id,number,bizpartner,type,"
                + BIZ_INFO_FIELD_LIST.toString().replace("[", "").replace("]", "");
            // Stripping the brackets from List.toString gives "id,number,bizpartner,type,country,
            // societycreditcode, ...", with a space after each list comma.
            log.info("call updateBizInfoByNameAndType, queryField=" + queryField);

            // Partner ids must be numeric strings, otherwise Long.valueOf throws
            // NumberFormatException.
            Set<Long> bizPartnerId =
                bizPartnerIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            // 查询客户
            DynamicObject[] queryCustomers =
                BusinessDataServiceHelper.load("bd_customer", queryField, new QFilter[] {
                    new QFilter("bizpartner", "in", bizPartnerId),
                    new QFilter("type", "in", bizPartnerTypeSet)});
            // 查询供应商
            DynamicObject[] querySuppliers =
                BusinessDataServiceHelper.load("bd_supplier", queryField, new QFilter[] {
                    new QFilter("bizpartner", "in", bizPartnerId),
                    new QFilter("type", "in", bizPartnerTypeSet)});
            log.info("call updateBizInfoByNameAndType, queryCustomers.length="
                + queryCustomers.length + ", querySuppliers.length=" + querySuppliers.length);

            DynamicObject src2;
            List<DynamicObject> needUpdCustomerBizInfoList = new LinkedList<>();
            // The batch and the loaded customers are checked together, so a new personal customer
            // that duplicates the name of a stored one blocks both. The id check in the duplicate
            // scan keeps a record that appears in both arrays from matching itself.
            DynamicObject[] data4CustomerChecking =
                (DynamicObject[])ArrayUtils.addAll(currDataEntities, queryCustomers);
            // 校验数据是否有重名个人客户数据，若有则不同步商业信息
            Map<String, DynamicObject> needRemoveCustomer =
                getRemoveSameNamePersonalData(data4CustomerChecking);
            // The two IN filters form a cross product: with ids {1001,1002} and types {2,4}, the
            // record "1001_4" loads even if only "1001_2" and "1002_4" were saved. The key lookup
            // below drops such records.
            for (DynamicObject targetCustomer : queryCustomers) {
                key = getPartnerIdTypeKey(targetCustomer);
                if (!StringUtils.isBlank(key)) {
                    src2 = partnerIdTypeMap.get(key);

                    // Only loaded customers that have a matching source and are not flagged
                    // duplicates are changed and queued for saving.
                    if (src2 != null && needRemoveCustomer.get(targetCustomer.getString("id")) == null) {
                        setVal4BizInfo(src2, targetCustomer);
                        needUpdCustomerBizInfoList.add(targetCustomer);
                    }
                }
            }

            List<DynamicObject> needUpdSupplierBizInfoList = new LinkedList<>();
            DynamicObject[] data4SupplierChecking =
                (DynamicObject[])ArrayUtils.addAll(currDataEntities, querySuppliers);
            // 校验数据是否有重名个人供应商数据，若有则不同步商业信息
            Map<String, DynamicObject> needRemoveSupplier =
                getRemoveSameNamePersonalData(data4SupplierChecking);
            // Mirrors the customer loop, with supplier-side duplicate detection.
            for (DynamicObject targetSupplier : querySuppliers) {
                key = getPartnerIdTypeKey(targetSupplier);
                if (!StringUtils.isBlank(key)) {
                    src2 = partnerIdTypeMap.get(key);
                    if (src2 != null

                        && needRemoveSupplier.get(targetSupplier.getString("id")) == null) {
                        setVal4BizInfo(src2, targetSupplier);
                        needUpdSupplierBizInfoList.add(targetSupplier);
                    }
                }
            }

            log.info("call updateBizInfoByNameAndType, needUpdCustomerBizInfoList.size="
                + needUpdCustomerBizInfoList.size() + ", needUpdSupplierBizInfoList.size="
                + needUpdSupplierBizInfoList.size());
            try (TraceSpan span2 =
                Tracer.create("MasterDataHelper", "SaveServiceHelper.update")) {
                // The update is skipped for an empty list so no save call is made with an empty
                // array.
                if (needUpdCustomerBizInfoList.size() > 0) {
                    SaveServiceHelper.update(needUpdCustomerBizInfoList
                        .toArray(new DynamicObject[needUpdCustomerBizInfoList.size()]));
                }

                if (needUpdSupplierBizInfoList.size() > 0) {
                    SaveServiceHelper.update(needUpdSupplierBizInfoList
                        .toArray(new DynamicObject[needUpdSupplierBizInfoList.size()]));
                }
            }

            // Groups the numbers of skipped duplicate records by localized name; the resulting
            // message is only written to the log.
            Map<String, List<String>> errMsgMap = new HashMap<>(16);
            Map<String, DynamicObject> needRemoveDatas = new HashMap<>(16);
            // Both maps are keyed by id, so a record flagged on both sides is reported once.
            needRemoveDatas.putAll(needRemoveCustomer);
            needRemoveDatas.putAll(needRemoveSupplier);

            for (DynamicObject needRemoveData : needRemoveDatas.values()) {
                String name = needRemoveData.getLocaleString("name").getLocaleValue();
                String number = needRemoveData.getString("number");
                if (errMsgMap.get(name) == null) {
                    List<String> errNumbers = new LinkedList<>();
                    errNumbers.add(number);
                    errMsgMap.put(name, errNumbers);
                } else {
                    errMsgMap.get(name).add(number);
                }
            }

            if (!errMsgMap.isEmpty()) {
                StringBuilder err = new StringBuilder();
                for (Map.Entry<String, List<String>> entry : errMsgMap.entrySet()) {
                    // For example "[C001, C002]" followed by the fixed text and the shared name,
                    // once per name.
                    err.append(entry.getValue().toString())
                        .append(
                            "：already open sync bizinfo，exist multiple names as")
                        .append(entry.getKey()).append("and the partner type is personal, "
                            + "sync failed ");
                }
                log.info(err.toString());
            }
        }
    }

    /**
     * Builds "partnerId_type", or an empty string when the object is null or either part is blank;
     * callers treat a blank result as "skip".
     */
    private static String getPartnerIdTypeKey(DynamicObject dynObj) {
        String result = "";
        if (dynObj == null) {
            return result;

        }

        DynamicObject bizPartner = dynObj.getDynamicObject("bizpartner");
        // Takes the id of the loaded bizpartner object when present, and otherwise falls back to
        // the raw "bizpartner_Id" property.
        String bizPartnerId =
            bizPartner != null ? bizPartner.getString("id") : dynObj.getString("bizpartner_Id");
        String bizPartnerType = dynObj.getString("type");
        if (StringUtils.isBlank(bizPartnerId) || StringUtils.isBlank(bizPartnerType)) {
            return result;
        }
        result = new StringBuilder(bizPartnerId).append("_").append(bizPartnerType).toString();
        return result;
    }

    /**
     * Overwrites each listed field on the target with the source value, including "name", whether
     * or not the source value is empty.
     */
    private static void setVal4BizInfo(DynamicObject src, DynamicObject target) {
        if (src == null || target == null) {
            log.info("call setVal4BizInfo, src=" + src + ", target=" + target);
            return;
        }

        for (String bizInfoField : BIZ_INFO_FIELD_LIST) {
            target.set(bizInfoField, src.get(bizInfoField));
        }
    }

    /**
     * 获取名称相同的个人客户数据，不同步商业信息
     *
     * @param currDataEntities 保存后的BD单据
     */
    private static Map<String, DynamicObject> getRemoveSameNamePersonalData(
        DynamicObject[] currDataEntities) {
        // key:名称，value：客户对象
        Map<String, DynamicObject> identityNameMap = new HashMap<>(currDataEntities.length);
        // Keyed by record id, so a record flagged more than once appears once.
        Map<String, DynamicObject> needRemoveObj = new HashMap<>(currDataEntities.length);

        for (DynamicObject dynObj : currDataEntities) {
            // The entity type name is part of the key, so a customer and a supplier with the same
            // name are never treated as duplicates of each other.
            String identity = dynObj.getDataEntityType().getName();
            String name = dynObj.getLocaleString("name").getLocaleValue();
            String partnerType = dynObj.getString("type");

            // 个人
            if ("4".equals(partnerType)) {
                String key = identity + "_" + name;
                DynamicObject previousElement = identityNameMap.get(key);
                // The map keeps only the latest record for each key. With three personal records
                // A, B, C that share a name, A and B are flagged at B and then B and C at C, so
                // all three are flagged.
                if (previousElement != null && !previousElement.getString("id").equals(dynObj.getString("id"))) {
                    // 重复个人客户分类不同步
                    needRemoveObj.put(previousElement.getString("id"), previousElement);
                    needRemoveObj.put(dynObj.getString("id"), dynObj);
                }
                identityNameMap.put(key, dynObj);
            }
        }

        return needRemoveObj;
    }

    /**
     * 校验是否允许内部公司进行内部往来交易
     * 
     * @param createOrgId id 数据所属组织
     */
    @SdkDeprecated
    public static boolean isInternalAccSource(Long createOrgId) {
        // Reads the app parameters for the given organization with view type "15".
        AppParam param = new AppParam();
        param.setAppId("0efa1992000000ac");
        param.setViewType("15");
        param.setOrgId(createOrgId);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
        // A null or empty parameter map counts as "not allowed".
        if (paramMap == null || paramMap.isEmpty()) {
            log.info("isInternalAccSource loadAppParameterFromCache return null");
            return false;
        }
        Object isInternalAccSource = paramMap.get("internalaccsource");
        log.info("internalaccsource=" + isInternalAccSource);
        // Only the String "1" means allowed; a Boolean or an Integer 1 would give false.
        return "1".equals(isInternalAccSource);
    }

    /**
     * 客户主数据刷新页面的操作，关联创建或商业伙伴引用时进入页面的业务逻辑处理
     * 
     * @param view 视图
     * @param model 模型
     */
    public void doCustomerAfterBindData(IFormView view, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        // An unsaved record has primary key 0, which tells new data from saved data here.
        Long pkValue = (Long)dataEntity.getPkValue();
        boolean chkisinternalcompany = dataEntity.getBoolean("chkisinternalcompany");
        // 已保存的数据锁定内部公司相关字段
        if (pkValue != 0) {
            view.setEnable(Boolean.FALSE, "internal_company");
            view.setEnable(Boolean.FALSE, "chkisinternalcompany");
        } else if (!chkisinternalcompany) {
            view.setEnable(Boolean.FALSE, "internal_company");
        }
        // Runs for both new and saved records whenever the checkbox is set.
        if (chkisinternalcompany) {
            // 校验是否允许内部公司进行内部往来交易
            isInternalAccSourceForHelper(view, model);
        }
        // Runs last on every path through this method.
        FillDataHelper.checkIsvData(view, model);
    }

    /**
     * 供应商主数据刷新页面的操作，关联创建或商业伙伴引用时进入页面的业务逻辑处理
     * 
     * @param view 视图
     * @param model 模型
     */
    public void doSupplierAfterBindData(IFormView view, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        Long pkValue = (Long)dataEntity.getPkValue();
        boolean chkisinternalcompany = dataEntity.getBoolean("chkisinternalcompany");
        // 已保存的数据锁定内部公司相关字段
        if (!pkValue.equals(0L)) {
            view.setEnable(Boolean.FALSE, "issuppcolla");
            view.setEnable(Boolean.FALSE, "chkisinternalcompany");
            view.setEnable(Boolean.FALSE, "internal_company");
            Long masterId = dataEntity.getLong("masterid");

            enableChangeBySourceField(view, model, pkValue, masterId);

        } else if (!chkisinternalcompany) {
            view.setEnable(Boolean.FALSE, "internal_company");
        }

        if (chkisinternalcompany) {
            // 校验是否允许内部公司进行内部往来交易
            isInternalAccSourceForHelper(view, model);
        }
        FillDataHelper.checkIsvData(view, model);
    }

    private void enableChangeBySourceField(IFormView view, IDataModel model, Long pkValue,
        Long masterId) {
        // Suppliers with no source, or with the MASTER_SLFE_ADD source value, keep their controls
        // editable.
        String source = (String)model.getValue("source");
        if (org.apache.commons.lang.StringUtils.isBlank(source)
            || SupplierSourceEnum.MASTER_SLFE_ADD.getValue().equals(source)) {
            return;
        }
        // When the supplier bill parameters have no "enablesource" entry, no source-based lock is
        // applied.
        Map<String, Object> confMap =
            MaterialServiceHelper.getBillParameterWithForm("bd_supplier");
        if (!confMap.containsKey("enablesource")) {
            return;
        }
        Boolean enableSourceFlg = (Boolean)confMap.get("enablesource");
        if (enableSourceFlg) {
            // A record that is its own master (primary key equals masterid) locks type, invoice
            // category, settlement type, payment condition and the base, bank and linkman tabs.
            // Other records lock only type and the base tab.
            if (pkValue.equals(masterId)) {
                view.setEnable(Boolean.FALSE, "type");
                view.setEnable(Boolean.FALSE, "invoicecategory");
                view.setEnable(Boolean.FALSE, "settlementtypeid");
                view.setEnable(Boolean.FALSE, "paycond");
                view.setEnable(Boolean.FALSE, TABPAGEAP_BASE);
                view.setEnable(Boolean.FALSE, TABPAGEAP_BANK);
                view.setEnable(Boolean.FALSE, TABPAGEAP_LINKMAN);
            } else {
                view.setEnable(Boolean.FALSE, "type");
                view.setEnable(Boolean.FALSE, TABPAGEAP_BASE);
            }
        }
    }

    /**
     * 校验是否允许内部公司进行内部往来交易
     *
     */
    @SdkDeprecated
    private void isInternalAccSourceForHelper(IFormView view, IDataModel model) {
        // Without a creating organization there is nothing to look up, and the bank controls are
        // left as they are.
        DynamicObject createOrg = (DynamicObject)model.getValue("createorg");
        if (createOrg == null) {
            return;
        }
        Long orgPkValue = (Long)createOrg.getPkValue();
        AppParam param = new AppParam();
        param.setAppId("0efa1992000000ac");
        param.setViewType("15");
        param.setOrgId(orgPkValue);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
        if (paramMap == null || paramMap.isEmpty()) {
            log.info("isInternalAccSource loadAppParameterFromCache return null");
            return;
        }
        Object isInternalAccSource = paramMap.get("internalaccsource");
        log.info("internalaccsource=" + isInternalAccSource);
        // Uses the same parameter rule as isInternalAccSource, but applies the result to the form
        // instead of returning it.
        boolean internalAccSource = "1".equals(isInternalAccSource);
        // The bank entry and its add and delete buttons are only ever disabled here, never
        // re-enabled.
        if (internalAccSource) {
            view.setEnable(false, "entry_bank");
            view.setEnable(false, "deleteentry_bank");
            view.setEnable(false, "newentry_bank");
        }
    }
}
