/*
 * Bundles form and service helpers for customer, supplier and business-partner master data:
 * short-pinyin filling, existence and group checks, organization and permission checks, linkman
 * syncing, quick edit, field copying from a related record, and operation logging. Most methods
 * are static and act directly on the IDataModel, IFormView or DynamicObject passed in. Quick edit
 * is a two-step protocol over the page cache. doChange locks the record, sets it to status A and
 * stores change and entityName-pk. restoreData later reads that id to put the stored record back
 * to C, and recoverVisible shows the toolbar items doChange hid. setDataStatus does the same C
 * reset during a save when the operate option carries change=true, while the static mapping maps
 * drive linkGenerateCustomerOrSupplier and the instance map groupLastNews is reset and filled by
 * checkGroupNew on each call.
 */
package kd.bd.master.helper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.config.FieldMappingConfig;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bd.master.util.MasterDataUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.HZPinyin;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Only getGroupNew and checkGroupNew need an instance, because checkGroupNew keeps its per-parent
 * bookkeeping in groupLastNews; every other method is static.
 */
public class MasterDataHelper {

    /**
     * 日志组件
     */
    private final static Log log = LogFactory.getLog(MasterDataHelper.class);

    /**
     * 简拼最大长度
     */
    private final static int SIMPLE_PINYIN_LENGTH = 255;

    /**
     * Parent group ids already reported during the current checkGroupNew call; cleared at the
     * start of each call, so it never carries results from one call into the next.
     */
    private Map<Long, Boolean> groupLastNews = new HashMap<>();

    /**
     * Property path to the linkman entry's row id, used both as the selected field and as the
     * filter key in updateCustomerLinkmanStatus.
     */
    private static final String ENTRY_LINKMAN_ID = "entry_linkman.id";

    /**
     * Built once when the class loads and shared by every call of linkGenerateCustomerOrSupplier;
     * the keys publicInfo and entry_tax decide how each group of mappings is applied.
     */
    private static final Map<String, List<FieldMappingConfig>> customerMappingField = prepareCustomerMappingField();

    private static final Map<String, List<FieldMappingConfig>> supplierMappingField = prepareSupplierMappingField();

    /**
     * 新增或修改默认名称后，设置简拼
     */
    public static void setSimpleDefaultImediate(IDataModel model) {
        ILocaleString name = (ILocaleString) model.getValue("name");
        // A blank name, or one whose value for the current locale is empty, clears the short
        // pinyin so no value from an earlier name is left behind.
        if (StringUtils.isBlank(name) || StringUtils.isEmpty(name.getLocaleValue())) {
            model.setValue("simplepinyin", "");
            return;
        }
        try {
            // getFirstSpell yields the initial pinyin letters of the name; a result longer than
            // 255 characters is not written, so the field keeps its previous value.
            String simplePinyin = HZPinyin.getFirstSpell(name.toString());
            // 简拼最大长度限制为255
            if (simplePinyin != null && simplePinyin.length() <= SIMPLE_PINYIN_LENGTH) {
                model.setValue("simplepinyin", simplePinyin);
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is only logged; the model field keeps whatever value it had.
            log.error(e.getMessage());
        }
    }

    /**
     * 实体单据更新前设置简拼
     */
    @Deprecated
    public static void setSimplepinyin(DynamicObject obj) {
        String simplepinyin = obj.getString("simplepinyin");
        ILocaleString name = obj.getLocaleString("name");
        // Fills the short pinyin only while it is still blank, so a value already present on the
        // object is never overwritten.
        if (StringUtils.isBlank(simplepinyin) && StringUtils.isNotBlank(name)) {
            try {
                String simplePinyin = HZPinyin.getFirstSpell(name.toString());
                obj.set("simplepinyin", simplePinyin);
            } catch (UnsupportedEncodingException e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * 检查表单数据是否已存在。
     * @param model
     * @param entityName
     * @return
     */
    public static boolean checkMasterDataExit(IDataModel model, String entityName) {
        Object pk = model.getDataEntity().getPkValue();
        // A new, unsaved record has no key or a zero key, which counts as not existing without any
        // lookup.
        if (pk == null || ((Long) pk).longValue() == 0) {
            return false;
        }
        // Existence is judged from the cached load, so the record counts as present only when that
        // load returns an object.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
        if (dyn == null) {
            return false;
        }
        return true;
    }

    /**
     * 检查分类的启用或禁用状态 若有多个分类禁用 则return多个分类的提示信息以空格分隔,以便动态报错
     * 
     * @return
     */
    @SdkDeprecated
    public static String checkGroupEnable(IDataModel model, IFormView view, String entityNumber) {

        DynamicObjectCollection standards = model.getDataEntity().getDynamicObjectCollection("entry_groupstandard");

        Set<Long> groupIds = new HashSet<>();

        // No group standard rows means nothing to check, reported as null, the same result as when
        // every selected group is enabled.
        if (standards == null || standards.isEmpty()) {
            return null;
        }

        Iterator<DynamicObject> it = standards.iterator();
        while (it.hasNext()) {
            DynamicObject dynamicObject = it.next();
            Long groupid = MasterDataUtil.getDataPkByType(dynamicObject.get("groupid"));
            // Rows whose group is not filled in resolve to 0 and are skipped.
            if (groupid.longValue() == 0L) {
                continue;
            }
            groupIds.add(groupid);
        }
        // 根据分类ID查询已禁用的分类
        QFilter[] qFilterGroupIds = {new QFilter("id", "in", groupIds), new QFilter("enable", "=", '0')};
        // The group entity number is the master entity number plus the suffix group; only id,
        // createorg, name and enable are loaded, and the filter keeps only groups among the
        // selected ids whose enable is '0'.
        Map<Object, DynamicObject> groupCaches = BusinessDataServiceHelper.loadFromCache(entityNumber + "group", "id,createorg,name,enable", qFilterGroupIds);
        // 若存在禁用的分类，返回提示信息
        if (groupCaches != null && groupCaches.size() > 0) {
            // 此处需要动态报错提示
            StringBuilder sb = new StringBuilder();
            // Each disabled group adds one localized message followed by a space, so two disabled
            // groups give two messages separated by a space plus one trailing space, which the
            // caller can split for dynamic error reporting.
            for (Map.Entry<Object, DynamicObject> m : groupCaches.entrySet()) {
                sb.append(String.format(ResManager.loadKDString("\u5206\u7c7b\u201c%s\u201d\u5df2\u7981\u7528\uff0c\u64cd\u4f5c\u5931\u8d25\u3002", "MasterDataHelper_3", "bd-master-business", new Object[0]),
                        m.getValue().getLocaleString("name").getLocaleValue()));
                sb.append(' ');
            }
            return sb.toString();
        }
        return null;

    }

    /**
     * 根据父页面缓存中的创建组织获取当前使用组织
     * 
     * @return 当前使用组织id
     */
    @SdkDeprecated
    public static Long getUseOrg(IFormView view) {
        // 0 is returned when the parent page's cache holds no createOrg entry.
        Long useOrg = 0L;
        FormShowParameter formShowParam = view.getFormShowParameter();
        // 获取父页面缓存
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(formShowParam.getParentPageId());
        if (pageCache.get("createOrg") != null) {
            // 当前使用的业务组织:pageCache.get("createOrg")
            useOrg = Long.valueOf(pageCache.get("createOrg"));
        }
        return useOrg;
    }

    /**
     * 修改默认分录后的值。
     */
    public static void changeDefaultValue(IDataModel model, IFormView view, DynamicObject currentDyn, String property) {
        DynamicObjectCollection entryList = model.getEntryEntity(currentDyn.getDataEntityType().getName());
        // seq is 1-based while the collection index is 0-based, hence the comparison with i + 1
        // below.
        int curSeq = (Integer) currentDyn.get("seq");
        DynamicObject entry = null;
        for (int i = 0; i < entryList.size(); i++) {
            entry = entryList.get(i);

            // The edited row takes its own new value and every other row is forced to false, so at
            // most one row stays flagged; with three rows and the second set to true, rows 1 and 3
            // become false and row 2 stays true.
            if (curSeq == (i + 1)) {
                entry.set(property, currentDyn.getBoolean(property));
            } else {
                entry.set(property, Boolean.FALSE);
            }
        }
        // Both bank and linkman entries are refreshed because the property may belong to either
        // entry.
        updateEntryView(view);
    }

    /**
     * 修改联系人信息后，联动修改分录联系人信息中的手机区号
     */
    public static void changePhonecodeValue(IDataModel model, IFormView view, DynamicObject currentDyn) {
        DynamicObjectCollection entryList = model.getEntryEntity(currentDyn.getDataEntityType().getName());
        DynamicObject entry = null;
        for (int i = 0; i < entryList.size(); i++) {
            entry = entryList.get(i);
            // 设置分录联系人信息中的手机区号
            DynamicObject address = entry.getDynamicObject("associatedaddress");
            // Rows without an address, or whose address has no administrative division, keep their
            // current phone code.
            if (address != null && address.getDynamicObject("admindivisiondata") != null) {
                // One database load per matching row: the division's citynumber from
                // bd_admindivision becomes that row's phonecode.
                entry.set("phonecode",
                        BusinessDataServiceHelper.loadSingle(address.getDynamicObject("admindivisiondata").getPkValue(),
                                "bd_admindivision", "citynumber").getString("citynumber"));
            }
        }
        view.updateView("entry_linkman");
    }

    /**
     * 刷新银行信息和联系人信息界面。
     */
    public static void updateEntryView(IFormView view) {
        view.updateView("entry_bank");
        view.updateView("entry_linkman");
    }

    /**
     * 在选择内部单元后，填充基础资料
     */
    public static void changeInformationByInternalCompany(IDataModel model) {
        // 获得基本资料值
        Object internalCompanyObj = model.getValue("internal_company");
        // Only a selected internal company object triggers the copy; clearing the field leaves the
        // other fields untouched.
        if (internalCompanyObj instanceof DynamicObject) {
            DynamicObject internalCompany = (DynamicObject) internalCompanyObj;
            // 将内部单元基础资料上的值赋值到当前单据上
            DynamicObject country = internalCompany.getDynamicObject("country");
            Object bizpartnerAddress = internalCompany.get("faddress");
            Object bizpartnerPhone = internalCompany.get("phone");
            Object societycreditcode = internalCompany.get("uniformsocialcreditcode");
            Object txregisterno = internalCompany.get("ftaxregnum");
            Object artificialperson = internalCompany.get("frepresentative");
            Object businessscope = internalCompany.get("fbizscope");
            // Registered capital is read as a string and copied as text.
            String regcapital = internalCompany.getString("registeredcapital");
            Date businessterm = internalCompany.getDate("businessterm");
            Date establishdate = internalCompany.getDate("establishmentdate");
            model.setValue("country", country);
            model.setValue("bizpartner_address", bizpartnerAddress);
            model.setValue("bizpartner_phone", bizpartnerPhone);
            model.setValue("societycreditcode", societycreditcode);
            model.setValue("tx_register_no", txregisterno);
            model.setValue("artificialperson", artificialperson);
            model.setValue("businessscope", businessscope);
            model.setValue("regcapital", regcapital);
            // 营业期限 text--date
            if (null != businessterm) {
                // The target businessterm field holds text while the source holds a date, so the
                // date is formatted as yyyy-MM-dd; a missing date clears the text field.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String establishdateStr = formatter.format(businessterm);
                model.setValue("businessterm", establishdateStr);
            } else {
                model.setValue("businessterm", null);
            }
            // 成立日期
            model.setValue("establishdate", establishdate);
        }
    }

    /**
     * 校验id是否存在
     * 
     * @param entityType 实体编码
     * @param ids 主键集合
     * 
     * @return 存在返回true 不存在返回false
     */
    public static boolean checkDatas(String entityType, List<Long> ids) {

        // Returns true as soon as any one of the ids exists, not only when all do, because it is a
        // single exists query with an in filter.
        QFilter[] qfArr = new QFilter[1];
        qfArr[0] = new QFilter("id", "in", ids);
        return QueryServiceHelper.exists(entityType, qfArr);

    }

    /**
     * 设置分录属性的可编辑性
     * 
     * @param model
     * @param view
     * @param pagecache
     * @param bankEntryGrid
     * @param linkmanEntryGrid
     */
    public static void setEnrtyPropertyEnable(IDataModel model, IFormView view, IPageCache pagecache, EntryGrid bankEntryGrid, EntryGrid linkmanEntryGrid) {

        Long createorgId = 0l;
        String status = (String) model.getValue("status");// 单据状态
        Object createorg = model.getValue("createorg");
        // The current use organization comes from the page cache key createOrg; when it is blank
        // nothing is changed and the grids keep their current state.
        String useOrg = pagecache.get("createOrg"); // 当前使用组织
        Boolean isPersonalizeData = (Boolean) view.getFormShowParameter().getCustomParam("isPersonalizeData"); // 判断是否是个性化数据
        if (StringUtils.isNotBlank(useOrg)) {
            // createorg may be a loaded object or a raw id; any other value leaves createorgId at
            // 0.
            if (createorg instanceof DynamicObject) {
                createorgId = (Long) ((DynamicObject) createorg).getPkValue();
            } else if (createorg instanceof Long) {
                createorgId = (Long) createorg;
            }
            // && binds tighter than ||, so entries are locked either when the record is not in
            // status A and was created by the use organization, or when no isPersonalizeData flag
            // was passed and the record belongs to another organization. For example status C,
            // creator 100, use org 100 locks; status A, same org, no flag falls through to
            // editable.
            if (!("A".equals(status)) && createorgId.equals(Long.parseLong(useOrg)) || isPersonalizeData == null && !createorgId.equals(Long.parseLong(useOrg))) {
                MasterDataUtil.controlEnable(model, view, bankEntryGrid, linkmanEntryGrid, Boolean.FALSE);
                // 设置不可编辑
            } else if (isPersonalizeData == null || (isPersonalizeData != null && !isPersonalizeData)) {
                MasterDataUtil.controlEnable(model, view, bankEntryGrid, linkmanEntryGrid, Boolean.TRUE);
                // 设置可编辑
            }
        }
    }

    /**
     * 设置共有字段的默认值
     * 
     * @param obj
     */
    public static void setPublicRequiredFields(DynamicObject obj) {
        // 业务功能
        if (obj.getString("bizfunction") == null || ",,".equals(obj.getString("bizfunction"))) {
            // Only null or the value ,, counts as unset here; the default is a comma-wrapped list
            // of the codes 1 to 4.
            obj.set("bizfunction", ",1,2,3,4,");
        }
        // 类型
        if (obj.getString("type") == null || "".equals(obj.getString("type"))) {
            obj.set("type", "1");
        }
    }

    /**
     * 获得数据的主键id，没有时生成新的主键
     * 
     * @param obj
     * @return
     */
    @SdkDeprecated
    public static String getDataPk(DynamicObject obj) {
        Long pk = 0l;
        Object pkid = obj.getPkValue();
        // A missing or zero key makes the method generate a new id from the entity's alias and
        // write it into id, so a second call on the same object returns that same id.
        if (pkid == null || pkid.equals(0l)) {
            pk = DB.genLongId(obj.getDataEntityType().getAlias());
            obj.set("id", pk);
        } else {
            // An existing key of any type is normalised through its string form.
            pk = Long.parseLong(pkid.toString());
        }
        return pk.toString();
    }

    /**
     * 设置主数据状态
     * 
     * @param data
     * @param operateOption
     */
    public static void setDataStatus(DynamicObject data, OperateOption operateOption) {
        String changeIndex = "false"; // 快速修改标志
        // change is carried as a string variable; without it the status is left as is.
        if (operateOption.getVariables().containsKey("change")) {
            changeIndex = operateOption.getVariableValue("change");
        }
        // 如果快速修改标志设置为true，则为快速修改后的保存
        if (StringUtils.isNotEmpty(changeIndex) && Boolean.parseBoolean(changeIndex)) {
            // 快速修改，状态恢复为已审核(C)
            operateOption.removeVariable("change");
            // The flag is removed before the status is set, so later saves with the same option
            // object no longer see it; the record returns to C, the status doChange required
            // before editing.
            data.set("status", "C");
        }
    }

    /**
     * 还原数据状态
     * 
     * @param model
     * @param pageCache
     */
    public static void restoreData(IDataModel model, IPageCache pageCache) {
        // 判断是否进入过快速修改
        Long pk = 0l;
        String id = "";
        String dynamicObjectType = "";
        // The cached id has the form entityName-pk written by doChange, e.g. bd_supplier-123 gives
        // entity bd_supplier and key 123.
        id = pageCache.get("id");
        if (StringUtils.isNotEmpty(id)) {
            String[] arr = id.split("-");
            // A value without a dash leaves pk at 0, which skips the database write.
            if (arr != null && arr.length >= 2) {
                dynamicObjectType = arr[0];
                pk = Long.parseLong(arr[1]);
            }
        }
        DynamicObject object = null;
        // 如果是快速修改，则可以直接更新回去
        if (pk != 0L) {
            // Load and save failures are only logged; the change flag is removed from the cache
            // either way.
            try {
                object = BusinessDataServiceHelper.loadSingle(pk, dynamicObjectType);
                // 恢复为已审核状态
                object.set("status", "C");
                SaveServiceHelper.update(object);
            } catch (Exception e) {
                log.error(e.getLocalizedMessage());
            }
        }
        // Only change is removed; the id entry stays in the page cache.
        pageCache.remove("change");
    }

    /**
     * 快速修改
     * 
     * @param args
     * @param model
     * @param view
     * @param pageCache
     */
    public static void doChange(BeforeDoOperationEventArgs args, IDataModel model, IFormView view, IPageCache pageCache) {
        DynamicObject data = model.getDataEntity();
        // Takes the change mutex on this record in write mode; when require returns false the
        // method returns without cancelling the operation and without any checks.
        boolean lock = MutexHelper.require(/* 业务上下文标识 */view, /* 实体编号 */data.getDynamicObjectType().getName(), /* 数据ID */
                data.getPkValue(), /* 锁名 */"change", /* 是否只读 */false, new StringBuilder()/* 获取当前锁定信息 */);
        if (lock) {
            // Cancelling stops the platform's own handling of the operation; the status switch
            // below is done here instead.
            args.setCancel(true);
            Long useOrgId = MasterDataHelper.getUseOrg(view);
            DynamicObject createorg = data.getDynamicObject("createorg");
            String status = data.getString("status");
            String enable = data.getString("enable");
            // Only records in status C that are enabled ('1') may be quick-edited.
            if (!("C".equals(status) && "1".equals(enable))) {
                view.showErrorNotification(
                        ResManager.loadKDString("\u53ea\u6709\u5df2\u5ba1\u6838\u4e14\u53ef\u7528\u7684\u6570\u636e\u624d\u53ef\u4ee5\u5feb\u901f\u4fee\u6539\u3002", "MasterDataHelper_0", "bd-master-business", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Only the creating organization may quick-edit; getUseOrg returns 0 when the parent
            // page cached no organization, which fails this check for any record that has a
            // creator.
            if (createorg != null && !(useOrgId.equals(createorg.getLong("id")))) {
                view.showErrorNotification(
                        ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u4e0d\u662f\u521b\u5efa\u7ec4\u7ec7\uff0c\u4e0d\u5141\u8bb8\u5feb\u901f\u4fee\u6539\u3002", "MasterDataHelper_1", "bd-master-business", new Object[0]));
                args.setCancel(true);
                return;
            }
            // These two cache entries are what restoreData reads later to put the stored record
            // back to status C.
            pageCache.put("change", "true");
            pageCache.put("id", data.getDataEntityType().getName() + "-" + data.getString("id"));
            // 修改数据状态
            data.set("status", "A");
            // 将操作隐藏
            view.setVisible(Boolean.FALSE, new String[] {"bar_new", "bar_delete", "bar_saveandnew", "bar_submit"});

            // The toolbar items hidden above stay hidden until recoverVisible shows them again.
            view.updateView();
            // 提交到数据库
            DynamicObject object = BusinessDataServiceHelper.loadSingle(data.getPkValue(), data.getDynamicObjectType().getName());
            // The status is also written directly to the database on a freshly loaded copy, so the
            // stored record is A even if the form is never saved.
            object.set("status", "A");
            SaveServiceHelper.update(object);
        }
    }

    /**
     * 还原隐藏的操作
     * 
     * @param view
     */
    public static void recoverVisible(IFormView view) {
        // 新增
        view.setVisible(Boolean.TRUE, new String[] {"bar_new"});
        // 删除
        view.setVisible(Boolean.TRUE, new String[] {"bar_delete"});
        // 保存，并且新增
        view.setVisible(Boolean.TRUE, new String[] {"bar_saveandnew"});
        // 提交
        view.setVisible(Boolean.TRUE, new String[] {"bar_submit"});

        // Refreshes once after showing the same four toolbar items doChange hides.
        view.updateView();
    }

    /**
     * Reads the enablegroupnew switch from the application parameters for view type 15 at the root
     * organization; a missing map or missing key gives false, and a present value is cast straight
     * to boolean.
     */
    public boolean getGroupNew() {
        // 获取参数

        AppParam appParam = new AppParam();
        // The same fixed application id is used by loadAppParameterFromCache and saveOperLog.
        appParam.setAppId("0efa1992000000ac");
        appParam.setViewType("15");
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        appParam.setActBookId(0l);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        boolean isOpenGroupNew = false;
        log.info("\u83b7\u53d6\u7cfb\u7edf\u53c2\u6570\u5206\u7c7b\u672b\u7ea7\u65b0\u589e\u8bbe\u7f6e \uff1aparamMap" + paramMap);
        if (paramMap != null && paramMap.get("enablegroupnew") != null) {
            log.info("\u83b7\u53d6\u7cfb\u7edf\u53c2\u6570\u662f\u5426\u5206\u7c7b\u672b\u7ea7\u65b0\u589e\u8bbe\u7f6e \uff1aparamMap" + paramMap);
            Object isEnableGroupNew = paramMap.get("enablegroupnew");
            isOpenGroupNew = (boolean) isEnableGroupNew;
        }

        return isOpenGroupNew;
    }

    /**
     * 开启分类末级新增时，检查所选分类是否为末级分类
     * 
     * @return 校验结果
     */
    @SdkDeprecated
    public boolean checkGroupNew(DynamicObject data, String entityNumber, IFormView view) {

        // 是否需要进行分类末级判断标识
        boolean isGroupNew = true;
        // When the switch is off, any group is accepted and the parameter lookup is the only work
        // done.
        boolean isGroupLastNew = this.getGroupNew();
        if (!isGroupLastNew) {
            return isGroupNew;
        }
        Set<Long> groupIds = new HashSet<>();
        DynamicObjectCollection standards = data.getDynamicObjectCollection("entry_groupstandard");
        if (standards == null || standards.isEmpty()) {
            return isGroupNew;
        }

        Iterator<DynamicObject> it = standards.iterator();
        while (it.hasNext()) {
            DynamicObject dynamicObject = it.next();
            Long groupid = MasterDataUtil.getDataPkByType(dynamicObject.get("groupid"));
            if (groupid.longValue() == 0L) {
                continue;
            }
            groupIds.add(groupid);
        }

        int count = 0;
        StringBuilder errMsgBuilder = new StringBuilder();
        // 查询以所选分类为上级的分类，存在下级的分类不是末级分类
        QFilter[] qFilters = {new QFilter("parent", "in", groupIds)};
        // Rows are child groups whose parent is one of the selected groups, so one parent with
        // several children comes back several times. groupLastNews reduces that to one message per
        // parent within this call.
        groupLastNews.clear();
        // Every row returned is a child whose parent is one of the selected groups, so that parent
        // has children and is not a leaf.
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(entityNumber + "group", "parent", qFilters);

        // Example: selected groups A and B, A has children A1 and A2, B has none; rows A1 and A2
        // both point to A, only the first adds a message, count ends at 1 and a tip notification
        // is shown.
        for (DynamicObject group : groups.values()) {
            Long groupid = MasterDataUtil.getDataPkByType(group.getDynamicObject("parent"));
            Boolean isnew = groupLastNews.get(groupid);
            if (isnew == null) {
                groupLastNews.put(groupid, true);
                // 提取分类名称
                ILocaleString groupName = group.getDynamicObject("parent").getLocaleString("name");
                if (count > 0) {
                    // Messages are separated by <br> for display in the result form.
                    errMsgBuilder.append("<br>");
                }
                errMsgBuilder.append(String.format(ResManager.loadKDString("\u5206\u7c7b\u201c%s\u201d\u4e0d\u662f\u672b\u7ea7\u5206\u7c7b\uff0c\u7981\u6b62\u64cd\u4f5c\u3002", "MasterDataHelper_2", "bd-master-business", new Object[0]),
                        groupName.getLocaleValue()));
                count++;
            }
        }

        // A single problem uses a light tip, several open the modal operation-result form with the
        // joined text under errorMsg; in both cases the check fails.
        if (count == 1) {
            view.showTipNotification(errMsgBuilder.toString());
            return false;
        } else if (count > 1) {
            Map<String, Object> params = new HashMap<String, Object>(2);
            params.put("errorMsg", errMsgBuilder.toString());
            view.showForm(FormShowParameterUtil.getOperResultForm("bos_operationresult", params, null, ShowType.Modal));
            return false;
        }
        return isGroupNew;
    }

    /**
     * 从缓存中加载应用参数
     * 
     * @param viewType
     * @return
     */
    @SdkDeprecated
    public static Map<String, Object> loadAppParameterFromCache(String viewType) {
        AppParam appParam = new AppParam();
        appParam.setAppId("0efa1992000000ac");
        appParam.setViewType(viewType);
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        appParam.setActBookId(0l);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

        // Never returns null: a missing parameter map becomes an empty map.
        return (paramMap == null) ? new HashMap<String, Object>(16) : paramMap;

    }

    /**
     * masterid为0时以主键作为masterid
     * 
     * @param data
     * @param flag
     */
    public static void checkMasterId(DynamicObject data, boolean flag) {
        Long masterid = data.getLong("masterid");
        // A masterid of 0 is replaced by the record's own key, so such a record becomes its own
        // master.
        if (0L == masterid.longValue()) {
            log.info(data.getDynamicObjectType().getName() + "masterid value is 0.");
            data.set("masterid", data.getPkValue());
            flag = true;
        }
    }

    /**
     * 是否有业务功能权限
     * 
     * @param bizOrgId
     * @param bizInfoEntityId
     * @return
     */
    public static Boolean hasBizFuncPermission(Long bizOrgId, String bizInfoEntityId) {
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(bizInfoEntityId);
        // Without a control view there is no organization structure to check, so permission is
        // denied and the entity id is logged.
        if (ctrlview == null) {
            StringBuilder error = new StringBuilder(bizInfoEntityId);
            error.append(" BaseDataServiceHelper.getCtrlview result ctrlview is null");
            log.error(error.toString());
            return false;
        }
        // bos_org_structure (组织业务视图关系)
        QFilter f1 = new QFilter("view.id", "=", ctrlview.getPkValue());
        QFilter f2 = new QFilter("org.id", "=", bizOrgId);
        QFilter[] qfilters = new QFilter[] {f1, f2};
        // True when bos_org_structure has at least one row linking the control view to the
        // organization.
        final DynamicObject[] viewOrgs = BusinessDataServiceHelper.load("bos_org_structure", "org", qfilters);
        return viewOrgs.length > 0;
    }

    /**
     * 是否有操作权限
     */
    @SdkDeprecated
    public static Boolean hasOperPermission(Long bizOrgId, String appNumber, String bizInfoEntityId, String permItem) {
        // DIM_ORG：组织维度
        int checkResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", bizOrgId.longValue(), appNumber, bizInfoEntityId, permItem);
        // The check runs for the current user on the organization dimension; only the result 1
        // counts as permitted, every other value as denied.
        return checkResult == 1;
    }

    /**
     * 判断组织是否属于基础资料的控制组织，没有控制组织时视为有权限
     * 
     * @param bizOrgId
     * @param entityNumber
     * @return
     */
    @SdkDeprecated
    public static boolean hasOrgPermission(Long bizOrgId, String entityNumber) {
        List<Long> inventoryCtrlOrgs = BaseDataServiceHelper.getBdCtrlOrgs(entityNumber);
        // An entity with no control organizations is open to any organization.
        if (inventoryCtrlOrgs.isEmpty()) {
            return true;
        }
        return inventoryCtrlOrgs.stream().anyMatch(org -> org.equals(bizOrgId));
    }

    /**
     * 冒泡排序（降序）
     * 
     * @param arr
     * @return
     */
    @Deprecated
    public static int[] sort(int[] arr) {
        // Sorts in place in descending order and returns the same array. Example [3, 1, 2]: the
        // first pass swaps 1 and 2 giving [3, 2, 1], and the second pass finds nothing to swap.
        for (int i = 0; i < arr.length - 1; i++) {
            for (int j = 0; j < arr.length - i - 1; j++) {
                if (arr[j] < arr[j + 1]) {
                    int temp = arr[j];
                    arr[j] = arr[j + 1];
                    arr[j + 1] = temp;
                }
            }
        }
        return arr;
    }

    /**
     * 创建组织不为当前业务组织时，保存时主动更新当前内部单元
     * 
     * @param tarTable
     * @param paramList
     */
    public static void updateInternalCompany(String tarTable, List<Object[]> paramList) {
        // The update runs on the sys database route as one batch, one statement execution per
        // paramList entry.
        DBRoute sysRoute = new DBRoute("sys");
        try {
            // Each paramList entry supplies the new internal company id first and the record fid
            // second, matching the placeholder order. Failures are logged and rethrown.
            DB.executeBatch(sysRoute, "update " + tarTable + " set finternalcompanyid = ? where fid = ?", paramList);
        } catch (Exception e) {
            log.error("\u66f4\u65b0" + tarTable + "\u5185\u90e8\u5355\u5143\u5931\u8d25", e);
            throw e;
        }
    }

    /**
     * 业务伙伴保存时，创建组织不为当前业务组织时，更新客户的联系人信息
     * 
     * @param datas
     * @param orginSign
     * @param targetSign
     * @param exceptSign
     */
    public static void updateSbdLinkmanData(List<DynamicObject> datas, String orginSign, String targetSign, String exceptSign) {
        // Null or empty input does nothing.
        if (datas != null && datas.size() > 0) {
            // 业务伙伴下对于的联系人id
            List<Long> entryIds = new ArrayList<>();
            // 存储修改的联系人信息
            Map<Long, DynamicObject> idDataMap = new HashMap<>();
            // 客户分录id与主id对应关系
            Map<Long, Long> entryIdAndIdMap = new HashMap<>();
            // 循环所有变化数据，获取所有联系人
            for (DynamicObject data : datas) {
                // 获取业务伙伴下所有联系人
                DynamicObjectCollection linkmanCollection = data.getDynamicObjectCollection(orginSign);
                if (linkmanCollection != null && linkmanCollection.size() > 0) {
                    for (DynamicObject linkman : linkmanCollection) {
                        // Each linkman row is indexed three ways: its id for the load, the row
                        // object for copying, and the owning record's id for the link field.
                        entryIds.add(linkman.getLong("id"));
                        idDataMap.put(linkman.getLong("id"), linkman);
                        entryIdAndIdMap.put(linkman.getLong("id"), data.getLong("id"));
                    }
                }
            }
            // 查询客户联系人数据
            DynamicObject[] linkmanDatas = BusinessDataServiceHelper.load(entryIds.toArray(), MetadataServiceHelper.getDataEntityType(targetSign));
            // 将要更新的数据
            List<DynamicObject> updateLinkmanDatas = new ArrayList<>(linkmanDatas.length);
            // 将要新增的数据
            List<DynamicObject> newLinkmanDatas = new ArrayList<>(linkmanDatas.length);
            if (idDataMap != null && idDataMap.size() > 0) {
                if (linkmanDatas != null && linkmanDatas.length > 0) {
                    // Example: source rows 1, 2 and 3 with loaded targets 1 and 3 give updates for
                    // 1 and 3 and a new record for 2.
                    List<Long> pks = Arrays.asList(linkmanDatas).stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                    // 已存在的联系人更新，不存在的新增
                    updateLinkmanDatas = idDataMap.entrySet().stream().filter(entry -> pks.contains(entry.getKey())).map(entry -> entry.getValue())
                            .collect(Collectors.toList());
                    newLinkmanDatas = idDataMap.entrySet().stream().filter(entry -> !pks.contains(entry.getKey())).map(entry -> entry.getValue())
                            .collect(Collectors.toList());
                } else {
                    // 如果条件查询客户联系人数据为空,insert新增业务伙伴联系人数据
                    for (Map.Entry<Long, DynamicObject> entry : idDataMap.entrySet()) {
                        newLinkmanDatas.add(entry.getValue());
                    }
                }
            }
            // 处理新增
            if (newLinkmanDatas.size() > 0) {
                // 同数据包共用一套类型
                DynamicObjectType entryType = newLinkmanDatas.get(0).getDynamicObjectType();
                // The property list is taken from the first new row's type and applied to every
                // new row.
                DataEntityPropertyCollection properties = entryType.getProperties();
                List<DynamicObject> newDatas = new ArrayList<>(newLinkmanDatas.size());
                // 新增业务伙伴中有，而客户中没有的联系人
                for (DynamicObject newLinkmanData : newLinkmanDatas) {
                    DynamicObject sbdLinkman = BusinessDataServiceHelper.newDynamicObject(targetSign);
                    if (properties != null && properties.size() > 0) {
                        for (IDataEntityProperty property : properties) {
                            // A property is copied only when it has a non-blank alias and the new
                            // target object also has a property of that name.
                            if (StringUtils.isNotBlank(property.getAlias()) && sbdLinkman.containsProperty(property.getName())) {
                                sbdLinkman.set(property.getName(), newLinkmanData.get(property.getName()));
                            }
                        }
                        // The link field is looked up by the new record's id, so the owning id is
                        // found only when the loop above copied id from the source row.
                        sbdLinkman.set(exceptSign,entryIdAndIdMap.get(sbdLinkman.getLong("id")));   
                    }
                    newDatas.add(sbdLinkman);
                }
                SaveServiceHelper.save(newDatas.toArray(new DynamicObject[0]));
            }
            // 更新客户联系人中存在的业务伙伴中联系人
            if (updateLinkmanDatas.size() > 0) {
                // 同数据包共用一套类型
                DynamicObjectType entryType = linkmanDatas[0].getDynamicObjectType();
                // Properties come from the loaded target type, and each loaded target is paired
                // with its source row by matching id.
                DataEntityPropertyCollection properties = entryType.getProperties();
                // 更新客户中有，在业务伙伴中存在的联系人
                for (DynamicObject upLinkmanData : linkmanDatas) {
                    for (DynamicObject updateLinkmanData : updateLinkmanDatas) {
                        if (upLinkmanData.getLong("id") == updateLinkmanData.getLong("id")) {
                            if (properties != null && properties.size() > 0) {
                                for (IDataEntityProperty property : properties) {
                                    // 排除关联字段，有映射关系且双方都有该属性时更新
                                    if(!exceptSign.equals(property.getName())) {
                                        
                                        // The link field named by exceptSign is never overwritten,
                                        // and a property is copied only when both sides have it
                                        // and it has a non-blank alias.
                                        if (StringUtils.isNotBlank(property.getAlias()) && upLinkmanData.containsProperty(property.getName()) && updateLinkmanData.containsProperty(property.getName())) {
                                            upLinkmanData.set(property.getName(), updateLinkmanData.get(property.getName()));
                                        }
                                    }
                                }
                               
                            }
                        }
                    }
                }
                SaveServiceHelper.update(linkmanDatas);
            }

        }
    }

    /**
     * 将创建组织不为当前业务组织的客户，其联系人无法匹配的数据进行作废处理
     * 
     * @param customerIds
     */
    public static void updateCustomerLinkmanStatus(List<Long> customerIds, String sourceSign, String targetSign, String propKey) {
        // 根据客户id查询业务伙伴联系人
        DynamicObject[] sbdLinkmans = BusinessDataServiceHelper.load(targetSign, "id,invalid," + propKey,
                new QFilter[] {new QFilter(propKey, "in", customerIds), new QFilter("invalid", "=", "0")});
        // Only target linkmen still valid (invalid '0') that belong to the given owners through
        // propKey are considered.
        if (sbdLinkmans != null && sbdLinkmans.length > 0) {
            // 获取联系人id集合
            List<Long> entryids = new ArrayList<>(sbdLinkmans.length);
            for (DynamicObject dyn : sbdLinkmans) {
                entryids.add(dyn.getLong("id"));
            }
            // 根据业务伙伴联系人将客户联系人查询出来，并筛选出不存在的分录id
            DynamicObjectCollection linkmans = QueryServiceHelper.query(sourceSign, ENTRY_LINKMAN_ID, new QFilter[] {new QFilter(ENTRY_LINKMAN_ID, "in", entryids)
                
            });
            // 存储要删除的联系人id
            List<Long> deleteLinkmanIds = new ArrayList<>();
            // 如果客户联系人不存在，则添加到要作废的联系人id
            if (linkmans != null && linkmans.size() > 0) {
                // Ids found in the source entity's linkman entry are kept; all other loaded target
                // linkmen are marked invalid.
                Set<Long> ids = new HashSet<>(linkmans.size());
                for (DynamicObject dyn : linkmans) {
                    ids.add(dyn.getLong(ENTRY_LINKMAN_ID));
                }
                // Example: valid targets 10, 11 and 12 with source rows 10 and 12 leave 11 to be
                // marked invalid.
                List<Long> difference = entryids.stream().filter(id -> !ids.contains(id)).collect(Collectors.toList());
                deleteLinkmanIds.addAll(difference);
            } else {
                // If the source has none of the rows, every loaded target linkman is marked
                // invalid.
                deleteLinkmanIds.addAll(entryids);
            }
            // 作废billid对应的id
            if (deleteLinkmanIds.size() > 0) {
                List<DynamicObject> dyns = new ArrayList<>(deleteLinkmanIds.size());
                for (DynamicObject dyn : sbdLinkmans) {
                    if (deleteLinkmanIds.contains(dyn.getLong("id"))) {
                        dyn.set("invalid", "1");
                        dyns.add(dyn);
                    }
                }
                // Only the records marked here are saved, each with invalid set to '1'.
                SaveServiceHelper.update(dyns.toArray(new DynamicObject[0]));
            }

        }
    }

    /**
     * 关联生单时拼接供应商或客户字段
     * 
     * @param targetId
     * @param targetEntity
     * @param view
     * @param model
     */
    public static void linkGenerateCustomerOrSupplier(Long targetId, String targetEntity, IFormView view,IDataModel model) {
        // A missing or non-positive target id stops before any query.
        if (targetId == null || targetId <= 0) {
            view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u76ee\u6807\u5bf9\u8c61\u3002", "MasterDataHelper_4", "bd-master-business", new Object[0]));
            return;
        }

        Map<String, List<FieldMappingConfig>> mappingConfigs;
        // 根据目标实体标识选择字段映射
        if ("bd_supplier".equals(targetEntity)) {
            // The mapping group is picked by the target entity: bd_supplier takes
            // customerMappingField and any other entity takes supplierMappingField.
            mappingConfigs = customerMappingField;
        } else {
            mappingConfigs = supplierMappingField;
        }
        // 收集所有配置字段
        List<FieldMappingConfig> allConfigs = mappingConfigs.values().stream().flatMap(List::stream).collect(Collectors.toList());
        // 组装查询字段
        String selectField = allConfigs.stream().map(config -> {
            if (config.isEntryField()) {
                return config.getSourceEntry() + "." + config.getSourceField();
            } else {
                return config.getSourceField();
            }
        }).collect(Collectors.joining(","));

        // 查询当前选择单据关联字段数据
        DynamicObject sourceObject = BusinessDataServiceHelper.loadSingle(targetEntity, selectField, new QFilter[] {new QFilter("id", "=", targetId)});
        // A target id that matches no record shows a tip and changes nothing in the model.
        if (sourceObject == null) {
            view.showTipNotification(ResManager.loadKDString("\u76ee\u6807\u5bf9\u8c61\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "MasterDataHelper_5", "bd-master-business", new Object[0]));
            return;
        }
        // 开始设置字段赋值
        // 禁用生命周期
        model.beginInit();

        // beginInit above suppresses change events while values are assigned and endInit below
        // restores them; keys other than publicInfo and entry_tax are queried but never assigned.
        for (Map.Entry<String, List<FieldMappingConfig>> entry : mappingConfigs.entrySet()) {
            String infoKey = entry.getKey();
            List<FieldMappingConfig> mappingConfigList = entry.getValue();
            if ("publicInfo".equals(infoKey)) {
                for (FieldMappingConfig mappingConfig : mappingConfigList) {
                    String sourceField = mappingConfig.getSourceField();
                    String targetField = mappingConfig.getTargetField();
                    Object sourceValue = sourceObject.get(sourceField);
                    // An existing number is kept; the source number only fills a blank one.
                    if ("number".equals(targetField)) {
                        String number = (String) model.getValue(targetField);
                        if (StringUtils.isBlank(number)) {
                            model.setValue(targetField, sourceValue);
                        }
                    } else {
                        model.setValue(targetField, sourceValue);
                    }
                }
            } else if ("entry_tax".equals(infoKey)) {
                // Existing tax rows are removed first, so the entry ends up holding exactly the
                // source's rows.
                model.deleteEntryData("entry_tax");
                for (FieldMappingConfig mappingConfig : mappingConfigList) {
                    if (!mappingConfig.isEntryField()) {
                        model.setValue(mappingConfig.getTargetField(), sourceObject.get(mappingConfig.getSourceField()));
                    }
                }
                // 处理分录数据
                DynamicObjectCollection srcTaxEntry = sourceObject.getDynamicObjectCollection("entry_tax");
                if (srcTaxEntry != null && srcTaxEntry.size() > 0) {
                    // Rows are created in one batch, and the returned indexes map the i-th source
                    // row to its new row.
                    int[] newEntryRow = model.batchCreateNewEntryRow("entry_tax", srcTaxEntry.size());
                    for (int i = 0; i < srcTaxEntry.size(); i++) {
                        DynamicObject srcTaxObject = srcTaxEntry.get(i);
                        int rowIndex = newEntryRow[i];
                        for (FieldMappingConfig mappingConfig : mappingConfigList) {
                            if (mappingConfig.isEntryField()) {
                                model.setValue(mappingConfig.getTargetField(), srcTaxObject.get(mappingConfig.getSourceField()), rowIndex);
                            }
                        }
                    }
                }
                
            }
        }

        model.endInit();
        view.updateView();

        
    }

    /**
     * Builds the map read by linkGenerateCustomerOrSupplier, with one list under publicInfo and
     * one under entry_tax.
     */
    private static Map<String, List<FieldMappingConfig>> prepareCustomerMappingField() {
        Map<String, List<FieldMappingConfig>> mappingConfigMap = new HashMap<>();
        mappingConfigMap.put("publicInfo", preparePublicMappingField());
        List<FieldMappingConfig> taxEntryMappingConfigs = new ArrayList<>();
        taxEntryMappingConfigs.add(new FieldMappingConfig("taxregistplace", "taxregistplace", "", "", false));
        taxEntryMappingConfigs.add(new FieldMappingConfig("taxno", "taxno", "", "", false));
        taxEntryMappingConfigs.add(new FieldMappingConfig("taxcertificate", "taxcertificate", "entry_tax", "entry_tax", true));
        taxEntryMappingConfigs.add(new FieldMappingConfig("effectivedate", "effectivedate", "entry_tax", "entry_tax", true));
        taxEntryMappingConfigs.add(new FieldMappingConfig("expirydate", "expirydate", "entry_tax", "entry_tax", true));
        mappingConfigMap.put("entry_tax", taxEntryMappingConfigs);
        return mappingConfigMap;
    }

    private static Map<String, List<FieldMappingConfig>> prepareSupplierMappingField() {
        Map<String, List<FieldMappingConfig>> mappingConfigMap = new HashMap<>();
        mappingConfigMap.put("publicInfo", preparePublicMappingField());
        List<FieldMappingConfig> taxEntryMappingConfigs = new ArrayList<>();
        taxEntryMappingConfigs.add(new FieldMappingConfig("taxregistplace", "taxregistplace", "", "", false));
        taxEntryMappingConfigs.add(new FieldMappingConfig("taxno", "taxno", "", "", false));
        taxEntryMappingConfigs.add(new FieldMappingConfig("taxcertificate", "taxcertificate", "entry_tax", "entry_tax", true));
        taxEntryMappingConfigs.add(new FieldMappingConfig("effectivedate", "effectivedate", "entry_tax", "entry_tax", true));
        taxEntryMappingConfigs.add(new FieldMappingConfig("expirydate", "expirydate", "entry_tax", "entry_tax", true));
        mappingConfigMap.put("entry_tax", taxEntryMappingConfigs);
        return mappingConfigMap;
    }

    /**
     * Shared header-field list used by both builders; each call builds a new list, so the two maps
     * do not share list objects.
     */
    private static List<FieldMappingConfig> preparePublicMappingField() {
        // 共用字段
        List<FieldMappingConfig> publicMappingConfigs = new ArrayList<>();
        publicMappingConfigs.add(new FieldMappingConfig("picturefield", "picturefield", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("number", "number", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("name", "name", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("bizpartner", "bizpartner", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("simplename", "simplename", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("type", "type", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("chkisinternalcompany", "chkisinternalcompany", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("internal_company", "internal_company", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("country", "country", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("societycreditcode", "societycreditcode", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("tx_register_no", "tx_register_no", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("duns", "duns", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("artificialperson", "artificialperson", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("curegcapital", "curegcapital", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("regcapital", "regcapital", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("businessterm", "businessterm", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("businessscope", "businessscope", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("establishdate", "establishdate", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("linkman", "linkman", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("bizpartner_phone", "bizpartner_phone", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("bizpartner_fax", "bizpartner_fax", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("url", "url", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("postal_code", "postal_code", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("admindivision", "admindivision", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("bizpartner_address", "bizpartner_address", "", "", false));
        publicMappingConfigs.add(new FieldMappingConfig("idno", "idno", "", "", false));
        return publicMappingConfigs;
    }

    /**
     * 记录 操作日志
     * 
     * @param entityNumber
     * @param opName
     * @param operationResult
     */
    public static void saveOperLog(String entityNumber, String opName, String operationResult) {

        // The tag carries the entity and the full result text, while the description below is
        // capped.
        Map<String, Object> modifyContentTag = new HashMap<>(16);
        modifyContentTag.put("entity", entityNumber);
        modifyContentTag.put("operateResult", operationResult);

        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setBizAppID("0efa1992000000ac");
        logInfo.setBizObjID(entityNumber);
        logInfo.setOpName(opName, opName);
        String opDesc = operationResult;
        // Descriptions of 250 characters or more are cut to the first 250, so a 300-character
        // result keeps characters 0 to 249.
        if (opDesc.length() >= 250) {
            opDesc = opDesc.substring(0, 250);
        }
        logInfo.setOpDescription(opDesc);

        try {
            logInfo.setModifyContentTag(JSONUtils.toString(modifyContentTag));
        } catch (IOException e) {
            // If the tag cannot be serialised, the error text is stored as the tag instead, so the
            // log entry is still written.
            logInfo.setModifyContentTag("MasterDataHelper saveOperLog,call JSONUtils.toString err:" + e.getMessage());
            log.error("MasterDataHelper saveOperLog,call JSONUtils.toString err:", e);
        }

        // The log service is fetched on each call and the entry is added immediately.
        ILogService logSrv = (ILogService) ServiceFactory.getService(ILogService.class);
        logSrv.addLog(logInfo);
    }
}
