/*
 * Fills in derived and default fields on a supplier object. The invoice, receiving and delivering
 * supplier references are pointed at the given key when bizfunction contains the matching code and
 * the reference is empty, and a reference whose supplier lacks that code is cleared. It also
 * defaults the status and source, sets the internal-company flag, and rebuilds a lowercase copy of
 * the multilingual name.
 */
package kd.bd.master.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 供应商数据层服务类
 */
public class SupplierServiceHelper {

    @SdkDeprecated
    public static void setSupplierRequiredFields(DynamicObject obj, String supplierPk, DynamicObject defaultSupSatus){
        //设置供应商必填字段
        if (!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("2") && obj.getDynamicObject("invoicesupplierid") == null) {
            obj.set("invoicesupplierid_id", supplierPk);
        } else if (obj.getDynamicObject("invoicesupplierid") != null && !obj.getDynamicObject("invoicesupplierid").getString("bizfunction").contains("2")) {
            // This branch is also reached when the supplier's own bizfunction lacks the code. An
            // existing reference is then kept if the referenced supplier's bizfunction contains
            // the code, and cleared otherwise.
            obj.set("invoicesupplierid", null);
        }
        if (!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("3") && obj.getDynamicObject("receivingsupplierid") == null) {
            obj.set("receivingsupplierid_id", supplierPk);
        } else if (obj.getDynamicObject("receivingsupplierid") != null && !obj.getDynamicObject("receivingsupplierid").getString("bizfunction").contains("3")) {
            obj.set("receivingsupplierid", null);
        }
        if (!StringUtils.isEmpty(obj.getString("bizfunction")) && obj.getString("bizfunction").contains("4") && obj.getDynamicObject("deliversupplierid") == null) {
            obj.set("deliversupplierid_id", supplierPk);
        } else if (obj.getDynamicObject("deliversupplierid") != null && !obj.getDynamicObject("deliversupplierid").getString("bizfunction").contains("4")) {
            obj.set("deliversupplierid", null);
        }
        //补值默认供应商状态
        if (obj.getDynamicObject("supplier_status") == null) {
            obj.set("supplier_status", defaultSupSatus);
        }
        //来源为空时默认SELF
        if (StringUtils.isEmpty(obj.getString("source"))) {
            obj.set("source","SELF");
        }
        if (obj.getDynamicObject("internal_company") != null) {
            // A linked internal company forces the flag to true; the flag is never cleared here.
            if(!obj.getBoolean("chkisinternalcompany")){
                obj.set("chkisinternalcompany",true);
            }
        }

        //更新供应商名字辅助字段（小写）
        if(obj.get("name") != null){
            // Each locale's value is lowercased into a new LocaleString and empty values are left
            // out, so a name with only empty translations yields an empty lowername.
            Object name = obj.get("name");
            ILocaleString localeName = (ILocaleString) name;
            LocaleString upname = new LocaleString();
            for (Map.Entry<String, String> ensent : localeName.entrySet()) {
                String val = ensent.getValue();
                if(StringUtils.isNotEmpty(val)){
                    upname.put(ensent.getKey(),val.toLowerCase());
                }
            }
            obj.set("lowername",upname);
        }

    }
}
