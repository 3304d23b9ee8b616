/*
 * Tests the form helpers of MasterDataHelper and BizInfoHelper on a StandInFormView and
 * StandInDataModel built around one record. Covered are pinyin defaults, group checks, quick
 * modify (doChange, restoreData, recoverVisible), default-row switching, copying from an internal
 * company or a linked supplier, linkman sync, internal-company updates, permissions, sorting,
 * operation logs and the field locking after data binding. Results are read from what the view
 * records: tips, errors, shown forms, visibility, enabled flags and updated views. setUp clears
 * system parameters and makes 0 the root org, so MASTER, built for org 0, addresses the root org.
 */
package kd.bd.master.helper;

import static kd.bd.master.TestData.addRow;
import static kd.bd.master.TestData.create;
import static kd.bd.master.TestData.reload;
import static kd.bd.master.TestData.save;
import static kd.bd.master.TestData.store;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.StandInDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IPageCache;
import kd.bos.form.StandInFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.SessionManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** J25 to J39: the master-data form helpers, on the stand-in's view and model. */
class MasterDataFormTest {

    /**
     * This is the app parameter at org 0, which setUp makes the root org. The group test turns
     * enablegroupnew on through it.
     */
    private static final AppParam MASTER = new AppParam("0efa1992000000ac", "15", 0L, 0L);

    @BeforeEach
    void setUp() {
        SystemParamServiceHelper.clear();
        OrgUnitServiceHelper.setRootOrgId(0L);
    }

    private static StandInFormView form(DynamicObject data) {
        return new StandInFormView(new StandInDataModel(data));
    }

    @Test
    void setSimpleDefaultImediateAndSetSimplepinyin() {
        DynamicObject customer = create("bd_customer", "name", "张三公司");
        StandInDataModel model = new StandInDataModel(customer);
        // The initials of "张三公司" give "ZSGS".
        MasterDataHelper.setSimpleDefaultImediate(model);
        assertEquals("ZSGS", customer.getString("simplepinyin"));
        // A 256-character name leaves the previous value in place rather than recomputing it.
        char[] longName = new char[256];
        Arrays.fill(longName, '张');
        customer.set("name", new String(longName));
        MasterDataHelper.setSimpleDefaultImediate(model);
        assertEquals("ZSGS", customer.getString("simplepinyin"));
        // An empty name clears the field to an empty string.
        customer.set("name", "");
        MasterDataHelper.setSimpleDefaultImediate(model);
        assertEquals("", customer.getString("simplepinyin"));

        DynamicObject kept = create("bd_customer", "name", "李四", "simplepinyin", "OLD");
        // setSimplepinyin keeps a value that is already set and fills the field only once it is
        // null.
        MasterDataHelper.setSimplepinyin(kept);
        assertEquals("OLD", kept.getString("simplepinyin"));
        kept.set("simplepinyin", null);
        MasterDataHelper.setSimplepinyin(kept);
        assertEquals("LS", kept.getString("simplepinyin"));
    }

    @Test
    void checkGroupEnableAndCheckGroupNew() {
        // enable "0" marks these two groups as disabled.
        DynamicObject off1 = save("bd_customergroup", "number", "G-OFF1", "name", "Off One", "enable", "0");
        DynamicObject off2 = save("bd_customergroup", "number", "G-OFF2", "name", "Off Two", "enable", "0");
        DynamicObject on = save("bd_customergroup", "number", "G-ON", "name", "On Group");
        DynamicObject customer = create("bd_customer");
        DynamicObjectCollection standards = customer.getDynamicObjectCollection("entry_groupstandard");
        addRow(standards, "groupid", on);
        StandInFormView view = form(customer);
        // null means every group in entry_groupstandard is enabled.
        assertNull(MasterDataHelper.checkGroupEnable(view.getModel(), view, "bd_customer"));
        addRow(standards, "groupid", off1);
        addRow(standards, "groupid", off2);
        String message = MasterDataHelper.checkGroupEnable(view.getModel(), view, "bd_customer");
        // The message names every disabled group and none of the enabled ones.
        assertTrue(message.contains("Off One") && message.contains("Off Two") && !message.contains("On Group"));

        // With enablegroupnew off, the check passes whatever the groups are.
        assertTrue(new MasterDataHelper().checkGroupNew(customer, "bd_customer", view));
        SystemParamServiceHelper.setAppParameter(MASTER, "enablegroupnew", Boolean.TRUE);
        save("bd_customergroup", "number", "G-CHILD1", "parent", on);
        MasterDataHelper helper = new MasterDataHelper();
        // Once the switch is on and "On Group" has a child, it is no longer a leaf and the check
        // fails.
        assertFalse(helper.checkGroupNew(customer, "bd_customer", view));
        assertFalse(helper.checkGroupNew(customer, "bd_customer", view));
        // Each call on the same helper adds a tip, so two calls give two tips, both naming the
        // failing group.
        assertEquals(2, view.getTips().size());
        assertTrue(view.getTips().get(0).contains("On Group"));
        save("bd_customergroup", "number", "G-CHILD2", "parent", off1);
        // With two groups failing, off1 now also having a child, the messages go to a modal
        // bos_operationresult form joined by <br> instead of a tip.
        assertFalse(new MasterDataHelper().checkGroupNew(customer, "bd_customer", view));
        assertEquals("bos_operationresult", view.getShownForms().get(0).getFormId());
        assertEquals(kd.bos.form.ShowType.Modal, view.getShownForms().get(0).getShowType());
        assertTrue(view.getShownForms().get(0).getCustomParam("errorMsg").toString().contains("<br>"));
        customer.getDynamicObjectCollection("entry_groupstandard").clear();
        addRow(standards, "groupid", off2);
        // Only the leaf group off2 remains, so the check passes again.
        assertTrue(new MasterDataHelper().checkGroupNew(customer, "bd_customer", view));
    }

    /**
     * Sets the form's parent page and puts createOrg into that parent's page cache. The helpers
     * read this as the org the form is used in.
     */
    private static StandInFormView quickModifyForm(DynamicObject customer, long parentOrg) {
        StandInFormView view = form(customer);
        view.getFormShowParameter().setParentPageId("parent-" + customer.getPkValue());
        SessionManager.getCurrent().getPageCache("parent-" + customer.getPkValue()).put("createOrg", String.valueOf(parentOrg));
        return view;
    }

    @Test
    void quickModifyDoChangeRestoreDataAndRecoverVisible() {
        DynamicObject org = save("bos_org", "number", "QM-ORG");
        DynamicObject customer = save("bd_customer", "number", "QM-1", "status", "C", "createorg", org);
        StandInFormView view = quickModifyForm(customer, org.getLong("id"));
        IPageCache pageCache = SessionManager.getCurrent().getPageCache("own-" + customer.getPkValue());
        assertEquals(org.getLong("id"), MasterDataHelper.getUseOrg(view));

        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        // Quick modify cancels the operation. It sets the status to "A" both in memory and in
        // storage, hides bar_submit, and marks the cache with change=true and an id of entity name
        // plus primary key.
        MasterDataHelper.doChange(args, view.getModel(), view, pageCache);
        assertTrue(args.isCancel());
        assertEquals("A", customer.getString("status"));
        assertEquals("A", reload(customer).getString("status"));
        assertEquals(Boolean.FALSE, view.isVisible("bar_submit"));
        assertEquals("true", pageCache.get("change"));
        assertEquals("bd_customer-" + customer.getPkValue(), pageCache.get("id"));

        // restoreData puts the stored status back to "C" and removes the change flag.
        MasterDataHelper.restoreData(view.getModel(), pageCache);
        assertEquals("C", reload(customer).getString("status"));
        assertNull(pageCache.get("change"));
        // recoverVisible shows bar_submit again after the restore.
        MasterDataHelper.recoverVisible(view);
        assertEquals(Boolean.TRUE, view.isVisible("bar_submit"));
    }

    @Test
    void quickModifyIsRefusedForUnauditedDataAndOtherOrgs() {
        DynamicObject org = save("bos_org", "number", "QM-ORG2");
        DynamicObject draft = save("bd_customer", "number", "QM-2", "status", "A", "createorg", org);
        StandInFormView draftView = quickModifyForm(draft, org.getLong("id"));
        // A record still in draft ("A") cannot be quick-modified and raises one error.
        MasterDataHelper.doChange(new BeforeDoOperationEventArgs(), draftView.getModel(), draftView, SessionManager.getCurrent().getPageCache("x2"));
        assertEquals(1, draftView.getErrors().size());

        DynamicObject audited = save("bd_customer", "number", "QM-3", "status", "C", "createorg", org);
        // The parent org is off by one from the creating org, so the change is refused with one
        // error. The cache and the stored status stay untouched.
        StandInFormView otherOrgView = quickModifyForm(audited, org.getLong("id") + 1);
        IPageCache cache = SessionManager.getCurrent().getPageCache("x3");
        MasterDataHelper.doChange(new BeforeDoOperationEventArgs(), otherOrgView.getModel(), otherOrgView, cache);
        assertEquals(1, otherOrgView.getErrors().size());
        assertNull(cache.get("change"));
        assertEquals("C", reload(audited).getString("status"));
    }

    @Test
    void changeDefaultValueAndChangePhonecodeValue() {
        DynamicObject division = save("bd_admindivision", "number", "D-1", "citynumber", "021");
        DynamicObject address = save("bd_address", "admindivisiondata", division);
        DynamicObject customer = create("bd_customer");
        DynamicObjectCollection linkmen = customer.getDynamicObjectCollection("entry_linkman");
        addRow(linkmen, "seq", 1, "isdefault_linkman", true, "associatedaddress", address);
        // Both rows start as default. Only the first is tied to an address whose division has the
        // city number "021".
        DynamicObject second = addRow(linkmen, "seq", 2, "isdefault_linkman", true, "phonecode", "010");
        StandInFormView view = form(customer);

        // Switching the default clears the flag on every other row and then refreshes both
        // entry_bank and entry_linkman.
        MasterDataHelper.changeDefaultValue(view.getModel(), view, second, "isdefault_linkman");
        assertFalse(linkmen.get(0).getBoolean("isdefault_linkman"));
        assertTrue(second.getBoolean("isdefault_linkman"));
        assertEquals(Arrays.asList("entry_bank", "entry_linkman"), view.getUpdatedViews());

        MasterDataHelper.changePhonecodeValue(view.getModel(), view, second);
        // The first row takes "021" from its address's division. The second row, with no address,
        // keeps its own "010".
        assertEquals("021", linkmen.get(0).getString("phonecode"));
        assertEquals("010", second.getString("phonecode"));
    }

    @Test
    void changeDefaultValueOnRowsTheFormJustCreated() {
        StandInFormView view = form(create("bd_customer"));
        DynamicObjectCollection banks = view.getModel().getEntryEntity("entry_bank");
        // batchCreateNewEntryRow returns the indexes of the new rows, and each is then marked
        // default.
        for (int row : view.getModel().batchCreateNewEntryRow("entry_bank", 3)) {
            banks.get(row).set("isdefault_bank", true);
        }

        // Only row 1 keeps its flag, so rows that exist only on the form are cleared too.
        MasterDataHelper.changeDefaultValue(view.getModel(), view, banks.get(1), "isdefault_bank");

        assertEquals(Arrays.asList(false, true, false), Arrays.asList(banks.get(0).getBoolean("isdefault_bank"),
                banks.get(1).getBoolean("isdefault_bank"), banks.get(2).getBoolean("isdefault_bank")));
    }

    @Test
    void changeInformationByInternalCompany() {
        DynamicObject country = save("bd_country", "number", "CN");
        Date founded = new Date(0L);
        // The business term is 365 days of 86400000 ms after the epoch.
        DynamicObject company = save("bos_org", "number", "IC-1", "country", country, "faddress", "Road 1", "uniformsocialcreditcode", "USC",
                "registeredcapital", "100", "businessterm", new Date(86400000L * 365), "establishmentdate", founded);
        DynamicObject customer = create("bd_customer", "internal_company", company);
        MasterDataHelper.changeInformationByInternalCompany(new StandInDataModel(customer));
        assertEquals(country.getPkValue(), customer.getDynamicObject("country").getPkValue());
        assertEquals("Road 1", customer.getString("bizpartner_address"));
        assertEquals("USC", customer.getString("societycreditcode"));
        // The customer holds the business term as text, here "1971-01-01", while the establishment
        // date stays a Date.
        assertEquals("1971-01-01", customer.getString("businessterm"));
        assertEquals(founded, customer.getDate("establishdate"));

        DynamicObject none = create("bd_customer", "url", "kept");
        // Without an internal company nothing is copied, so existing fields such as url stay as
        // they are.
        MasterDataHelper.changeInformationByInternalCompany(new StandInDataModel(none));
        assertEquals("kept", none.getString("url"));
    }

    @Test
    void setEnrtyPropertyEnable() {
        DynamicObject org = save("bos_org", "number", "EP-ORG");
        EntryGrid bank = new EntryGrid("entry_bank");
        EntryGrid linkman = new EntryGrid("entry_linkman");
        IPageCache cache = SessionManager.getCurrent().getPageCache("ep");
        StandInFormView audited = form(create("bd_customer", "status", "C", "createorg", org));
        MasterDataHelper.setEnrtyPropertyEnable(audited.getModel(), audited, cache, bank, linkman);
        // With no createOrg in the cache, the helper sets no enabled flag at all.
        assertNull(audited.isEnabled("entry_bank"));

        cache.put("createOrg", String.valueOf(org.getLong("id")));
        MasterDataHelper.setEnrtyPropertyEnable(audited.getModel(), audited, cache, bank, linkman);
        // An audited record from the org in use gets its entries locked.
        assertEquals(Boolean.FALSE, audited.isEnabled("entry_bank"));
        StandInFormView draft = form(create("bd_customer", "status", "A", "createorg", org));
        MasterDataHelper.setEnrtyPropertyEnable(draft.getModel(), draft, cache, bank, linkman);
        // A draft from the same org keeps its entries editable.
        assertEquals(Boolean.TRUE, draft.isEnabled("entry_linkman"));
        // Pointing the cache at another org locks even a draft.
        cache.put("createOrg", String.valueOf(org.getLong("id") + 1));
        MasterDataHelper.setEnrtyPropertyEnable(draft.getModel(), draft, cache, bank, linkman);
        assertEquals(Boolean.FALSE, draft.isEnabled("entry_linkman"));
        StandInFormView personalized = form(create("bd_customer", "status", "A", "createorg", org));
        // With isPersonalizeData set to false, the entries stay editable although the cache still
        // names another org.
        personalized.getFormShowParameter().setCustomParam("isPersonalizeData", Boolean.FALSE);
        MasterDataHelper.setEnrtyPropertyEnable(personalized.getModel(), personalized, cache, bank, linkman);
        assertEquals(Boolean.TRUE, personalized.isEnabled("entry_bank"));
    }

    @Test
    void linkGenerateCustomerOrSupplier() {
        DynamicObject supplier = create("bd_supplier", "number", "LG-S1", "name", "Link Co", "societycreditcode", "SC-LG", "taxno", "TAX-1");
        addRow(supplier.getDynamicObjectCollection("entry_tax"), "taxcertificate", "CERT-1");
        addRow(supplier.getDynamicObjectCollection("entry_tax"), "taxcertificate", "CERT-2");
        store(supplier);
        DynamicObject customer = create("bd_customer", "number", "MY-NUMBER");
        addRow(customer.getDynamicObjectCollection("entry_tax"), "taxcertificate", "OLD");
        StandInFormView view = form(customer);

        // Linking copies the supplier's name, credit code, tax number and tax rows into the form.
        // The customer keeps its own number, and the tax rows replace the old "OLD" row.
        MasterDataHelper.linkGenerateCustomerOrSupplier(supplier.getLong("id"), "bd_supplier", view, view.getModel());
        assertEquals("MY-NUMBER", customer.getString("number"));
        assertEquals("Link Co", customer.getLocaleString("name").getLocaleValue());
        assertEquals("SC-LG", customer.getString("societycreditcode"));
        assertEquals("TAX-1", customer.getString("taxno"));
        DynamicObjectCollection taxes = customer.getDynamicObjectCollection("entry_tax");
        assertEquals(Arrays.asList("CERT-1", "CERT-2"), Arrays.asList(taxes.get(0).getString("taxcertificate"), taxes.get(1).getString("taxcertificate")));

        // A null id and an id that no stored supplier has each add one tip. The successful call
        // above added none, which gives two in all.
        MasterDataHelper.linkGenerateCustomerOrSupplier(null, "bd_supplier", view, view.getModel());
        MasterDataHelper.linkGenerateCustomerOrSupplier(-5L + Long.MAX_VALUE, "bd_supplier", view, view.getModel());
        assertEquals(2, view.getTips().size());
    }

    @Test
    void updateSbdLinkmanDataAndUpdateCustomerLinkmanStatus() {
        DynamicObject customer = create("bd_customer", "number", "LM-1");
        addRow(customer.getDynamicObjectCollection("entry_linkman"), "contactperson", "Ann");
        addRow(customer.getDynamicObjectCollection("entry_linkman"), "contactperson", "Bob");
        store(customer);
        DynamicObjectCollection entries = customer.getDynamicObjectCollection("entry_linkman");
        long annId = entries.get(0).getLong("id");
        long bobId = entries.get(1).getLong("id");
        // Ann's linkman record already exists under the same id as her entry row, with an older
        // name.
        save("bd_linkman", "id", annId, "contactperson", "Ann (old)", "customerid", customer);

        // The sync rewrites Ann's record. It creates Bob's under his entry row id and links it to
        // the customer through customerid.
        MasterDataHelper.updateSbdLinkmanData(Collections.singletonList(customer), "entry_linkman", "bd_linkman", "customerid");
        DynamicObject ann = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(annId, "bd_linkman");
        DynamicObject bob = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(bobId, "bd_linkman");
        assertEquals("Ann", ann.getString("contactperson"));
        assertEquals("Bob", bob.getString("contactperson"));
        assertEquals(customer.getLong("id"), bob.getLong("customerid_id"));

        entries.remove(1);
        store(customer);
        // Bob's row is now gone from the customer, so his linkman record is marked invalid "1"
        // while Ann's stays "0".
        MasterDataHelper.updateCustomerLinkmanStatus(Collections.singletonList(customer.getLong("id")), "bd_customer", "bd_linkman", "customerid");
        assertEquals("0", reload(ann).getString("invalid"));
        assertEquals("1", reload(bob).getString("invalid"));
    }

    @Test
    void updateInternalCompanyCheckMasterDataExitAndCheckDatas() {
        DynamicObject company = save("bos_org", "number", "UI-ORG");
        DynamicObject customer = save("bd_customer", "number", "UI-1");
        // Each pair is {company id, record id}, and the company id is written to the record in the
        // named table.
        MasterDataHelper.updateInternalCompany("t_bd_customer", Collections.singletonList(new Object[] {company.getLong("id"), customer.getLong("id")}));
        assertEquals(company.getLong("id"), reload(customer).getLong("internal_company_id"));
        // An unknown table makes the update throw.
        assertThrows(Exception.class, () -> MasterDataHelper.updateInternalCompany("t_missing", Collections.singletonList(new Object[] {1L, 2L})));

        assertTrue(MasterDataHelper.checkMasterDataExit(new StandInDataModel(customer), "bd_customer"));
        assertFalse(MasterDataHelper.checkMasterDataExit(new StandInDataModel(create("bd_customer")), "bd_customer"));
        // An id that no stored customer has counts as not existing, just like an unsaved record.
        assertFalse(MasterDataHelper.checkMasterDataExit(new StandInDataModel(create("bd_customer", "id", 1L)), "bd_customer"));
        // checkDatas is true when at least one id exists.
        assertTrue(MasterDataHelper.checkDatas("bd_customer", Arrays.asList(customer.getLong("id"), -1L)));
        assertFalse(MasterDataHelper.checkDatas("bd_customer", Collections.singletonList(-1L)));
    }

    @Test
    void permissionHelpers() {
        DynamicObject org = save("bos_org", "number", "PH-ORG");
        DynamicObject view = save("bos_org_view", "number", "PH-VIEW");
        // With no control view for the entity, there is no business-function permission, but the
        // org check passes.
        assertFalse(MasterDataHelper.hasBizFuncPermission(org.getLong("id"), "bd_test_unviewed"));
        assertTrue(MasterDataHelper.hasOrgPermission(org.getLong("id"), "bd_test_unviewed"));
        BaseDataServiceHelper.setCtrlview("bd_test_viewed", view.getLong("id"));
        // Once a control view is set and the org belongs to it, both checks hold for that org and
        // fail for any org outside it.
        save("bos_org_structure", "view", view, "org", org);
        assertTrue(MasterDataHelper.hasBizFuncPermission(org.getLong("id"), "bd_test_viewed"));
        assertFalse(MasterDataHelper.hasBizFuncPermission(org.getLong("id") + 1, "bd_test_viewed"));
        assertTrue(MasterDataHelper.hasOrgPermission(org.getLong("id"), "bd_test_viewed"));
        assertFalse(MasterDataHelper.hasOrgPermission(org.getLong("id") + 1, "bd_test_viewed"));

        // The request runs as user 11, the same id that is granted below, so the check fails until
        // the grant.
        RequestContext.get().setUp(11L, 0L, 0L, Lang.zh_CN);
        assertFalse(MasterDataHelper.hasOperPermission(org.getLong("id"), "app", "bd_customer", "item"));
        PermissionServiceHelper.grant(11L, "DIM_ORG", org.getLong("id"), "app", "bd_customer", "item");
        assertTrue(MasterDataHelper.hasOperPermission(org.getLong("id"), "app", "bd_customer", "item"));
    }

    @Test
    void sortAndSaveOperLog() {
        // sort returns the values in descending order.
        assertArrayEquals(new int[] {3, 2, 1}, MasterDataHelper.sort(new int[] {3, 1, 2}));
        char[] text = new char[300];
        Arrays.fill(text, 'y');
        MasterDataHelper.saveOperLog("bd_customer", "save", new String(text));
        List<OpLogAppInfo> logs = ServiceFactory.getLogs();
        OpLogAppInfo log = logs.get(logs.size() - 1);
        assertEquals("0efa1992000000ac", log.getBizAppID());
        // The 300-character description is cut to 250. The log carries the same app id that MASTER
        // uses.
        assertEquals(250, log.getOpDescription().length());
    }

    @Test
    void doCustomerAndSupplierAfterBindData() {
        DynamicObject org = save("bos_org", "number", "AB-ORG");
        DynamicObject saved = save("bd_customer", "number", "AB-1", "createorg", org, "chkisinternalcompany", true);
        StandInFormView savedView = form(saved);
        new BizInfoHelper().doCustomerAfterBindData(savedView, savedView.getModel());
        // A saved customer marked as an internal company gets internal_company locked, while
        // entry_bank is left alone.
        assertEquals(Boolean.FALSE, savedView.isEnabled("internal_company"));
        assertNull(savedView.isEnabled("entry_bank"));
        // Setting internalaccsource to "1" for the creating org also locks newentry_bank.
        SystemParamServiceHelper.setAppParameter(new AppParam("0efa1992000000ac", "15", org.getLong("id"), 0L), "internalaccsource", "1");
        new BizInfoHelper().doCustomerAfterBindData(savedView, savedView.getModel());
        assertEquals(Boolean.FALSE, savedView.isEnabled("newentry_bank"));
        StandInFormView newView = form(create("bd_customer"));
        new BizInfoHelper().doCustomerAfterBindData(newView, newView.getModel());
        // A new customer has internal_company locked and leaves chkisinternalcompany alone.
        assertEquals(Boolean.FALSE, newView.isEnabled("internal_company"));
        assertNull(newView.isEnabled("chkisinternalcompany"));

        DynamicObject own = save("bd_supplier", "number", "AB-S1", "source", "SRM");
        own.set("masterid", own.getPkValue());
        // "own" is its own master. "shared" points its masterid at own.
        DynamicObject shared = save("bd_supplier", "number", "AB-S2", "source", "SRM", "masterid", own.getPkValue());
        StandInFormView ownView = form(store(own));
        StandInFormView sharedView = form(shared);
        new BizInfoHelper().doSupplierAfterBindData(ownView, ownView.getModel());
        // Without enablesource, the supplier's type is not locked.
        assertNull(ownView.isEnabled("type"));
        SystemParamServiceHelper.setBillParameter("bd_supplier", "enablesource", Boolean.TRUE);
        new BizInfoHelper().doSupplierAfterBindData(ownView, ownView.getModel());
        new BizInfoHelper().doSupplierAfterBindData(sharedView, sharedView.getModel());
        // With enablesource on, the SRM supplier that is its own master gets its bank tab locked.
        // The one with another master gets its type locked instead.
        assertEquals(Boolean.FALSE, ownView.isEnabled("tabpageap_bank"));
        assertEquals(Boolean.FALSE, sharedView.isEnabled("type"));
        assertNull(sharedView.isEnabled("tabpageap_bank"));
        StandInFormView selfView = form(save("bd_supplier", "number", "AB-S3", "source", "SELF"));
        new BizInfoHelper().doSupplierAfterBindData(selfView, selfView.getModel());
        // A "SELF" source leaves type editable but locks issuppcolla.
        assertNull(selfView.isEnabled("type"));
        assertEquals(Boolean.FALSE, selfView.isEnabled("issuppcolla"));
    }
}
