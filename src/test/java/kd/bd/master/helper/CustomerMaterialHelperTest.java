/*
 * Tests the checks and lookups of CustomerMaterialHelper. These are the duplicate-material check
 * run when a customer-material bill is saved, lookups of stored entries by customer and by
 * customer group, and the sale price-list filter built from a customer. They also cover the mainid
 * update on material info records and the check that stops deleting entry rows that other forms
 * reference. bill() builds the bills, and param() wraps one into the CustomerMaterialParam the
 * helper reads. A bill is stored when it plays existing data and left unsaved when it plays the
 * bill being saved.
 */
package kd.bd.master.helper;

import static kd.bd.master.TestData.addRow;
import static kd.bd.master.TestData.create;
import static kd.bd.master.TestData.reload;
import static kd.bd.master.TestData.save;
import static kd.bd.master.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

import kd.bd.master.vo.CustomerMaterialParam;
import kd.bd.master.vo.SimpleCustMaterialData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.StandInDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.StandInFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** J13 to J17: the customer-material table's save check, lookups, price-list filter, info update and entry delete. */
class CustomerMaterialHelperTest {

    /**
     * The customer is stored a second time because masterid can only be set to its own primary key
     * after the first save.
     */
    private static DynamicObject customer(String number) {
        DynamicObject customer = save("bd_customer", "number", number);
        customer.set("masterid", customer.getPkValue());
        return store(customer);
    }

    /**
     * Builds an unsaved bill in status "C" with a number made unique by DB.genLongId. Setting type
     * "1" is used with customer rows and "2" with customer-group rows. Each element of rows is
     * {material, ismatch, cusmat}, and every row is enabled.
     */
    private static DynamicObject bill(DynamicObject org, String settingType, List<DynamicObject> customers, List<DynamicObject> groups,
            Object[][] rows) {
        DynamicObject bill = create("bd_customermaterial", "number", "CM-" + DB.genLongId("n"), "status", "C", "createorg", org,
                "settingtype", settingType);
        for (DynamicObject customer : customers) {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("customer");
            addRow(items, "fbasedataid", customer);
        }
        for (DynamicObject group : groups) {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("customergroup");
            addRow(items, "fbasedataid", group);
        }
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
        for (Object[] row : rows) {
            addRow(entry, "material", row[0], "ismatch", row[1], "isenable", Boolean.TRUE, "cusmat", row[2]);
        }
        return bill;
    }

    /**
     * Passes the bill id, creating org, setting type and the three collections exactly as the
     * helper will see them for that bill.
     */
    private static CustomerMaterialParam param(DynamicObject bill) {
        return new CustomerMaterialParam(bill.getLong("id"), bill.getLong("createorg_id"), bill.getString("settingtype"),
                bill.getDynamicObjectCollection("entryentity"), bill.getDynamicObjectCollection("customer"),
                bill.getDynamicObjectCollection("customergroup"));
    }

    @Test
    void getMatchedMaterials() {
        DynamicObject org = save("bos_org", "number", "CM-ORG");
        DynamicObject c1 = customer("CM-C1");
        DynamicObject c2 = customer("CM-C2");
        DynamicObject m1 = save("bd_material", "number", "CM-M1");
        DynamicObject m2 = save("bd_material", "number", "CM-M2");
        // This is the stored bill for c1 alone: m1 is marked to match and m2 is not.
        DynamicObject stored = store(bill(org, "1", Arrays.asList(c1), Collections.emptyList(), new Object[][] {{m1, true, "X"}, {m2, false, "Y"}}));
        // This bill also has m1 marked to match, but for the customers c1 and c2 together. The
        // check below does not report it for a c1-only bill.
        store(bill(org, "1", Arrays.asList(c1, c2), Collections.emptyList(), new Object[][] {{m1, true, "X"}}));

        // The bill being saved repeats m1 and m2 as matching and adds m1 again, not matching, with
        // the code "Z".
        DynamicObject saving = bill(org, "1", Arrays.asList(c1), Collections.emptyList(), new Object[][] {{m1, true, "X"}, {m2, true, "Y"}, {m1, false, "Z"}});
        List<Triple<Long, Long, String>> matched = CustomerMaterialHelper.getMatchedMaterials(param(saving));

        // Only one conflict is found, m1 against the c1-only bill. Each triple holds the
        // conflicting bill id, the material id and the material number.
        assertEquals(1, matched.size());
        assertEquals(stored.getPkValue(), matched.get(0).getLeft());
        assertEquals(m1.getPkValue(), matched.get(0).getMiddle());
        assertEquals("CM-M1", matched.get(0).getRight());
        // Checking a stored bill finds nothing, so its own rows never count as conflicts.
        assertTrue(CustomerMaterialHelper.getMatchedMaterials(param(stored)).isEmpty());
        saving.getDynamicObjectCollection("entryentity").clear();
        // A bill with no entry rows has nothing to check.
        assertTrue(CustomerMaterialHelper.getMatchedMaterials(param(saving)).isEmpty());
    }

    @Test
    void getMatchedMaterialsByCustomerGroup() {
        DynamicObject org = save("bos_org", "number", "CM-ORG2");
        DynamicObject group = save("bd_customergroup", "number", "CM-G1");
        DynamicObject m1 = save("bd_material", "number", "CM-M3");
        // Setting type "2" compares bills by customer group, so a stored bill with the same group
        // and material conflicts.
        DynamicObject stored = store(bill(org, "2", Collections.emptyList(), Arrays.asList(group), new Object[][] {{m1, true, "X"}}));
        DynamicObject saving = bill(org, "2", Collections.emptyList(), Arrays.asList(group), new Object[][] {{m1, true, "X"}});

        List<Triple<Long, Long, String>> matched = CustomerMaterialHelper.getMatchedMaterials(param(saving));

        assertEquals(Collections.singletonList(stored.getPkValue()), matched.stream().map(Triple::getLeft).collect(Collectors.toList()));
    }

    @Test
    void getCustMatInfoByCustIdsAndGroupIds() {
        DynamicObject org = save("bos_org", "number", "CM-ORG3");
        DynamicObject otherOrg = save("bos_org", "number", "CM-ORG4");
        DynamicObject c1 = customer("CM-C3");
        DynamicObject c2 = customer("CM-C4");
        DynamicObject group = save("bd_customergroup", "number", "CM-G2");
        DynamicObject m1 = save("bd_material", "number", "CM-M4");
        // "both" lists c1 and c2. "excluded" is passed below as a bill id to skip. The otherOrg
        // bill lies outside the queried org.
        DynamicObject both = store(bill(org, "1", Arrays.asList(c1, c2), Collections.emptyList(), new Object[][] {{m1, true, "A1"}}));
        DynamicObject excluded = store(bill(org, "1", Arrays.asList(c1), Collections.emptyList(), new Object[][] {{m1, true, "B1"}}));
        store(bill(otherOrg, "1", Arrays.asList(c1), Collections.emptyList(), new Object[][] {{m1, true, "C1"}}));
        DynamicObject noCustomer = store(bill(org, "2", Collections.emptyList(), Arrays.asList(group), new Object[][] {{m1, true, "D1"}}));

        // The arguments are the org, the customer ids to look up and the bill ids to leave out.
        Map<Long, Map<String, SimpleCustMaterialData>> byCustomer = CustomerMaterialHelper.getCustMatInfoByCustIds(org.getLong("id"),
                new HashSet<>(Arrays.asList(c1.getLong("id"))), new HashSet<>(Arrays.asList(excluded.getLong("id"))));
        assertEquals(Collections.singleton(c1.getLong("id")), byCustomer.keySet());
        // The inner key joins the material id and the cusmat value "A1" in this exact format. Only
        // "both" supplies it for c1.
        String key = m1.getPkValue() + "_0_0_A1__";
        assertEquals(Collections.singleton(key), byCustomer.get(c1.getLong("id")).keySet());
        assertEquals(both.getLong("id"), byCustomer.get(c1.getLong("id")).get(key).getId());

        // An empty customer set with no exclusions returns the bills that have no customer under
        // the key 0L. Here that is the group bill.
        Map<Long, Map<String, SimpleCustMaterialData>> withoutCustomer = CustomerMaterialHelper.getCustMatInfoByCustIds(org.getLong("id"),
                Collections.emptySet(), null);
        assertEquals(Collections.singleton(0L), withoutCustomer.keySet());
        assertEquals(noCustomer.getLong("id"), withoutCustomer.get(0L).values().iterator().next().getId());

        Map<Long, Map<String, SimpleCustMaterialData>> byGroup = CustomerMaterialHelper.getCustMatInfoByCustGroupIds(org.getLong("id"),
                new HashSet<>(Arrays.asList(group.getLong("id"))), null);
        assertEquals(Collections.singleton(group.getLong("id")), byGroup.keySet());
        // A null group set returns, under 0L, the bills of this org that have no group. These are
        // "both" and "excluded" but not the other org's bill.
        Set<Long> ungrouped = CustomerMaterialHelper.getCustMatInfoByCustGroupIds(org.getLong("id"), null, null)
                .get(0L).values().stream().map(SimpleCustMaterialData::getId).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList(both.getLong("id"), excluded.getLong("id"))), ungrouped);
    }

    private static Set<String> priceLists(DynamicObject customer) {
        // Runs the filter built from the customer against sm_salepricelist and collects the
        // matching numbers.
        QFilter filter = CustomerMaterialHelper.getPriceListFilter(customer);
        return QueryServiceHelper.query("sm_salepricelist", "number", filter.toArray()).stream().map(r -> r.getString("number"))
                .collect(Collectors.toSet());
    }

    /**
     * Stores a price list with its org, apply-customer mode, currency and status. Each row is
     * {customer, group} in the customer entry.
     */
    private static void priceList(String number, DynamicObject org, String apply, DynamicObject currency, String status, Object[]... rows) {
        DynamicObject list = create("sm_salepricelist", "number", number, "org", org, "applycustomer", apply, "currency", currency, "status", status);
        DynamicObjectCollection entry = list.getDynamicObjectCollection("customerentryentity");
        for (Object[] row : rows) {
            addRow(entry, "customer", row[0], "customergroup", row[1]);
        }
        store(list);
    }

    @Test
    void getPriceListFilter() {
        DynamicObject org = save("bos_org", "number", "PL-ORG");
        DynamicObject otherOrg = save("bos_org", "number", "PL-ORG2");
        DynamicObject cny = save("bd_currency", "number", "PL-CNY");
        DynamicObject usd = save("bd_currency", "number", "PL-USD");
        DynamicObject group = save("bd_customergroup", "number", "PL-G");
        DynamicObject customer = customer("PL-C");
        DynamicObject other = customer("PL-C2");
        // The lists vary one condition each: the apply mode (A, B or C), whether the customer or
        // group is in their rows, the currency, the draft status "A", and the org.
        priceList("PL-OPEN", org, "A", cny, "C");
        priceList("PL-MINE", org, "B", cny, "C", new Object[] {other, null}, new Object[] {customer, null});
        priceList("PL-OTHER", org, "B", cny, "C", new Object[] {other, null});
        priceList("PL-GROUP", org, "C", cny, "C", new Object[] {null, group});
        priceList("PL-USD", org, "A", usd, "C");
        priceList("PL-DRAFT", org, "A", cny, "A");
        priceList("PL-ELSEWHERE", otherOrg, "A", cny, "C");

        // A customer object with only a masterid has no creating org, so no price list qualifies.
        assertTrue(priceLists(create("bd_customer", "masterid", customer.getPkValue())).isEmpty());
        customer.set("createorg", org);
        // With only the org set, mode A lists, and the B list naming this customer, qualify in any
        // currency. The group list, the other customer's list, the draft and the other org's list
        // do not.
        assertEquals(new HashSet<>(Arrays.asList("PL-OPEN", "PL-MINE", "PL-USD")), priceLists(customer));
        customer.set("group", group);
        customer.set("settlementcyid", cny);
        // Once group and settlement currency are set, the group list joins and the USD list drops
        // out.
        assertEquals(new HashSet<>(Arrays.asList("PL-OPEN", "PL-MINE", "PL-GROUP")), priceLists(customer));
        // Turning on crossorgfetchprice for the customer's org lets lists from other orgs in.
        SystemParamServiceHelper.setAppParameter(new AppParam("/JJVQ13HQZAJ", "03", org.getLong("id"), 0L), "crossorgfetchprice", Boolean.TRUE);
        assertTrue(priceLists(customer).contains("PL-ELSEWHERE"));
    }

    @Test
    void updateCustomerMaterialInfo() {
        DynamicObject[] infos = new DynamicObject[2];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = create("bd_customermaterialinfo");
            addRow(infos[i].getDynamicObjectCollection("entryentity"));
            addRow(infos[i].getDynamicObjectCollection("entryentity"));
            // Each info is stored with two entry rows.
            store(infos[i]);
        }
        // An empty id set changes nothing, and no record below shows a change from this call.
        CustomerMaterialHelper.updateCustomerMaterialInfo(Collections.emptySet());
        CustomerMaterialHelper.updateCustomerMaterialInfo(Collections.singleton(infos[0].getLong("id")));

        DynamicObject updated = reload(infos[0]);
        assertEquals(infos[0].getLong("id"), updated.getLong("mainid"));
        // Only the given info gets mainid set to its own id. The other keeps 0.
        assertEquals(0L, reload(infos[1]).getLong("mainid"));
        store(updated);
        // After another save, the two rows stored for this fid still carry fmainid equal to fid,
        // the same number as the entry rows the info was given.
        assertEquals(2L, DB.queryDataSet("t", DBRoute.of("sys"), "select count(*) c from t_bd_customermaterialinfo where fid = ? and fmainid = fid",
                new Object[] {infos[0].getLong("id")}).next().getLong("c"));
    }

    @Test
    void checkRefBeforeDel() {
        DynamicObject info = create("bd_customermaterialinfo");
        DynamicObjectCollection rows = info.getDynamicObjectCollection("entryentity");
        addRow(rows);
        DynamicObject masterRow = addRow(rows);
        store(info);
        DynamicObject copy = create("bd_customermaterialinfo");
        // The copy's row points back to masterRow through entrymasterid, and the contract then
        // refers to that copy row.
        DynamicObject copyRow = addRow(copy.getDynamicObjectCollection("entryentity"), "entrymasterid", masterRow.getLong("id"));
        store(copy);
        save("test_contract", "number", "K-REF", "infoentry", copyRow.getLong("id"));
        // This third row is added after the store, so it exists only on the form.
        addRow(rows);
        StandInFormView view = new StandInFormView(new StandInDataModel(info));

        // Rows 0 and 2 have no references, so the delete goes ahead.
        BeforeDeleteRowEventArgs free = new BeforeDeleteRowEventArgs(new int[] {0, 2});
        CustomerMaterialHelper.getBdEntryRowRefValidator().checkRefBeforeDel(view, rows, free);
        assertFalse(free.isCancel());

        // Row 1 is masterRow. It counts as referenced through the copy row that points to it, so
        // the whole delete is cancelled.
        BeforeDeleteRowEventArgs referenced = new BeforeDeleteRowEventArgs(new int[] {0, 1});
        CustomerMaterialHelper.getBdEntryRowRefValidator().checkRefBeforeDel(view, rows, referenced);
        assertTrue(referenced.isCancel());
        // The tip gives the row number counting from one, so row index 1 appears as row 2,
        // followed by the referring form and field.
        assertEquals(Collections.singletonList("第2行删除失败，原因：“合同”的字段“客户物料”引用了此数据。"), view.getTips());
    }

    @Test
    void checkRefNamesAReferringFieldByItsTableGroup() {
        DynamicObject info = create("bd_customermaterialinfo");
        DynamicObject row = addRow(info.getDynamicObjectCollection("entryentity"));
        store(info);
        // The contract refers to the row through its extinfoentry field rather than infoentry.
        save("test_contract", "number", "K-GROUP", "extinfoentry", row.getLong("id"));

        // checkRef returns one message per referenced row. Here the field is named by its own
        // display label, which differs from the infoentry one.
        assertEquals("“合同”的字段“扩展客户物料”引用了此数据。", CustomerMaterialHelper.getBdEntryRowRefValidator()
                .checkRef(info.getDynamicObjectCollection("entryentity"), new int[] {0}).get(0));
    }
}
