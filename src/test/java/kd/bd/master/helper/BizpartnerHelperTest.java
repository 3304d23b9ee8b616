/*
 * Exercises BizpartnerHelper against records kept by TestData. Each test builds customers,
 * suppliers or business partners with the partner and customer factories below, calls one helper
 * method and checks the reloaded records. setUp resets the bd_bizpartner code rule and all system
 * parameters first, so a rule or switch set by one test does not carry into the next. The
 * partnerrole field holds role codes wrapped in commas, such as ",1,2,". Most assertions check
 * which codes each operation adds to that list or removes from it.
 */
package kd.bd.master.helper;

import static kd.bd.master.TestData.create;
import static kd.bd.master.TestData.reload;
import static kd.bd.master.TestData.save;
import static kd.bd.master.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** J6 to J10: business partners saved, cleaned up, checked and relinked, and the partner switches. */
class BizpartnerHelperTest {

    @BeforeEach
    void setUp() {
        // A null rule makes saveBizPartner copy the source record's number onto the new partner,
        // as the first test asserts. The code-rule test sets "BP" instead.
        CodeRuleServiceHelper.setRule("bd_bizpartner", null);
        SystemParamServiceHelper.clear();
    }

    /**
     * Saves the partner once with its name, the lowered name and the role list. It then applies
     * the extra key/value pairs and stores it again. The pairs must come key first and in an even
     * count, because each step reads more[i] and more[i + 1].
     */
    private static DynamicObject partner(String name, String role, Object... more) {
        // The reuse test passes customer names in upper case, such as "SHARED CO". So this lowered
        // copy is what those names are expected to match against.
        DynamicObject partner = save("bd_bizpartner", "name", name, "lowername", name.toLowerCase(), "partnerrole", role);
        for (int i = 0; i < more.length; i += 2) {
            partner.set((String) more[i], more[i + 1]);
        }
        return store(partner);
    }

    /**
     * Builds an unsaved customer whose credit code, tax register number and id number come from
     * its name. For example, the name "SHARED CO" gives "SC-SHARED CO" and "TX-SHARED CO", which
     * are exactly the codes given to the partner it should reuse.
     */
    private static DynamicObject customer(String number, String name, String type, Object... more) {
        DynamicObject customer = create("bd_customer", "number", number, "name", name, "type", type,
                "societycreditcode", "SC-" + name, "tx_register_no", "TX-" + name, "idno", "ID-" + name);
        for (int i = 0; i < more.length; i += 2) {
            customer.set((String) more[i], more[i + 1]);
        }
        return customer;
    }

    @Test
    void saveBizPartner() {
        DynamicObject customer = customer("BP-C1", "Brand New Co", "1");
        DynamicObject supplier = create("bd_supplier", "number", "BP-S1", "name", "Supplier Only Co", "type", "1",
                "societycreditcode", "X", "tx_register_no", "Y");

        // The first list holds records that need a partner. The second list holds records whose
        // existing partner gets rewritten, as the code-rule test shows.
        BizpartnerHelper.saveBizPartner(Arrays.asList(customer, supplier), Collections.emptyList());

        // The helper sets the bizpartner reference on the passed-in customer object itself. The
        // reload reads the partner as stored.
        DynamicObject created = reload(customer.getDynamicObject("bizpartner"));
        assertEquals("BP-C1", created.getString("number"));
        assertEquals("brand new co", created.getLocaleString("lowername").getLocaleValue());
        // A customer source gives the role code 2 and a supplier gives 1, each wrapped in commas.
        assertEquals(",2,", created.getString("partnerrole"));
        assertTrue(created.getBoolean("iscustomer"));
        // A newly created partner is its own master, so masterid equals id.
        assertEquals(created.getLong("id"), created.getLong("masterid"));
        assertEquals(",1,", reload(supplier.getDynamicObject("bizpartner")).getString("partnerrole"));
    }

    @Test
    void saveBizPartnerReusesAMatchingPartnerAndMergesRoles() {
        // This company partner carries the same credit code and tax number that customer() derives
        // for "SHARED CO". It differs only in the letter case of its name.
        DynamicObject company = partner("Shared Co", ",1,", "type", "1", "societycreditcode", "SC-SHARED CO", "tx_register_no", "TX-SHARED CO");
        // This person partner (type 4) matches only on idno. The matching customer carries a
        // different credit code ("ignored") and is still linked to it.
        DynamicObject person = partner("Zhang San", ",1,", "type", "4", "idno", "ID-ZHANG SAN");
        // This partner has the same name as otherCustomer but a different credit code, so the
        // helper must not reuse it.
        DynamicObject sameNameOtherCode = partner("Other Co", ",1,", "type", "1", "societycreditcode", "DIFFERENT", "tx_register_no", "TX-OTHER CO");
        DynamicObject companyCustomer = customer("BP-C2", "SHARED CO", "1");
        DynamicObject personCustomer = customer("BP-C3", "ZHANG SAN", "4", "societycreditcode", "ignored");
        DynamicObject otherCustomer = customer("BP-C4", "Other Co", "1");

        BizpartnerHelper.saveBizPartner(Arrays.asList(companyCustomer, personCustomer, otherCustomer), Collections.emptyList());

        assertEquals(company.getLong("id"), companyCustomer.getLong("bizpartner_id"));
        // Reusing a partner merges the roles: the supplier role 1 is kept and the customer role 2
        // is added.
        assertEquals(",1,2,", reload(company).getString("partnerrole"));
        assertEquals(person.getLong("id"), personCustomer.getLong("bizpartner_id"));
        assertEquals(",1,2,", reload(person).getString("partnerrole"));
        assertFalse(sameNameOtherCode.getLong("id") == otherCustomer.getLong("bizpartner_id"));
    }

    @Test
    void saveBizPartnerLeavesTheNumberToACodeRuleAndRewritesExistingPartners() {
        // With a code rule in place, the helper leaves the number empty for the rule to fill.
        CodeRuleServiceHelper.setRule("bd_bizpartner", "BP");
        DynamicObject ruled = customer("BP-C5", "Ruled Co", "1");
        DynamicObject existing = partner("Old Name", ",1,3,", "type", "1");
        // The existing partner is passed in as the customer's bizpartner, together with a new name
        // and type "2". This lets the second list rewrite it.
        DynamicObject old = customer("BP-C6", "New Name", "2", "bizpartner", existing);

        BizpartnerHelper.saveBizPartner(Collections.singletonList(ruled), Collections.singletonList(old));

        assertNull(reload(ruled.getDynamicObject("bizpartner")).getString("number"));
        DynamicObject rewritten = reload(existing);
        assertEquals("new name", rewritten.getLocaleString("lowername").getLocaleValue());
        assertEquals("2", rewritten.getString("type"));
        // Role 2 is inserted in order between the existing 1 and 3.
        assertEquals(",1,2,3,", rewritten.getString("partnerrole"));
    }

    @Test
    void saveBizPartnerThrowsTheOperationMessagesWhenTheSaveFails() {
        // With no code rule the clashing customer's number is copied onto its new partner. The
        // duplicate "BP-DUP" makes the save fail, and the helper turns the operation messages into
        // a KDBizException.
        partner("Numbered Co", ",1,", "number", "BP-DUP");
        DynamicObject clash = customer("BP-DUP", "Clashing Co", "1");
        assertThrows(KDBizException.class,
                () -> BizpartnerHelper.saveBizPartner(Collections.singletonList(clash), Collections.emptyList()));
    }

    @Test
    void dealWithBizPartnerAfterDeletingCustomers() {
        DynamicObject onlyCustomer = partner("Only Customer", ",2,");
        DynamicObject alsoSupplier = partner("Also Supplier", ",1,2,");
        // "Still Used" is referenced by DW-3 and DW-4, but only DW-3 is deleted below.
        DynamicObject stillUsed = partner("Still Used", ",2,");
        DynamicObject a = save("bd_customer", "number", "DW-1", "bizpartner", onlyCustomer);
        DynamicObject b = save("bd_customer", "number", "DW-2", "bizpartner", alsoSupplier);
        DynamicObject c = save("bd_customer", "number", "DW-3", "bizpartner", stillUsed);
        save("bd_customer", "number", "DW-4", "bizpartner", stillUsed);
        DynamicObject[] deleted = {a, b, c};

        // prepareOperParams runs before the delete, while the customers still exist. The context
        // it returns is what dealWithBizPartner reads afterwards.
        OperationContext context = BizpartnerHelper.prepareOperParams(new BeforeOperationArgs(deleted), "bd_customer");
        OperationServiceHelper.executeOperate("delete", "bd_customer", new Object[] {a.getPkValue(), b.getPkValue(), c.getPkValue()}, null);
        // "2" is the customer role to remove from the partners of the deleted records.
        BizpartnerHelper.dealWithBizPartner(new AfterOperationArgs(deleted), context, "bd_customer", "2");

        // A partner whose only role was customer is deleted. One that is also a supplier keeps
        // ",1,". One still referenced by DW-4 keeps its customer role.
        assertNull(reload(onlyCustomer));
        assertEquals(",1,", reload(alsoSupplier).getString("partnerrole"));
        assertEquals(",2,", reload(stillUsed).getString("partnerrole"));
    }

    @Test
    void bizpartnerReferenceChecking() {
        DynamicObject referenced = partner("Referenced Co", ",2,");
        DynamicObject customerOnly = partner("Customer Only Co", ",2,");
        DynamicObject a = save("bd_customer", "number", "RC-1", "bizpartner", referenced);
        DynamicObject b = save("bd_customer", "number", "RC-2", "bizpartner", customerOnly);
        // Only "Referenced Co" is used by another form, here the contract's partner field.
        save("test_contract", "number", "K-1", "partner", referenced);

        // The result maps each checked record's primary key to a message. Records without
        // references have no entry.
        Map<Object, String> messages = BizpartnerHelper.bizpartnerReferenceChecking(
                new ExtendedDataEntity[] {new ExtendedDataEntity(a), new ExtendedDataEntity(b)});

        // The message names the referring form and field by their display names.
        assertEquals("存在引用不能被删除，“合同”的字段“合作伙伴”引用了商务伙伴。", messages.get(a.getPkValue()));
        assertFalse(messages.containsKey(b.getPkValue()));
    }

    @Test
    void updateCustomerBizPartner() {
        DynamicObject oldPartner = partner("Old Partner", ",2,");
        DynamicObject newPartner = partner("New Partner", ",1,");
        DynamicObject customer = save("bd_customer", "number", "UB-1", "bizpartner", oldPartner);
        // Every relink test gives the record a masterid equal to its own primary key and stores it
        // again, since the key exists only after the first save.
        customer.set("masterid", customer.getPkValue());
        store(customer);

        new BizpartnerHelper().updateCustomerBizPartner(Collections.singletonList(customer.getLong("id")), newPartner.getLong("id"));

        assertEquals(newPartner.getLong("id"), reload(customer).getLong("bizpartner_id"));
        assertEquals(",1,2,", reload(newPartner).getString("partnerrole"));
        // The old partner loses role 2. It is not deleted, and an emptied role list is left as a
        // single comma.
        assertEquals(",", reload(oldPartner).getString("partnerrole"));
    }

    @Test
    void updateSupplierBizPartnerToAnUnknownPartnerChangesNothing() {
        DynamicObject oldPartner = partner("Kept Partner", ",1,");
        DynamicObject supplier = save("bd_supplier", "number", "UB-2", "bizpartner", oldPartner);
        supplier.set("masterid", supplier.getPkValue());
        store(supplier);

        // -1 matches no partner, so neither the link nor the old partner's roles change.
        new BizpartnerHelper().updateSupplierBizPartner(Collections.singletonList(supplier.getLong("id")), -1L);

        assertEquals(oldPartner.getLong("id"), reload(supplier).getLong("bizpartner_id"));
        assertEquals(",1,", reload(oldPartner).getString("partnerrole"));
    }

    @Test
    void relinkKeepsTheRoleOfOldPartnersStillInUse() {
        // The same scenario runs for suppliers and for customers, reusing the numbers RL-0 to RL-4
        // in each entity.
        for (String type : new String[] {"bd_supplier", "bd_customer"}) {
            DynamicObject used1 = partner("Used One " + type, ",1,2,");
            DynamicObject used2 = partner("Used Two " + type, ",1,2,");
            DynamicObject unused = partner("Unused " + type, ",1,2,");
            DynamicObject newPartner = partner("Relinked " + type, ",1,2,");
            Long[] relinked = new Long[3];
            DynamicObject[] olds = {used1, used2, unused};
            // Five records cycle through the old partners with i % 3. RL-0 and RL-3 use used1,
            // RL-1 and RL-4 use used2, and RL-2 uses unused. Only the first three are relinked, so
            // used1 and used2 stay referenced.
            for (int i = 0; i < 5; i++) {
                DynamicObject data = save(type, "number", "RL-" + i, "bizpartner", olds[i % 3]);
                data.set("masterid", data.getPkValue());
                store(data);
                if (i < 3) {
                    relinked[i] = data.getLong("id");
                }
            }

            if ("bd_supplier".equals(type)) {
                new BizpartnerHelper().updateSupplierBizPartner(Arrays.asList(relinked), newPartner.getLong("id"));
            } else {
                new BizpartnerHelper().updateCustomerBizPartner(Arrays.asList(relinked), newPartner.getLong("id"));
            }

            assertEquals(",1,2,", reload(used1).getString("partnerrole"));
            assertEquals(",1,2,", reload(used2).getString("partnerrole"));
            // Only the partner left with no reference loses the role of the relinked type. For
            // suppliers role 1 goes and ",2," remains; for customers role 2 goes and ",1,"
            // remains.
            assertEquals("bd_supplier".equals(type) ? ",2," : ",1,", reload(unused).getString("partnerrole"));
        }
    }

    @Test
    void partnerSwitchesReadTheAppParameters() {
        // With nothing stored, the reference check is off and partners are on.
        assertFalse(BizpartnerHelper.isEnablePartnerRefCheck());
        assertTrue(BizpartnerHelper.isEnablepartner());
        AppParam master = new AppParam("0efa1992000000ac", "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
        // String values are not read as on. After setting them, both switches report false,
        // including enablepartner, whose default was true.
        SystemParamServiceHelper.setAppParameter(master, "enablepartnerrefcheck", "true");
        SystemParamServiceHelper.setAppParameter(master, "enablepartner", "true");
        assertFalse(BizpartnerHelper.isEnablePartnerRefCheck());
        assertFalse(BizpartnerHelper.isEnablepartner());
        // Boolean values are read as they stand.
        SystemParamServiceHelper.setAppParameter(master, "enablepartnerrefcheck", Boolean.TRUE);
        SystemParamServiceHelper.setAppParameter(master, "enablepartner", Boolean.FALSE);
        assertTrue(BizpartnerHelper.isEnablePartnerRefCheck());
        assertFalse(BizpartnerHelper.isEnablepartner());
    }

    @Test
    void isEnableRelatePartnerFollowsTheTimePoint() {
        // Without a bill parameter, only the save operation counts as the time point for linking
        // partners.
        assertTrue(BizpartnerHelper.isEnableRelatePartner("bd_customer", "save"));
        assertFalse(BizpartnerHelper.isEnableRelatePartner("bd_customer", "submit"));
        // The remaining asserts fix which operations count once the time point is stored as "save"
        // and as "audit".
        SystemParamServiceHelper.setBillParameter("bd_customer", "vendorpartnertimepoint", "save");
        assertTrue(BizpartnerHelper.isEnableRelatePartner("bd_customer", "submit"));
        SystemParamServiceHelper.setBillParameter("bd_customer", "vendorpartnertimepoint", "audit");
        assertTrue(BizpartnerHelper.isEnableRelatePartner("bd_customer", "audit"));
        assertFalse(BizpartnerHelper.isEnableRelatePartner("bd_customer", "save"));
    }
}
