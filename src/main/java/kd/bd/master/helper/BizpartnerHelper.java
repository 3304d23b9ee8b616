/*
 * Keeps business partner records (bd_bizpartner) in step with the customer and supplier records
 * that point at them. On save, new rows are matched to stored partners by lowercase name plus
 * credit code, tax number or ID number. Unmatched rows get freshly built partners, matched
 * partners are refreshed from their rows, and all of them are saved in one "save" operation. On
 * delete, prepareOperParams must run before the operation to cache each row's partner in the
 * OperationContext parameter map; dealWithBizPartner reads that cache afterwards to delete
 * partners, or strip roles from them, once they are no longer referenced. The partnerrole field is
 * a comma-wrapped list of single-digit roles such as ",1,2,", where supplier code here uses "1"
 * and customer code uses "2".
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 *
 *         商务伙伴辅助类<br>
 */
public class BizpartnerHelper {

	private static final Log log = LogFactory.getLog(BizpartnerHelper.class);
	private static final String PROP_ID = "id";
	private static final String PROP_BIZPARTNER = "bizpartner";

	/**
	 * The role string keeps a comma before and after every digit, e.g. ",1,2,", so the
	 * exact-string comparisons and the replace of "digit," in the role updates below depend on
	 * that form.
	 */
	private static final String PROP_PARTNERROLE = "partnerrole";
	

	/**
	 * 保存商务伙伴
	 * @param newBizPartnerdatas 客户或供应商商务伙伴不存在才需要新建商务伙伴
	 */
	@SdkDeprecated
	public static void saveBizPartner(List<DynamicObject> newBizPartnerdatas, List<DynamicObject> oldBizPartnerdatas) throws KDBizException {
		// Partners from both lists are gathered here so that a single save operation, with one
		// combined error check, covers created and refreshed partners alike.
		List<DynamicObject> bizpartners = new ArrayList<>();
		// The trace span covers only building the list; the save operation below runs after the
		// span closes.
		try (TraceSpan span = Tracer.create("BizpartnerHelper", "saveBizPartner")) {
			// Both lists must be non-null; an empty list is simply skipped.
			if (newBizPartnerdatas.size() > 0) {
				bizpartners.addAll(saveBizPartner(newBizPartnerdatas));
			}
			if (oldBizPartnerdatas.size() > 0) {
				log.info("save bizpartner saveExitBizPartner");
				bizpartners.addAll(saveExitBizPartner(oldBizPartnerdatas));
			}
		}

		if (bizpartners.size() > 0) {
			OperateOption operateOption = OperateOption.create();
			// The option variable is passed as the string "true" rather than as a Boolean.
			operateOption.setVariableValue("ishasright", String.valueOf(true));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bd_bizpartner",
					bizpartners.toArray(new DynamicObject[bizpartners.size()]), operateOption);
			log.info("save bizpartner result:" + operationResult.isSuccess());
			// On failure every error and validation message is joined, each followed by a space,
			// into one KDBizException, so the caller sees all problems at once.
			if (!operationResult.isSuccess()) {
				List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
				StringBuilder error = new StringBuilder();
				for (IOperateInfo ori : errorInfoList) {
					error.append(ori.getMessage()).append(' ');
				}
				throw new KDBizException(error.toString());
			}
		}
	}

	/**
	 * Refreshes the partners already linked to existing customer or supplier rows. Each row is
	 * keyed by its partner id, read either from a loaded reference object or from a raw Long; a
	 * row with neither keeps the key 0L. Two rows with the same partner id collapse to the later
	 * one, so only that row's values are copied. The loaded partners are overwritten from their
	 * rows by bizpartnerSetValue, and a null or empty load gives an empty list, never null.
	 */
	public static List<DynamicObject> saveExitBizPartner(List<DynamicObject> oldBizPartnerdatas) {
		Map<Long, DynamicObject> map = new HashMap<>(oldBizPartnerdatas.size());
		for (DynamicObject existData : oldBizPartnerdatas) {
			Long pk = 0L;
			if (existData.get(PROP_BIZPARTNER) != null && existData.get(PROP_BIZPARTNER) instanceof DynamicObject) {
				final DynamicObject bizpartnerDyn = existData.getDynamicObject(PROP_BIZPARTNER);
				pk = bizpartnerDyn.getLong("id");
			} else if (existData.get(PROP_BIZPARTNER) != null && existData.get(PROP_BIZPARTNER) instanceof Long) {
				pk = existData.getLong(PROP_BIZPARTNER);
			}
			map.put(pk, existData);
		}
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bizpartner");
		DynamicObject[] bizpartnerDatas = BusinessDataServiceHelper.load(map.keySet().toArray(new Object[map.size()]),
				dt);
		List<DynamicObject> bizpartners = new ArrayList<>();
		if (bizpartnerDatas != null && bizpartnerDatas.length > 0) {
			bizpartners = new ArrayList<>(bizpartnerDatas.length);
			for (DynamicObject exitBizpartner : bizpartnerDatas) {
				bizpartners.add(bizpartnerSetValue(map, exitBizpartner));
			}
		}
		return bizpartners;
	}
	
	/**
	 * Builds the partner list for rows that are new to this save. Stored partners whose lowername
	 * matches any incoming name are fetched once and grouped by lowercase name, because names may
	 * repeat. Each row is then either linked to a matching stored partner, which is queued for a
	 * refresh, or given a freshly built partner that is also set on the row's bizpartner field.
	 */
	private static List<DynamicObject> saveBizPartner(List<DynamicObject> newBizPartnerdatas) {
		DynamicObject bizpartner = null;
		DynamicObject data = null;
		List<DynamicObject> bizpartners = new ArrayList<DynamicObject>();
		Map<Long,DynamicObject> map = new HashMap<Long,DynamicObject>();
		// Names are lowered with getLowerString on the current-locale value, so "ACME" and "acme"
		// query the same lowername; every row must carry a name.
		List<String> lowerNames = newBizPartnerdatas.stream().map(ex -> getLowerString(ex.getLocaleString("name").getLocaleValue()))
				.collect(Collectors.toList());
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("lowername", "in", lowerNames));
		Map<Object, DynamicObject> queryBizpartners = BusinessDataServiceHelper.loadFromCache("bd_bizpartner",
				filters.toArray(new QFilter[filters.size()]));
		// 使用名称来区别商务伙伴，允许重名,以小写名称为key，存放在Map里
		Map<String,List<DynamicObject>> bizpartnerNames = new HashMap<String,List<DynamicObject>>();
		if (!queryBizpartners.isEmpty() && queryBizpartners.size() > 0) {
			for (Map.Entry<Object, DynamicObject> dm : queryBizpartners.entrySet()) {
            	// The grouping key is the stored lowername's current-locale value, the same form
            	// as the lowered input names, so the containsKey lookups below line up.
            	String localValue = dm.getValue().getLocaleString("lowername").getLocaleValue();
            	List<DynamicObject> dynamicObjects = null;
            	if (!bizpartnerNames.containsKey(localValue)) {
            		dynamicObjects = new ArrayList<DynamicObject>(1);
            	}else {
            		dynamicObjects = bizpartnerNames.get(localValue);
            	}
            	dynamicObjects.add(dm.getValue());
            	bizpartnerNames.put(localValue,dynamicObjects);
			}
		}
		for(int i = 0;i < newBizPartnerdatas.size();i++) {
			data = newBizPartnerdatas.get(i);
			String name = getLowerString(data.getLocaleString("name").getLocaleValue());
			String type = data.getString("type");
			// Decides per row whether a new partner takes the row's own number (no code rule) or
			// leaves the number empty for the rule to fill.
			boolean enableFlag = isExistCodeRules();
			// 以当前传入名称，是否在数据库存在
			if (!bizpartnerNames.isEmpty() && bizpartnerNames.size() > 0 && bizpartnerNames.containsKey(name)) {
            	// 获取数据库存在的商务伙伴
            	List<DynamicObject> datas = bizpartnerNames.get(name);
            	if (datas!=null && datas.size() > 0) {
            		// 如果遍历结束，前端传入数据不存在数据库中，直接新增
            		boolean flag = false;
            		// Non-individual rows (type other than "4") match only when credit code, tax
            		// registration number and type are all equal. For example, row "Acme" of type
            		// "1" with codes X and Y matches a stored "acme" of type "1" with X and Y, but
            		// not one whose tax number is Z.
            		for (DynamicObject dm : datas) {
            			// 类型不为个人，且类型,统一社会信用代码,纳税人识别号相同
            			if (!"4".equals(type) && data.getString("societycreditcode").equals(dm.getString("societycreditcode")) 
            					&& data.getString("tx_register_no").equals(dm.getString("tx_register_no")) && data.getString("type").equals(dm.getString("type"))) {
            				// 类型不为个人，统一社会信用代码,纳税人识别号 都相同 ，则不新增数据
            				map.put(Long.valueOf(dm.getPkValue().toString()), data);
            				// Setting bizpartner_id links the row to the stored partner without
            				// building a new object. Because the map is keyed by partner id, two
            				// rows matching the same partner collapse to the later row, and
            				// getBizpartner copies only that row onto the partner.
            				data.set("bizpartner_id", Long.valueOf(dm.getPkValue().toString()));
            				flag = true;
            				break;
            			} else if ("4".equals(type) && type.equals(dm.getString("type")) && data.getString("idno").equals(dm.getString("idno"))) {
            				// 类型为个人，不校验 统一社会信用代码,纳税人识别号，ID相同数据不增加
            				map.put(Long.valueOf(dm.getPkValue().toString()), data);
            				// For type "4" the match needs only the same type and ID number, so
            				// two people with one name but different idno values become two
            				// partners.
            				data.set("bizpartner_id", Long.valueOf(dm.getPkValue().toString()));
            				flag = true;
            				break;
            			}
            		}
            		// No stored partner in this name group matched, so a new one is built for the
            		// row.
            		if (!flag) {
            			bizpartner = createBizpartner(data,i,enableFlag);
            			// Adding the new partner to the group lets a later row in the same batch,
            			// with the same name and codes, match it instead of creating a duplicate.
            			if (!bizpartnerNames.containsKey(name)) {
            				List<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>(1);
            				dynamicObjects.add(bizpartner);
            				bizpartnerNames.put(name, dynamicObjects);
    					} else {
            				datas.add(bizpartner);
            			}
            			data.set(PROP_BIZPARTNER, bizpartner);
            			bizpartners.add(bizpartner);
            		}
            	} else {
            		// 同上
            		bizpartner = createBizpartner(data,i,enableFlag);
            		if (!bizpartnerNames.containsKey(name)) {
            			List<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>(1);
        				dynamicObjects.add(bizpartner);
        				bizpartnerNames.put(name, dynamicObjects);
					}
            		data.set("bizpartner", bizpartner);
            		bizpartners.add(bizpartner);
            	}
            } else {
            	// 前端传入数据在数据库中不存在直接新增
            	bizpartner = createBizpartner(data,i,enableFlag);
            	if (!bizpartnerNames.containsKey(name)) {
            		List<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>(1);
    				dynamicObjects.add(bizpartner);
    				bizpartnerNames.put(name, dynamicObjects);
				}
            	data.set("bizpartner", bizpartner);
                bizpartners.add(bizpartner);
            }
		}
		// Matched stored partners are loaded and overwritten from their rows; getBizpartner may
		// return null, hence the check.
		if (!map.isEmpty() && map.size() > 0) {
			List<DynamicObject> bizpartnerList = getBizpartner(map);
			if (bizpartnerList != null) {
				bizpartners.addAll(bizpartnerList);
			}
		}
		return bizpartners;
	}


	/**
	 * Loads the partners whose ids are the map keys and overwrites each one from its mapped row
	 * via bizpartnerSetValue. Unlike saveExitBizPartner, it returns null rather than an empty list
	 * when nothing loads, so callers must check for null.
	 */
	public static List<DynamicObject> getBizpartner(Map<Long,DynamicObject> map) {
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bizpartner");
		DynamicObject[] exitBizpartners = BusinessDataServiceHelper.load(map.keySet().toArray(new Object[map.size()]),dt);
		List<DynamicObject> bizpartners = null;
        if(exitBizpartners != null && exitBizpartners.length > 0) {
        	bizpartners = new ArrayList<>(exitBizpartners.length);
			for (DynamicObject exitBizpartner : exitBizpartners) {
				bizpartners.add(bizpartnerSetValue(map, exitBizpartner));
			}
        }
        return bizpartners;
	}

	/**
	 * Copies a customer or supplier row onto an already stored partner and adds that row's role.
	 * The map must hold the partner's id; otherwise obj is null and the first read fails. Several
	 * fields are renamed on the way, e.g. bizpartner_address goes to address and bizpartner_phone
	 * goes to phone.
	 */
	public static DynamicObject bizpartnerSetValue(Map<Long, DynamicObject> map, DynamicObject exitBizpartner) {
		DynamicObject obj = map.get(exitBizpartner.getLong(PROP_ID));
		exitBizpartner.set("name", obj.get("name"));
		// lowername keeps only the locales whose value is non-empty, each lowercased with
		// String.toLowerCase.
		if (obj.get("name")!=null) {
			Object name= obj.get("name");
			final ILocaleString localeString = (ILocaleString)name;
			final LocaleString string = new LocaleString();
			for (final Map.Entry<String, String> entry : localeString.entrySet()) {
                final String val = entry.getValue();
                if (StringUtils.isNotEmpty(val)) {
                	string.put(entry.getKey(), val.toLowerCase());
                }
			 }
			exitBizpartner.set("lowername", string);
		}
		exitBizpartner.set("simplename", obj.get("simplename"));
		exitBizpartner.set("type", obj.get("type"));
		exitBizpartner.set("country", obj.get("country"));
		exitBizpartner.set("address", obj.get("bizpartner_address"));
		exitBizpartner.set("linkman", obj.get("linkman"));
		exitBizpartner.set("phone", obj.get("bizpartner_phone"));
		exitBizpartner.set("fax", obj.get("bizpartner_fax"));
		exitBizpartner.set("societycreditcode", obj.get("societycreditcode"));
		exitBizpartner.set("tx_register_no", obj.get("tx_register_no"));
		exitBizpartner.set("artificialperson", obj.get("artificialperson"));
		exitBizpartner.set("internal_company", obj.get("internal_company"));
		exitBizpartner.set("picturefield", obj.get("picturefield"));
		exitBizpartner.set("regcapital", obj.get("regcapital"));
		exitBizpartner.set("establishdate", obj.get("establishdate"));
		exitBizpartner.set("businessterm", obj.get("businessterm"));
		exitBizpartner.set("businessscope", obj.get("businessscope"));
		exitBizpartner.set("idno", obj.get("idno"));
		exitBizpartner.set("postal_code", obj.get("postal_code"));
		exitBizpartner.set("admindivision", obj.get("admindivision"));
		exitBizpartner.set("url", obj.get("url"));
		exitBizpartner.set("duns",obj.get("duns"));
		exitBizpartner.set("curegcapital", obj.get("curegcapital"));
		exitBizpartner.set("chkisinternalcompany", obj.get("chkisinternalcompany"));
		// A supplier row adds role "1": ",2," becomes ",1,2,", ",3," becomes ",1,3,", ",2,3,"
		// becomes ",1,2,3," and a bare "," becomes ",1,". Any other value, including one that
		// already holds "1", is left as it is. Each result differs from the later patterns, so at
		// most one rewrite fires.
		if("bd_supplier".equals(obj.getDataEntityType().getName())) {
			if(",2,".equals(exitBizpartner.getString(PROP_PARTNERROLE)))exitBizpartner.set(PROP_PARTNERROLE, ",1,2,");
			if(",3,".equals(exitBizpartner.getString(PROP_PARTNERROLE)))exitBizpartner.set(PROP_PARTNERROLE, ",1,3,");
			if(",2,3,".equals(exitBizpartner.getString(PROP_PARTNERROLE)))exitBizpartner.set(PROP_PARTNERROLE, ",1,2,3,");
			if(",".equals(exitBizpartner.getString(PROP_PARTNERROLE)))exitBizpartner.set(PROP_PARTNERROLE, ",1,");
		}
		// A customer row adds role "2" the same way: ",1," becomes ",1,2,", ",3," becomes ",2,3,",
		// ",1,3," becomes ",1,2,3," and "," becomes ",2,".
		if("bd_customer".equals(obj.getDataEntityType().getName())) {
			if(",1,".equals(exitBizpartner.getString(PROP_PARTNERROLE)))exitBizpartner.set(PROP_PARTNERROLE, ",1,2,");
			if(",3,".equals(exitBizpartner.getString(PROP_PARTNERROLE)))exitBizpartner.set(PROP_PARTNERROLE, ",2,3,");
			if(",1,3,".equals(exitBizpartner.getString(PROP_PARTNERROLE)))exitBizpartner.set(PROP_PARTNERROLE, ",1,2,3,");
			if(",".equals(exitBizpartner.getString(PROP_PARTNERROLE)))exitBizpartner.set(PROP_PARTNERROLE, ",2,");
		}
		return exitBizpartner;
	}

	/**
	 * Builds, but does not save, a new partner from a customer or supplier row. A fresh long id
	 * from the T_BD_BIZPARTNER sequence serves as both id and masterid. The partner starts
	 * enabled, with status "C", the row's creator and the current time.
	 */
	public static DynamicObject createBizpartner(DynamicObject data,int i,boolean enableFlag) {
		DynamicObject bizpartner = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
		long id = DB.genLongId("T_BD_BIZPARTNER");
		bizpartner.set("id", id);
		bizpartner.set("masterid", id);
		bizpartner.set("enable", "1");
		bizpartner.set("status", "C");
		bizpartner.set("creator", data.get("creator"));
		bizpartner.set("createtime", TimeServiceHelper.now());
		// When a code rule is in force the number is left unset so the rule can assign it;
		// otherwise the row's number is reused.
		if (!enableFlag) {
			bizpartner.set("number", data.getString("number"));
		}
		bizpartner.set("name", data.get("name"));
		// lowername is built as in bizpartnerSetValue, with one lowercased entry per locale that
		// has a non-empty value.
		if (data.get("name")!=null) {
			Object name= data.get("name");
			final ILocaleString localeString = (ILocaleString)name;
			final LocaleString string = new LocaleString();
			for (final Map.Entry<String, String> entry : localeString.entrySet()) {
                final String val = entry.getValue();
                if (StringUtils.isNotEmpty(val)) {
                	string.put(entry.getKey(), val.toLowerCase());
                }
			}
			bizpartner.set("lowername", string);
		}
		bizpartner.set("simplename", data.get("simplename"));
		bizpartner.set("type", data.get("type"));
		bizpartner.set("country", data.get("country"));
		bizpartner.set("address", data.get("bizpartner_address"));
		bizpartner.set("linkman", data.get("linkman"));
		bizpartner.set("phone", data.get("bizpartner_phone"));
		bizpartner.set("fax", data.get("bizpartner_fax"));
		bizpartner.set("societycreditcode", data.get("societycreditcode"));
		bizpartner.set("tx_register_no", data.get("tx_register_no"));
		bizpartner.set("artificialperson", data.get("artificialperson"));
		bizpartner.set("internal_company", data.get("internal_company"));
		bizpartner.set("picturefield", data.get("picturefield"));
		bizpartner.set("postal_code", data.get("postal_code"));
		bizpartner.set("regcapital", data.get("regcapital"));
		bizpartner.set("establishdate", data.get("establishdate"));
		bizpartner.set("businessterm", data.get("businessterm"));
		bizpartner.set("businessscope", data.get("businessscope"));
		bizpartner.set("idno", data.get("idno"));
		bizpartner.set("admindivision", data.get("admindivision"));
		bizpartner.set("url", data.get("url"));
		bizpartner.set("duns",data.get("duns"));
		bizpartner.set("curegcapital", data.get("curegcapital"));
		bizpartner.set("chkisinternalcompany", data.get("chkisinternalcompany"));
		// The source entity decides the single starting role: ",2," for a customer and ",1," for a
		// supplier. A row from any other entity gets no role and neither flag.
		if("bd_customer".equals(data.getDataEntityType().getName())) {
			bizpartner.set("iscustomer", Boolean.TRUE);
			bizpartner.set(PROP_PARTNERROLE, ",2,");
		}
		if("bd_supplier".equals(data.getDataEntityType().getName())) {
			bizpartner.set("issupplier", Boolean.TRUE);
			bizpartner.set(PROP_PARTNERROLE, ",1,");
		}
		return bizpartner;
	}
	
	/**
	 * 商务伙伴是否存在当前组织可用的编码规则
	 * true:存在编码规则，编码由规则生成
	 * false:不存在编码规则，使用传入的编码
	 * @return
	 */
	private static boolean isExistCodeRules() {
		// Asks the code-rule service whether a rule exists for bd_bizpartner, checked against a
		// blank new partner and the current request's org id given as a string.
		DynamicObject bizpartner = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
		return CodeRuleServiceHelper.isExist("bd_bizpartner", bizpartner, String.valueOf(RequestContext.get().getOrgId()));
	}
	
	
	/**
	 * 准备商务伙伴操作参数
	 * @param e 
	 * @param entityName BillFormId
	 * @return 操作参数
	 */
	public static OperationContext prepareOperParams(BeforeOperationArgs e, String entityName) {
		// Runs before the operation and caches each row's partner, so dealWithBizPartner can read
		// it in the after-operation step. A null entity array yields an empty context, and rows
		// without a partner contribute id 0L to the query. Only id, number and partnerrole are
		// loaded. Each partner is stored under String.valueOf of its pk, the same key that
		// bizPartnerPreProcessing builds.
		OperationContext operContext = new OperationContext();
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null) {
			return operContext;
		}
		List<Object> partnerIds = new ArrayList<>(dataEntities.length);
		// 取得所有商务伙伴的id
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject tempObj = dataEntities[i];
			// 没有商务伙伴时取0
			DynamicObject bizPartner = tempObj.getDynamicObject(PROP_BIZPARTNER);
			final Object partnerId = bizPartner == null ? 0L : bizPartner.getPkValue();
			partnerIds.add(partnerId);
		}
		// 查询所有商务伙伴信息
		try (TraceSpan span = Tracer.create("BizpartnerHelper", "prepareOperParams")) {
			DynamicObject[] partnerArr = BusinessDataServiceHelper.load("bd_bizpartner", "id, number, partnerrole",
					new QFilter[] { new QFilter("id", "in", partnerIds) });
			Map<String, Object> operParamsMap = operContext.getParameter();
			// The context's parameter map is created here when absent, sized to the number of
			// loaded partners.
			if (operParamsMap == null) {
				operParamsMap = new HashMap<>(partnerArr.length);
				operContext.setParameter(operParamsMap);
			}
			// 取出商务伙伴，放入操作参数中(以商务伙伴id为key)
			for (DynamicObject partner : partnerArr) {
				operParamsMap.put(String.valueOf(partner.getPkValue()), partner);
			}
		}
		return operContext;
	}

	/**
	 * 处理商务伙伴数据：更新或删除
	 * @param afterOperArgs
	 * @param operContext
	 * @param entityName
	 * @param partnerRoleNumber
	 */
	public static void dealWithBizPartner(AfterOperationArgs afterOperArgs, OperationContext operContext,
			String entityName, String partnerRoleNumber) {
		// Runs after the operation, using the cache from prepareOperParams; partnerRoleNumber is
		// the caller's single role digit, such as "1". Any exception is logged together with
		// entityName and is not rethrown, so partner clean-up never fails the caller's operation.
		try {
			DynamicObject[] dataEntities = afterOperArgs.getDataEntities();
			if (dataEntities == null) {
				log.info("BizpartnerHelper.dealWithBizPartner, dataEntities is null");
				return;
			}
			Map<String, Object> operParamsMap = operContext.getParameter();
			// Without a cached partner there is nothing to compare, so the step ends quietly.
			if (operParamsMap == null || operParamsMap.isEmpty()) {
				log.info("BizpartnerHelper.dealWithBizPartner, operParamsMap is null");
				return;
			}
			// 准备数据，ID集合和根据Partner角色处理的集合
			Set<Long> needDelBizPartnerIdSet = new HashSet<>(dataEntities.length);
			Set<DynamicObject> needUpdBizPartnerEntitySet = new HashSet<>(dataEntities.length);
			// 对数据进行预处理，找出需要删除的和需要更新的
			bizPartnerPreProcessing(dataEntities, operParamsMap, entityName, partnerRoleNumber,
							needDelBizPartnerIdSet, needUpdBizPartnerEntitySet);
			// 批量删除商务伙伴
			if (!needDelBizPartnerIdSet.isEmpty()) {
				// Partners whose only role was the current one are deleted in one batch. The
				// result and its messages are logged, but a failed delete is neither retried nor
				// raised.
				try (TraceSpan span = Tracer.create("BizpartnerHelper", "batch delete partner")) {
					int needDelBizPartnerIdSetSize = needDelBizPartnerIdSet.size();
					log.info("BizpartnerHelper batch delete bd_bizpartner " + needDelBizPartnerIdSetSize + " record");
					OperationResult delResult = OperationServiceHelper.executeOperate("delete",
							"bd_bizpartner", needDelBizPartnerIdSet.toArray(), null);
					List<String> errInfo = delResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
							.collect(Collectors.toList());
					log.info("BizpartnerHelper batch delete bd_bizpartner " + needDelBizPartnerIdSetSize + " record,"
							+ " result: " + delResult.isSuccess() + ":" + errInfo
							+ ", delBizPartnerId:" + needDelBizPartnerIdSet);
				}
			}
			// 批量更新商务伙伴
			if (!needUpdBizPartnerEntitySet.isEmpty()) {
				// Partners that keep other roles are written with their trimmed role string
				// through SaveServiceHelper.update rather than through a save operation.
				try (TraceSpan span = Tracer.create("BizpartnerHelper", "batch update partner role")) {
					int needUpdBizPartnerEntitySetSize = needUpdBizPartnerEntitySet.size();
					log.info("BizpartnerHelper batch update BizPartner " + needUpdBizPartnerEntitySetSize + " record");
					SaveServiceHelper.update(needUpdBizPartnerEntitySet.toArray(new DynamicObject[needUpdBizPartnerEntitySetSize]));
				}
			}
		} catch (Exception e) {
			log.error(entityName + " BizpartnerHelper.dealWithBizPartner exception", e);
		}
	}

	/**
	 * 商务伙伴预处理，找出需要删除的和需要更新的
	 * @param dataEntities
	 * @param operParamsMap
	 * @param entityName
	 * @param partnerRoleNumber
	 * @param needDelBizPartnerIdSet
	 * @param needUpdBizPartnerEntitySet
	 */
	private static void bizPartnerPreProcessing(DynamicObject[] dataEntities, Map<String, Object> operParamsMap,
			String entityName, String partnerRoleNumber, Set<Long> needDelBizPartnerIdSet,
			Set<DynamicObject> needUpdBizPartnerEntitySet) {
		// Sorts each row's cached partner into the delete set or the update set. A partner is
		// skipped when it is not cached, has an empty role, or is still referenced by some row of
		// entityName. Splitting ",1," gives "" and "1"; after blanks and the current role are
		// dropped nothing is left, so the partner is deleted. For ",1,2," with role "1", "2"
		// remains, so removing "1," leaves ",2," and the partner is updated. A bare "," splits
		// into no parts and is skipped.
		Map<Long, Boolean> bizPartnerInUsedMap = queryBizPartnerInUsedMap(operParamsMap, entityName);
		for (int i = 0; i < dataEntities.length; i++) {
			final DynamicObject bizPartnerEntity = dataEntities[i].getDynamicObject(PROP_BIZPARTNER);
			// Rows without a partner use the key "0", which prepareOperParams never stores, so
			// they fall through.
			final String bizPartnerId = bizPartnerEntity == null ? "0" : String.valueOf(bizPartnerEntity.getPkValue());
			final Object bizPartner = operParamsMap.get(bizPartnerId);
			final DynamicObject bizPartnerDyn = bizPartner instanceof DynamicObject ? (DynamicObject) bizPartner : null;
			if (bizPartnerDyn != null) {
				final String partnerRole = bizPartnerDyn.getString(PROP_PARTNERROLE);
				if (StringUtils.isEmpty(partnerRole)) {
					continue;
				}
				final Long bizPartnerIdKey = Long.valueOf(String.valueOf(bizPartnerDyn.getPkValue()));
				// 商务伙伴仍在使用则不处理
				if (bizPartnerInUsedMap.get(bizPartnerIdKey) != null) {
					continue;
				}
				String[] roleArr = partnerRole.split(",");
				if (roleArr.length <= 0) {
					continue;
				}
				// 是否全是当前实体单据的角色
				List<String> notCurEntityRoleList = Arrays.stream(roleArr)
						.filter(r -> !"".equals(r) && !partnerRoleNumber.equals(r)).collect(Collectors.toList());
				final boolean onlyCurEntityRole = notCurEntityRoleList.size() == 0;
				// 删除商务伙伴
				if (onlyCurEntityRole) {
					needDelBizPartnerIdSet.add(bizPartnerIdKey);
				} else {
					// 更新商务伙伴角色
					bizPartnerDyn.set(PROP_PARTNERROLE,
							partnerRole.replace(partnerRoleNumber + ",", ""));
					needUpdBizPartnerEntitySet.add(bizPartnerDyn);
				}
			}
		}
	}

	/**
	 * 查询商务伙伴是否还在使用
	 * @param operParamsMap 操作参数
	 * @param entityName  BillFormId
	 * @return key: 商务伙伴id， value：是否还在使用标记
	 */
	private static Map<Long, Boolean> queryBizPartnerInUsedMap(Map<String, Object> operParamsMap,
			String entityName) {
		// 商务伙伴id集合
		List<Long> bizPartnerIdList = new ArrayList<>(operParamsMap.size());
		// 取得所有商务伙伴的id
		for (Object bizPartner : operParamsMap.values()) {
			final DynamicObject bizPartnerEntity = bizPartner instanceof DynamicObject ? (DynamicObject) bizPartner
					: null;
			if (bizPartnerEntity != null) {
				bizPartnerIdList.add(bizPartnerEntity.getLong(PROP_ID));
			}
		}
		// 查单据上商务伙伴是否还在使用
		try (TraceSpan span = Tracer.create("BizpartnerHelper", "queryBizPartnerInUsedMap-loadFromCache")) {
			// Collects every cached partner id and runs one cached query for the rows of
			// entityName that still reference any of them. The returned map holds TRUE for each
			// referenced partner id; ids absent from the map count as unused.
			Map<Object, DynamicObject> idObjMap = BusinessDataServiceHelper.loadFromCache(entityName,
					"id,bizpartner", new QFilter[] { new QFilter(PROP_BIZPARTNER, "in", bizPartnerIdList) });
			Map<Long, Boolean> bizPartnerInUsedMap = new HashMap<>(idObjMap.size());
			for (DynamicObject customerSupplier : idObjMap.values()) {
				bizPartnerInUsedMap.put(customerSupplier.getDynamicObject(PROP_BIZPARTNER).getLong(PROP_ID),
						Boolean.TRUE);
			}
			return bizPartnerInUsedMap;
		}
	}

	/**
	 * Checks whether each row's partner is referenced elsewhere, ignoring references from
	 * bd_customer, bd_supplier and bd_malsupplier. The result maps a row's pk to a localized
	 * message naming the referencing entity and field; rows whose partner is unreferenced get no
	 * entry. A null or empty check result gives an empty map.
	 */
	public static Map<Object, String> bizpartnerReferenceChecking(ExtendedDataEntity[] dataEntities) {
		Map<Object, String> result = new HashMap<Object, String>(16);
		Set<Object> bizpartnerIds = new HashSet<Object>(dataEntities.length);
		for (ExtendedDataEntity extDataEntity : dataEntities) {
			DynamicObject dataEntity = extDataEntity.getDataEntity();
			DynamicObject bizpartner = dataEntity.getDynamicObject(PROP_BIZPARTNER);
			if (bizpartner != null) {
				bizpartnerIds.add(bizpartner.getPkValue());
			}
		}

		List<String> ignoreRefEntityIds = new LinkedList<String>();
		ignoreRefEntityIds.add("bd_customer");
		ignoreRefEntityIds.add("bd_supplier");
		ignoreRefEntityIds.add("bd_malsupplier");

		Map<Object, BaseDataCheckRefrenceResult> checkRefrenced = BaseDataRefrenceHelper
				.checkRefrenced("bd_bizpartner", bizpartnerIds.toArray(new Object[bizpartnerIds.size()]),
						ignoreRefEntityIds, null, null);
		if (checkRefrenced == null || checkRefrenced.isEmpty()) {
			return result;
		}

		for (ExtendedDataEntity extDataEntity : dataEntities) {
			DynamicObject dataEntity = extDataEntity.getDataEntity();
			DynamicObject bizpartner = dataEntity.getDynamicObject(PROP_BIZPARTNER);
			// A row without a partner looks up 0L, which was never sent to the check, so it finds
			// nothing and is skipped.
			Object bizpartnerId = bizpartner == null ? 0L : bizpartner.getPkValue();
			BaseDataCheckRefrenceResult refCheckResult = checkRefrenced.get(bizpartnerId);
			if (refCheckResult == null || !refCheckResult.isRefence()) {
				continue;
			}

			String billName = getRefBillName(refCheckResult);
			String fieldName = getRefFieldName(refCheckResult);
			String checkingMsg = String.format(
					ResManager.loadKDString("存在引用不能被删除，“%1$s”的字段“%2$s”引用了商务伙伴。",
							"BizpartnerHelper_1", "bd-master-business"),
					billName, fieldName);
			result.put(dataEntity.getPkValue(), checkingMsg);
		}
		return result;
	}

	// 读取引用实体名称
	private static String getRefBillName(BaseDataCheckRefrenceResult refrenceCheckResult) {
		// Reads the referencing entity's display name from the metadata cache.
		MainEntityType refMainType = EntityMetadataCache
				.getDataEntityType(refrenceCheckResult.getRefenceKey().getRefEntityKey());
		return refMainType.getDisplayName().toString();
	}

	/* 读取引用字段名称 */
	private static String getRefFieldName(BaseDataCheckRefrenceResult refrenceCheckResult) {
		// Resolves the display name of the referencing field, falling back to the raw column name
		// when no field matches.
		MainEntityType refMainType = EntityMetadataCache
				.getDataEntityType(refrenceCheckResult.getRefenceKey().getRefEntityKey());

		String fieldName = refrenceCheckResult.getRefenceKey().getRefCol();

		// A plain field matches when its alias equals the column, ignoring case. A multi-basedata
		// field matches when the column is "fbasedataid" and the referencing table equals the
		// field's alias. The first match ends the scan.
		for (IDataEntityProperty property : refMainType.getAllFields().values()) {
			if (property instanceof IFieldHandle && kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(property.getAlias(),
					refrenceCheckResult.getRefenceKey().getRefCol())) {
				fieldName = ((IFieldHandle) property).getDisplayName().toString();
				break;
			} else if (property instanceof MulBasedataProp && kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(
					refrenceCheckResult.getRefenceKey().getRefCol(), "fbasedataid") && kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(
							refrenceCheckResult.getRefenceKey().getRefTable(),
							((MulBasedataProp) property).getAlias())) {
				fieldName = ((MulBasedataProp) property).getDisplayName().toString();
				break;
			}
		}
		return fieldName;
	}
	

	/**
	 * 判断商务伙伴是否启用商务伙伴引用检查
	 *
	 * @return
	 */
	public static boolean isEnablePartnerRefCheck() {
		// Returns true only when the cached application parameter "enablepartnerrefcheck" is a
		// Boolean TRUE; a missing or non-Boolean value gives false.
		Map<String, Object> sysParamMap = MasterDataHelper.loadAppParameterFromCache("15");
		Object enablePartnerRefCheck = sysParamMap.get("enablepartnerrefcheck");
		log.info("isEnablePartnerRefCheck=" + enablePartnerRefCheck);
		return enablePartnerRefCheck instanceof Boolean && (Boolean) enablePartnerRefCheck;
	}
	
	
	/**
	 * 商务伙伴是否启用，默认为true
	 * @return
	 */
	public static boolean isEnablepartner() {
		// Unlike the reference-check flag, a missing "enablepartner" value counts as enabled,
		// while a present non-Boolean value gives false.
		Map<String, Object> sysParamMap = MasterDataHelper.loadAppParameterFromCache("15");
		Object enablepartner = sysParamMap.get("enablepartner");
		log.info("enablepartner=" + enablepartner);
		return enablepartner == null ? true : (enablepartner instanceof Boolean && (Boolean) enablepartner);
	}
	
	
	/**
	 * 检查商务伙伴关联介入点
	 * entity:单据标识/基础资料id
	 * operationKey:操作标识
	 */
	public static boolean isEnableRelatePartner(String entity,String operationKey) {
		// Decides whether operationKey is the point at which partners are linked for this form.
		// With no "vendorpartnertimepoint" setting, or a blank one, only "save" qualifies. A
		// setting of "save" also accepts "submit"; any other setting must equal operationKey
		// exactly, so "audit" accepts "audit" but not "save".
		Map<String, Object> confMap = MaterialServiceHelper.getBillParameterWithForm(entity);
		if(!confMap.containsKey("vendorpartnertimepoint")) {
			return "save".equals(operationKey) ;
		}
		String vendorPartnerTimePoint = (String)confMap.get("vendorpartnertimepoint");
		if(StringUtils.isBlank(vendorPartnerTimePoint)) {
			return "save".equals(operationKey) ;
		}
		if("save".equals(vendorPartnerTimePoint)&&"submit".equals(operationKey)) {
			return true;
		}
		return vendorPartnerTimePoint.equals(operationKey);
	}


	/**
	 * 赋值给客户的商务伙伴id
	 * @param ids 需要更新的客户id集
	 * @param id  需要更新的商务伙伴
	 * */
	public void updateCustomerBizPartner(List<Long> ids, Long id) {
		// ids are customer record ids; executeUpdate maps them to masterids and appends the
		// placeholders to this SQL prefix.
		log.info("需要更新的客户id集:" + ids + "需要更新的商务伙伴id:" + id);
		StringBuilder updateSql = new StringBuilder("update t_bd_customer set fbizpartnerid = ? where Fmasterid in(");
		executeUpdate(ids, id, updateSql, "bd_customer");
		
	}



	/**
	 * 赋值给供应商的商务伙伴id
	 * @param ids 需要更新的供应商id集
	 * @param id  需要更新的商务伙伴
	 * */
	public void updateSupplierBizPartner(List<Long> ids, Long id) {
		// Works as the customer variant does, for suppliers and role "1".
		log.info("需要更新的供应商id集:" + ids + "需要更新的商务伙伴id:" + id);
		StringBuilder updateSql = new StringBuilder("update t_bd_supplier set fbizpartnerid = ? where Fmasterid in(");
		executeUpdate(ids, id, updateSql, "bd_supplier");


	}

	/**
	 * 执行更新
	 * @param ids 需要更新的客户或供应商id集
	 * @param id  需要更新的商务伙伴
	 * @param updateSql  sql
	 * @param type  客户或供应商
	 * */
	private void executeUpdate(List<Long> ids, Long id, StringBuilder updateSql, String type) {
		// Points customers or suppliers at partner id and then adjusts roles. A missing target
		// partner ends the call after a log line. A type other than bd_supplier or bd_customer
		// leaves masterDatas null, so nothing changes. Rows whose masterid is 0 or that have no
		// partner are logged and left out of the update.
		DynamicObject bizpartner = BusinessDataServiceHelper.loadSingle("bd_bizpartner", new QFilter[]{new QFilter("id", "=", id)});
		if (bizpartner == null) {
			log.info("传入的id查询数据库后，商务伙伴不存在。");
			return;
		} else {
			List<Object> masterDatas = null;
			Set<Object> bizpartnerIdSet = null;
			Map<Long,Long> supplierdataMap = new HashMap<>();
			Map<Long,Long> customerdataMap = new HashMap<>();
			Map<Long,DynamicObject> supBizPartnerMap = new HashMap<>();
			Map<Long,DynamicObject> cusBizPartnerMap = new HashMap<>();
			if ("bd_supplier".equals(type)) {
				// ids are record ids, but the SQL updates by Fmasterid. Only rows that have both a
				// partner and a nonzero masterid are collected. The old partner ids go into
				// bizpartnerIdSet so their roles can be revisited after the update.
				DynamicObject[] supplierList = BusinessDataServiceHelper.load("bd_supplier", "id,masterid,bizpartner", new QFilter[] { new QFilter(PROP_ID, "in", ids) });
				masterDatas = new ArrayList<>(supplierList.length);
				bizpartnerIdSet = new HashSet<>(supplierList.length);
				for (DynamicObject supplier : supplierList) {
					Long masterid = supplier.getLong("masterid");
					DynamicObject bpn = supplier.getDynamicObject(PROP_BIZPARTNER);
					if(masterid == 0) {
						log.info("供应商id："+supplier.getPkValue() +"的供应商数据masterid=0");
					}
					if(bpn == null) {
						log.info("供应商id："+supplier.getPkValue() +"的商务伙伴数据为空");
					}
					if(bpn != null && masterid != 0) {
						masterDatas.add(masterid);
						bizpartnerIdSet.add(bpn.getPkValue());
						// Both maps are keyed by the old partner id, so when several rows share
						// one old partner only the last row's id and reference are kept;
						// bizpartnerIdSet still holds that partner once.
						supplierdataMap.put(bpn.getLong(PROP_ID),supplier.getLong(PROP_ID));
						supBizPartnerMap.put(bpn.getLong(PROP_ID),bpn);
					}
				}
			} else if ("bd_customer".equals(type)) {
				DynamicObject[] customerList = BusinessDataServiceHelper.load("bd_customer", "id,masterid,bizpartner", new QFilter[] { new QFilter(PROP_ID, "in", ids) });
				masterDatas = new ArrayList<>(customerList.length);
				bizpartnerIdSet = new HashSet<>(customerList.length);
				for (DynamicObject customer : customerList) {
					Long masterid = customer.getLong("masterid");
					DynamicObject bpn = customer.getDynamicObject(PROP_BIZPARTNER);
					if(masterid == 0) {
						log.info("客户id："+customer.getPkValue() +"的客户数据masterid=0");
					}
					if(bpn == null) {
						log.info("客户id："+customer.getPkValue() +"的商务伙伴数据为空");
					}
					if(bpn != null && masterid != 0) {
						masterDatas.add(masterid);
						bizpartnerIdSet.add(bpn.getPkValue());
						customerdataMap.put(bpn.getLong(PROP_ID), customer.getLong(PROP_ID));
						cusBizPartnerMap.put(bpn.getLong(PROP_ID),bpn);
					}
				}
			}
			if (masterDatas != null && masterDatas.size() > 0) {
				// A failed update marks the transaction for rollback, is logged and rethrown, so
				// the role save below does not run.
				try(TXHandle h = TX.required(getClass().getName())){
					try {
						// params[0] binds the new partner id to the SET placeholder and the rest
						// bind masterids; for three masterids the SQL ends "in(?,?,?)" once the
						// trailing comma is dropped. The builder passed in is mutated, so it
						// cannot be reused for another call.
						Object[] params = new Object[masterDatas.size() + 1];
						params[0] = id;
						for (int i = 0; i < masterDatas.size(); i++) {
							updateSql.append("?,");
							params[i + 1] = masterDatas.get(i);
						}
						updateSql.deleteCharAt(updateSql.length() - 1);
						updateSql.append(')');
						DB.execute(DBRoute.basedata, updateSql.toString(), params);
					}catch(Throwable e) {
						h.markRollback();
						log.error(e.getMessage());
						throw e;
					}
				}


				// The target partner gains the caller's role only when a substring test shows it
				// is missing; a supplier call on ",2," yields ",1,2,".
				String partnerRole = bizpartner.getString(PROP_PARTNERROLE);
				if ("bd_supplier".equals(type) && !partnerRole.contains("1")) {
					bizpartner.set(PROP_PARTNERROLE, getSortString(partnerRole,"1"));
				} else if ("bd_customer".equals(type) && !partnerRole.contains("2")) {
					bizpartner.set(PROP_PARTNERROLE, getSortString(partnerRole,"2"));
				}

				// This save and the role saves below run after the transaction handle is closed,
				// and their failures are only logged. If this first save fails, the old partners
				// keep their roles.
				OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bd_bizpartner",
						new DynamicObject[] { bizpartner }, OperateOption.create());
				if (!operationResult.isSuccess()) {
					log.error("保存商务伙伴失败。" + operationResult.getAllErrorInfo());
				} else {
					//移除对应的角色
					 DynamicObject[] updateBizpartnerDatas = null;
					// Old partners that no supplier points at any more lose role "1". If no
					// supplier references any of them, all are reloaded and trimmed. Otherwise
					// each old partner in supplierdataMap is checked against the remaining
					// suppliers, and only unmatched ones are trimmed, using the reference object
					// loaded with the supplier. The customer branch does the same with role "2".
					if ("bd_supplier".equals(type)) {
						// 反查供应商是否存在
						DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,masterid,bizpartner", new QFilter[] { new QFilter(PROP_BIZPARTNER, "in", bizpartnerIdSet) });
						if (suppliers == null || suppliers.length == 0) {
							DynamicObject[] bizpartners = BusinessDataServiceHelper.load("bd_bizpartner", "id,partnerrole", new QFilter[] { new QFilter(PROP_ID, "in", bizpartnerIdSet) });
							updateBizpartnerDatas = removePartnerRole(bizpartners,"1");
						}else {
							List<DynamicObject> updateBizpartners = new ArrayList<>(suppliers.length);
							boolean flag = false;
							for (Map.Entry<Long,Long> entry : supplierdataMap.entrySet()) {
								for (DynamicObject supplier : suppliers) {
									Long bizpartnerId = supplier.getDynamicObject(PROP_BIZPARTNER).getLong(PROP_ID);
									if (entry.getKey().equals(bizpartnerId)) {
										flag = true;
										break;
									}
								}
								if (!flag) {
									updateBizpartners.add(supBizPartnerMap.get(entry.getKey()));
								}
								// The flag is reset so the next old partner starts out unmatched.
								flag = false;
							}
							updateBizpartnerDatas = removePartnerRole(updateBizpartners.toArray(new DynamicObject[updateBizpartners.size()]),"1");
						}
					} else if ("bd_customer".equals(type)) {
						// 反查客户是否存在
						DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id,masterid,bizpartner", new QFilter[] { new QFilter(PROP_BIZPARTNER, "in", bizpartnerIdSet) });
						if (customers == null || customers.length == 0) {
							 DynamicObject[] bizpartners = BusinessDataServiceHelper.load("bd_bizpartner", "id,partnerrole", new QFilter[] { new QFilter(PROP_ID, "in", bizpartnerIdSet) });
							 updateBizpartnerDatas = removePartnerRole(bizpartners,"2");
						}else {
							List<DynamicObject> updateBizpartners = new ArrayList<>(customers.length);
							boolean flag = false;
							for (Map.Entry<Long,Long> entry : customerdataMap.entrySet()) {
								for (DynamicObject customer : customers) {
									Long bizpartnerId = customer.getDynamicObject(PROP_BIZPARTNER).getLong(PROP_ID);
									if (entry.getKey().equals(bizpartnerId)) {
										flag = true;
										break;
									}
								}
								if (!flag) {
									updateBizpartners.add(cusBizPartnerMap.get(entry.getKey()));
								}
								flag = false;
							}
							updateBizpartnerDatas = removePartnerRole(updateBizpartners.toArray(new DynamicObject[updateBizpartners.size()]),"2");
						}
					}
					// updateBizpartnerDatas stays null only when type matched neither entity.
					if (updateBizpartnerDatas != null) {
						 OperationResult op = OperationServiceHelper.executeOperate("save", "bd_bizpartner",updateBizpartnerDatas, OperateOption.create());
						 if (!op.isSuccess()) {
							log.error("更新商务伙伴伙伴角色失败。" + op.getAllErrorInfo());
						}
					}
				}
			}
		}
		
	}

	/**
	 * Adds one role digit and rebuilds a sorted, comma-wrapped string. Roles are joined without
	 * separators, so each must be a single character, and the caller adds a digit only when it is
	 * absent. For example, ",3," plus "1" gives "31", sorted to "13" and returned as ",1,3,"; a
	 * bare "," plus "2" gives ",2,".
	 */
	private String getSortString(String partnerRole,String newStringValue) {
		String[] arr = partnerRole.split(",");
		StringBuilder sb = new StringBuilder();
		StringBuilder newsb = new StringBuilder();
		if (arr != null && arr.length > 0) {
			for (int i = 0; i < arr.length; i++) {
		 		sb.append(arr[i]);
			}
		}
		sb.append(newStringValue);
		
		char[] chars = sb.toString().toCharArray();
        Arrays.sort(chars);
        newsb.append(',');
        for (int i = 0; i < chars.length; i++) {
			newsb.append(chars[i]);
			newsb.append(',');
		}
        return newsb.toString();
	}

	/**
	 * Removes one role from each partner in place and returns the same array. For example,
	 * ",1,2,3," minus "1" gives "23" and then ",2,3,", and removing the only role from ",1,"
	 * leaves ",". A bare "," splits into no parts and is left untouched.
	 */
	private DynamicObject[] removePartnerRole(DynamicObject[] bizpartners,String newStringValue) {
		log.info("removePartnerRole bizpartners:" + bizpartners.length 
				+ "newStringValue:" + newStringValue);
		for (DynamicObject bizpartner : bizpartners) {
			String partnerRole = bizpartner.getString(PROP_PARTNERROLE);
			String[] arr = partnerRole.split(",");
			StringBuilder sb = new StringBuilder();
			StringBuilder newsb = new StringBuilder();
			if (arr != null && arr.length > 0) {
				for (int i = 0; i < arr.length; i++) {
					if (!arr[i].equals(newStringValue)) {
						sb.append(arr[i]);
					}
				}
				char[] chars = sb.toString().toCharArray();
		        Arrays.sort(chars);
		        newsb.append(',');
		        for (int i = 0; i < chars.length; i++) {
					newsb.append(chars[i]);
					newsb.append(',');
				}
				bizpartner.set(PROP_PARTNERROLE, newsb.toString());
			}
		}
		return bizpartners;
	}
	
	/**
	 * Lowercases character by character with Character.toLowerCase, independent of the default
	 * locale; name must be non-null.
	 */
	private static String getLowerString(String name) {
		 char[] charArray = name.toCharArray(); 
		    for (int i = 0; i < charArray .length; i++) { 
		    	if (Character.isUpperCase(charArray[i])) { 
		    		charArray[i] = Character.toLowerCase(charArray[i]); 
		    	} 
		    }
		 return new String(charArray);
	}
	
	
}
