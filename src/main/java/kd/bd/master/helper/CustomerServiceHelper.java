/*
 * Fills default and derived fields of a customer DynamicObject in place. It points the invoice,
 * delivery and payment customers at the customer itself, defaults the status, sets the
 * internal-company flag and builds a lower-case name.
 */
package kd.bd.master.helper;

import java.util.Map;

import kd.bd.master.consts.CustomerStatusConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class CustomerServiceHelper {
    /**
     * For codes 2, 3 and 4 in bizfunction: if the code is present and the related customer is
     * empty, the related customer is set by id to customerPk. If instead a related customer is set
     * whose own bizfunction lacks the code, it is cleared. The check is a substring test on the
     * string.
     */
    @SdkDeprecated
	public static void setCustomerRequiredFields(DynamicObject obj,String customerPk){
    	//发票客户
		if(!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("2")&&obj.getDynamicObject("invoicecustomerid")==null) {
			obj.set("invoicecustomerid_id", customerPk);
		}else if(obj.getDynamicObject("invoicecustomerid")!=null&&!obj.getDynamicObject("invoicecustomerid").getString("bizfunction").contains("2")){
			obj.set("invoicecustomerid", null);
		}

		//送货客户
		if(!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("4")&&obj.getDynamicObject("delivercustomerid")==null) {
			obj.set("delivercustomerid_id", customerPk);
		}else if(obj.getDynamicObject("delivercustomerid")!=null&&!obj.getDynamicObject("delivercustomerid").getString("bizfunction").contains("4")){
			obj.set("delivercustomerid", null);
		}

		//付款客户
		if(!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("3")&&obj.getDynamicObject("paymentcustomerid")==null) {
			obj.set("paymentcustomerid_id", customerPk);
		}else if(obj.getDynamicObject("paymentcustomerid")!=null&&!obj.getDynamicObject("paymentcustomerid").getString("bizfunction").contains("3")){
			obj.set("paymentcustomerid", null);
		}

		//客户状态
		if(obj.getDynamicObject("customerstatus")==null){
			// A customer with no status gets the normal status, loaded from cache by its constant
			// pk.
			DynamicObject defaultCusSatus = BusinessDataServiceHelper.loadSingleFromCache(CustomerStatusConst.CUSTOMERSTATUS_NORMAL, "bd_customerstatus");
			obj.set("customerstatus", defaultCusSatus);
		}

		// 是否内部公司
		if(obj.getDynamicObject("internal_company")!=null){
			// Any internal company forces the internal flag to true.
			if (!obj.getBoolean("chkisinternalcompany")){
				obj.set("chkisinternalcompany",true);
			}
		}

		//小写名称
		if(obj.get("name")!=null){
			// The name is assumed to be an ILocaleString. lowername is rebuilt per locale in lower
			// case, and locales with an empty value are left out.
			Object name = obj.get("name");
			ILocaleString localeString = (ILocaleString)name;
			LocaleString string = new LocaleString();
			for(Map.Entry<String, String> entry : localeString.entrySet()){
				String val = entry.getValue();
				if(StringUtils.isNotEmpty(val)){
					string.put(entry.getKey(),val.toLowerCase());
				}
			}
			obj.set("lowername",string);
		}
	}

}
