/*
 * Checks the defaults that the customer, supplier and shared master-data helpers write onto
 * unsaved records before a save. These cover counterpart ids taken from a given key and cleared
 * counterparts, status and source, the internal-company flag, and lowercased names. They also
 * cover business-function and type defaults, a lazily generated id and masterid, and the audit
 * status taken from an operate option. Each test builds records with TestData.create, calls one
 * helper method, then reads the fields back.
 */
package kd.bd.master.helper;

import static kd.bd.master.TestData.create;
import static kd.bd.master.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.master.consts.CustomerStatusConst;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** J3 setCustomerRequiredFields, J4 setSupplierRequiredFields, J5 the save defaults of MasterDataHelper. */
class RequiredFieldsTest {

    /**
     * The empty en_US value lets the customer test show that the lowercased copy drops an empty
     * locale entirely.
     */
    private static LocaleString names(String zh, String en) {
        LocaleString name = new LocaleString();
        name.put("zh_CN", zh);
        name.put("en_US", en);
        return name;
    }

    @Test
    void setCustomerRequiredFields() {
        // The normal status is seeded under its fixed id only when it is missing, so the test also
        // runs against a store that already holds it.
        if (kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(CustomerStatusConst.CUSTOMERSTATUS_NORMAL, "bd_customerstatus") == null) {
            save("bd_customerstatus", "id", CustomerStatusConst.CUSTOMERSTATUS_NORMAL, "number", "NORMAL");
        }
        // noDelivery is set as delivercustomerid, and the helper is expected to clear that
        // reference.
        DynamicObject noDelivery = save("bd_customer", "number", "RF-C0", "bizfunction", ",1,2,3,");
        DynamicObject customer = create("bd_customer", "id", 4711L, "bizfunction", ",1,2,3,", "delivercustomerid", noDelivery,
                "internal_company", save("bos_org", "number", "RF-ORG"), "name", names("ABC客户", ""));

        // The key is passed as a string. The assertions expect invoicecustomerid_id and
        // paymentcustomerid_id to become 4711 as a long.
        CustomerServiceHelper.setCustomerRequiredFields(customer, "4711");

        assertEquals(4711L, customer.getLong("invoicecustomerid_id"));
        assertEquals(4711L, customer.getLong("paymentcustomerid_id"));
        assertNull(customer.getDynamicObject("delivercustomerid"));
        assertEquals(CustomerStatusConst.CUSTOMERSTATUS_NORMAL, customer.getDynamicObject("customerstatus").getPkValue());
        // internal_company is set here. The supplier test, which sets none, expects the flag to be
        // false.
        assertTrue(customer.getBoolean("chkisinternalcompany"));
        LocaleString lower = customer.getLocaleString("lowername");
        // "ABC客户" lowercases to "abc客户". The empty en_US name leaves no en_US key at all, not an
        // empty one.
        assertEquals("abc客户", lower.get("zh_CN"));
        assertFalse(lower.containsKey("en_US"));
    }

    @Test
    void setSupplierRequiredFields() {
        // The status passed as the last argument is expected to be stored as supplier_status when
        // the supplier has none.
        DynamicObject status = save("bd_supplierstatus", "number", "RF-S");
        DynamicObject noInvoice = save("bd_supplier", "number", "RF-S0", "bizfunction", ",3,4,");
        // invoicesupplierid points at noInvoice, whose bizfunction is ",3,4,". After the call it
        // is expected to be null, while receivingsupplierid_id takes the passed key 815.
        DynamicObject supplier = create("bd_supplier", "bizfunction", ",2,3,", "invoicesupplierid", noInvoice, "name", names("Sup", "SUP A"));

        SupplierServiceHelper.setSupplierRequiredFields(supplier, "815", status);

        assertNull(supplier.getDynamicObject("invoicesupplierid"));
        assertEquals(815L, supplier.getLong("receivingsupplierid_id"));
        assertNull(supplier.getDynamicObject("deliversupplierid"));
        assertEquals(status.getPkValue(), supplier.getDynamicObject("supplier_status").getPkValue());
        // An empty source becomes SELF. Without internal_company, chkisinternalcompany stays
        // false.
        assertEquals("SELF", supplier.getString("source"));
        assertFalse(supplier.getBoolean("chkisinternalcompany"));
        assertEquals("sup a", supplier.getLocaleString("lowername").get("en_US"));

        // An existing source SRM and existing status survive a null status argument, so the helper
        // only fills what is missing.
        DynamicObject sourced = create("bd_supplier", "source", "SRM", "supplier_status", status);
        SupplierServiceHelper.setSupplierRequiredFields(sourced, "816", null);
        assertEquals("SRM", sourced.getString("source"));
        assertEquals(status.getPkValue(), sourced.getDynamicObject("supplier_status").getPkValue());
    }

    @Test
    void setPublicRequiredFieldsFillsEmptyFunctionsAndType() {
        // ",," is treated like no function and becomes ",1,2,3,4,". An empty type becomes "1". A
        // supplier with neither field set gets the same functions, and the third case shows that
        // values already set are kept.
        DynamicObject empty = create("bd_customer", "bizfunction", ",,", "type", "");
        MasterDataHelper.setPublicRequiredFields(empty);
        assertEquals(",1,2,3,4,", empty.getString("bizfunction"));
        assertEquals("1", empty.getString("type"));

        DynamicObject none = create("bd_supplier");
        MasterDataHelper.setPublicRequiredFields(none);
        assertEquals(",1,2,3,4,", none.getString("bizfunction"));

        DynamicObject set = create("bd_customer", "bizfunction", ",2,", "type", "4");
        MasterDataHelper.setPublicRequiredFields(set);
        assertEquals(",2,", set.getString("bizfunction"));
        assertEquals("4", set.getString("type"));
    }

    @Test
    void getDataPkGeneratesAnIdOnceAndCheckMasterIdUsesIt() {
        DynamicObject customer = create("bd_customer");
        // The first call assigns an id to the record. The second call returns the same string, so
        // the id is generated only once.
        String pk = MasterDataHelper.getDataPk(customer);
        assertEquals(pk, MasterDataHelper.getDataPk(customer));
        assertEquals(Long.parseLong(pk), customer.getLong("id"));

        // With false as the flag, an unset masterid is filled from the record's id, while an
        // existing masterid such as 7 is kept.
        MasterDataHelper.checkMasterId(customer, false);
        assertEquals(Long.parseLong(pk), customer.getLong("masterid"));
        customer.set("masterid", 7L);
        MasterDataHelper.checkMasterId(customer, false);
        assertEquals(7L, customer.getLong("masterid"));
    }

    @Test
    void setDataStatusAuditsOnlyAQuickModifySave() {
        // Without a change variable the status stays A.
        DynamicObject customer = create("bd_customer", "status", "A");
        OperateOption option = OperateOption.create();
        MasterDataHelper.setDataStatus(customer, option);
        assertEquals("A", customer.getString("status"));

        // With change set to "true" the status becomes C, and the variable is removed from the
        // option, so the same option would not audit again.
        option.setVariableValue("change", "true");
        MasterDataHelper.setDataStatus(customer, option);
        assertEquals("C", customer.getString("status"));
        assertFalse(option.getVariables().containsKey("change"));
    }
}
