/*
 * Checks three areas of the master data helpers: the app-parameter switches read by BizInfoHelper
 * and MasterDataHelper, how updateBizInfoByNameAndType spreads a saved record's business info to
 * other records, and the duplicate-check filters from ValidatorConstructUtil. Each test starts
 * from cleared system parameters and root org 0, set in setUp, and builds its own data with
 * TestData.
 */
package kd.bd.master.helper;

import static kd.bd.master.TestData.reload;
import static kd.bd.master.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.util.ValidatorConstructUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** J10 the business-info switches, J11 updateBizInfoByNameAndType and J12 the duplicate filters. */
class BizInfoHelperTest {

    /**
     * App parameter key at org 0, with the same "15" that loadAppParameterFromCache is called
     * with.
     */
    private static final AppParam MASTER = new AppParam("0efa1992000000ac", "15", 0L, 0L);

    @BeforeEach
    void setUp() {
        // Without this, parameters set by the switches test would carry into the next test.
        SystemParamServiceHelper.clear();
        OrgUnitServiceHelper.setRootOrgId(0L);
    }

    @Test
    void updateBizInfoByNameAndType() {
        DynamicObject partner = save("bd_bizpartner", "number", "BI-P", "partnerrole", ",1,2,");
        DynamicObject storedCustomer = save("bd_customer", "number", "BI-C1", "name", "Old", "bizpartner", partner, "type", "1", "url", "old");
        DynamicObject otherType = save("bd_customer", "number", "BI-C2", "bizpartner", partner, "type", "2", "url", "keep");
        DynamicObject storedSupplier = save("bd_supplier", "number", "BI-S1", "bizpartner", partner, "type", "1");
        // The batch record shares the partner and type "1" with the stored customer and supplier,
        // and carries new name, url and duns values.
        DynamicObject batch = save("bd_customer", "number", "BI-C3", "name", "New Name", "bizpartner", partner, "type", "1",
                "url", "www.new", "duns", "D-1");

        BizInfoHelper.updateBizInfoByNameAndType(new DynamicObject[] {batch}, new OperationResult());

        // The stored customer of the same type takes url and name from the batch, the supplier
        // takes duns, and the type "2" customer keeps its url.
        assertEquals("www.new", reload(storedCustomer).getString("url"));
        assertEquals("New Name", reload(storedCustomer).getLocaleString("name").getLocaleValue());
        assertEquals("D-1", reload(storedSupplier).getString("duns"));
        assertEquals("keep", reload(otherType).getString("url"));
    }

    @Test
    void updateBizInfoByNameAndTypeSkipsPersonalRecordsSharingAName() {
        DynamicObject partner = save("bd_bizpartner", "number", "BI-P4", "partnerrole", ",2,");
        // Two type "4" customers share a name under the same partner; neither gets the batch's
        // url.
        DynamicObject twinA = save("bd_customer", "number", "BI-T1", "name", "Li Si", "bizpartner", partner, "type", "4", "url", "a");
        DynamicObject twinB = save("bd_customer", "number", "BI-T2", "name", "Li Si", "bizpartner", partner, "type", "4", "url", "b");
        DynamicObject batch = save("bd_customer", "number", "BI-T3", "name", "Wang Wu", "bizpartner", partner, "type", "4", "url", "new");

        BizInfoHelper.updateBizInfoByNameAndType(new DynamicObject[] {batch}, new OperationResult());

        assertEquals("a", reload(twinA).getString("url"));
        assertEquals("b", reload(twinB).getString("url"));
    }

    @Test
    void bizInfoSwitchesReadTheAppParameters() {
        // With nothing set, both switches are off and the cached app parameters are empty.
        assertFalse(BizInfoHelper.isEnableSyncBizInfo());
        assertTrue(MasterDataHelper.loadAppParameterFromCache("15").isEmpty());
        assertFalse(new MasterDataHelper().getGroupNew());
        SystemParamServiceHelper.setAppParameter(MASTER, "enablesyncbizinfo", Boolean.TRUE);
        SystemParamServiceHelper.setAppParameter(MASTER, "enablegroupnew", Boolean.TRUE);
        assertTrue(BizInfoHelper.isEnableSyncBizInfo());
        assertTrue(new MasterDataHelper().getGroupNew());
        // The sync switch needs a Boolean: the text "1" turns it off again.
        SystemParamServiceHelper.setAppParameter(MASTER, "enablesyncbizinfo", "1");
        assertFalse(BizInfoHelper.isEnableSyncBizInfo());

        // Same app as MASTER, but for org 42.
        AppParam org = new AppParam("0efa1992000000ac", "15", 42L, 0L);
        assertFalse(BizInfoHelper.isInternalAccSource(42L));
        SystemParamServiceHelper.setAppParameter(org, "internalaccsource", Boolean.TRUE);
        // The internal-account-source switch works the other way: Boolean TRUE leaves it off, and
        // only the text "1" turns it on.
        assertFalse(BizInfoHelper.isInternalAccSource(42L));
        SystemParamServiceHelper.setAppParameter(org, "internalaccsource", "1");
        assertTrue(BizInfoHelper.isInternalAccSource(42L));
    }

    private static List<String> numbers(QFilter[] filters) {
        // Sorted so the expected lists do not depend on query order.
        return QueryServiceHelper.query("bd_customer", "number", filters).stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void validatorFiltersFindTheirDuplicates() {
        DynamicObject org = save("bos_org", "number", "VC-ORG");
        DynamicObject otherOrg = save("bos_org", "number", "VC-ORG2");
        // VC-1 and VC-2 belong to org and VC-3 to otherOrg. All three share the lowercase name but
        // differ in type, and VC-2 is type "4" with an id number.
        save("bd_customer", "number", "VC-1", "createorg", org, "lowername", "acme", "type", "1");
        save("bd_customer", "number", "VC-2", "createorg", org, "lowername", "acme", "type", "4", "idno", "x9");
        save("bd_customer", "number", "VC-3", "createorg", otherOrg, "lowername", "acme", "type", "5");

        // The number filter keeps only numbers of the given org, dropping VC-3.
        assertEquals(Arrays.asList("VC-1", "VC-2"), numbers(ValidatorConstructUtil.getNumberQFilter(Arrays.asList("VC-1", "VC-2", "VC-3"), org.getPkValue())));
        // Names are matched against lowername without regard to case, and within org VC-2 is left
        // out, leaving VC-1.
        assertEquals(Collections.singletonList("VC-1"), numbers(ValidatorConstructUtil.getNameQFilter(new HashSet<>(Collections.singleton("ACME")), org.getPkValue())));
        // The org may be passed as the org object instead of its key.
        assertEquals(Collections.singletonList("VC-3"), numbers(ValidatorConstructUtil.getNameQFilter(new HashSet<>(Collections.singleton("Acme")), otherOrg)));
        // Name and id number are matched without regard to case, so "X9" finds the stored "x9".
        assertEquals(Collections.singletonList("VC-2"), numbers(ValidatorConstructUtil.getNameAndIdnoQFilter("X9", "ACME")));
        // A null name throws KDBizException, whose message includes the display name of the
        // current language's locale.
        KDBizException missing = assertThrows(KDBizException.class,
                () -> ValidatorConstructUtil.getNameQFilter(new HashSet<>(Arrays.asList("a", null)), org.getPkValue()));
        assertTrue(missing.getMessage().contains(kd.bos.context.RequestContext.get().getLang().getLocale().getDisplayName()));
    }
}
