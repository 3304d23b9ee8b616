/*
 * Tests the material assignment helper against in-memory platform services: control views and
 * strategies, queries for audited business-info records, assign and operation permission checks,
 * default fields on new business-info objects, and operation logs. Each test first creates its own
 * data or grants through the platform helpers. It then calls a static or instance method of the
 * helper and checks the returned maps or the object's fields.
 */
package kd.bd.master.helper.bdctrl;

import static kd.bd.master.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** J24 MaterialAssignHelper and its saveOperLog (J25's twin for materials). */
class MaterialAssignHelperTest {

    @Test
    void getBizInfoCreateOrgListAndStrategies() {
        DynamicObject org = save("bos_org", "number", "MA-ORG");
        DynamicObject view = save("bos_org_view", "number", "MA-VIEW");
        // The structure row places the org inside the view, and the next lines make that view the
        // control view for manufacturing info. Without the structure row the org would not be
        // listed as a create org.
        save("bos_org_structure", "view", view, "org", org);
        BaseDataServiceHelper.setCtrlview("bd_materialmftinfo", view.getLong("id"));
        BaseDataServiceHelper.setCtrlStrategy("bd_materialmftinfo", org.getLong("id"), "2");

        // The result has one key per requested entity. The inspection-config entity has no control
        // view set, so its value is an empty list, not a missing key.
        Map<String, List<Long>> orgs = MaterialAssignHelper.getBizInfoCreateOrgList(Arrays.asList("bd_materialmftinfo", "bd_inspect_cfg"));
        assertEquals(Collections.singletonList(org.getLong("id")), orgs.get("bd_materialmftinfo"));
        assertTrue(orgs.get("bd_inspect_cfg").isEmpty());
        // The strategy map is keyed by entity and then by the org id as a string, so the lookup
        // below needs String.valueOf rather than the long id.
        Map<String, Map<String, String>> strategies = MaterialAssignHelper.getBizInfoBdCtrlStrgy(
                Collections.singletonList(org.getLong("id")), Arrays.asList("bd_materialmftinfo", "bd_inspect_cfg"));
        assertEquals("2", strategies.get("bd_materialmftinfo").get(String.valueOf(org.getLong("id"))));
        assertTrue(strategies.get("bd_inspect_cfg").isEmpty());
    }

    @Test
    void queryBizInfoReturnsAuditedEnabledRecords() {
        DynamicObject org = save("bos_org", "number", "MA-ORG2");
        DynamicObject material = save("bd_material", "number", "MA-M1");
        // Only this row is both audited (status C) and enabled. Its control strategy "7" is set so
        // the test can check that the field is loaded by the query.
        DynamicObject good = save("bd_materialsalinfo", "masterid", material, "createorg", org, "status", "C", "enable", "1", "ctrlstrategy", "7");
        // This row and the next share the material and org. They fail one filter each, an
        // unaudited status and a disabled flag, so each filter is checked on its own.
        save("bd_materialsalinfo", "masterid", material, "createorg", org, "status", "B", "enable", "1");
        save("bd_materialsalinfo", "masterid", material, "createorg", org, "status", "C", "enable", "0");

        // The flag is tried both ways, and the result must be the same set of primary keys and
        // loaded fields either way.
        for (boolean copy : new boolean[] {true, false}) {
            Map<Object, DynamicObject> found = MaterialAssignHelper.queryBizInfo("bd_materialsalinfo", org.getLong("id"),
                    new HashSet<>(Collections.singletonList(material.getLong("id"))), copy);
            assertEquals(Collections.singleton(good.getPkValue()), found.keySet());
            assertEquals("7", found.get(good.getPkValue()).getString("ctrlstrategy"));
        }
    }

    @Test
    void permissionChecks() {
        // A single grant of this permission item on purchase info is enough for the assign check
        // to return true. Sale info, granted nothing, gives false.
        PermissionServiceHelper.grant(7L, "app", "bd_materialpurchaseinfo", "80513208000000ac");
        Map<String, Boolean> assign = MaterialAssignHelper.checkBizInfoAssignPermission("app", 7L, Arrays.asList("bd_materialpurchaseinfo", "bd_materialsalinfo"));
        assertTrue(assign.get("bd_materialpurchaseinfo"));
        assertFalse(assign.get("bd_materialsalinfo"));

        // Org 1 holds items for operations 0 and 2, and org 2 holds only operation 1. Org 3 holds
        // nothing, which shows how the missing items are listed.
        PermissionServiceHelper.grant(7L, "DIM_ORG", 1L, "app", "bd_materialsalinfo", MaterialAssignHelper.getOperationPermitemId("0"));
        PermissionServiceHelper.grant(7L, "DIM_ORG", 1L, "app", "bd_materialsalinfo", MaterialAssignHelper.getOperationPermitemId("2"));
        PermissionServiceHelper.grant(7L, "DIM_ORG", 2L, "app", "bd_materialsalinfo", MaterialAssignHelper.getOperationPermitemId("1"));
        // For operation "2" the items are checked in the order 2, 0, 1, and each org maps to the
        // ones it lacks. So org 1 lacks ["1"], org 2 lacks ["2","0"], and org 3 lacks all three.
        Map<String, Map<Long, List<String>>> audit = MaterialAssignHelper.checkBizInfoOperationPermission("app", 7L, "2",
                new HashSet<>(Arrays.asList(1L, 2L, 3L)), Collections.singletonList("bd_materialsalinfo"));
        Map<Long, List<String>> denied = audit.get("bd_materialsalinfo");
        assertEquals(Collections.singletonList("1"), denied.get(1L));
        assertEquals(Arrays.asList("2", "0"), denied.get(2L));
        assertEquals(Arrays.asList("2", "0", "1"), denied.get(3L));
        // For operation "1", org 1 (holding 0 and 2) lacks only "1", and org 2 (holding 1) lacks
        // only "0". So this operation needs items 0 and 1.
        Map<Long, List<String>> submit = MaterialAssignHelper.checkBizInfoOperationPermission("app", 7L, "1",
                new HashSet<>(Arrays.asList(1L, 2L)), Collections.singletonList("bd_materialsalinfo")).get("bd_materialsalinfo");
        assertEquals(Collections.singletonList("1"), submit.get(1L));
        assertEquals(Collections.singletonList("0"), submit.get(2L));
        // Org 1 holds item 0, so nothing is denied and the org is left out, which leaves the
        // entity's map empty.
        assertTrue(MaterialAssignHelper.checkBizInfoOperationPermission("app", 7L, "0", new HashSet<>(Arrays.asList(1L)),
                Collections.singletonList("bd_materialsalinfo")).get("bd_materialsalinfo").isEmpty());
    }

    @Test
    void setPublicAttributeAndCodes() {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bd_materialinventoryinfo");
        // The first argument becomes the creator and the second the use org. Operation "1" gives
        // status B, and a fresh id is generated and copied to mbdmasterid.
        MaterialAssignHelper.setPublicAttribute(9L, 5L, "1", "bd_materialinventoryinfo", info);
        assertEquals("B", info.getString("status"));
        assertNotEquals(0L, info.getLong("id"));
        assertEquals(info.getLong("id"), info.getLong("mbdmasterid"));
        assertEquals(9L, info.getDynamicObject("creator").getLong("id"));
        assertSame(info.getDynamicObject("createorg"), info.getDynamicObject("org"));
        assertEquals(5L, info.getDynamicObject("useorg").getLong("id"));
        // Unknown operation codes fall back to status A, while the permission item lookup falls
        // back to an empty string.
        assertEquals("A", MaterialAssignHelper.getOperationStatus("0"));
        assertEquals("C", MaterialAssignHelper.getOperationStatus("2"));
        assertEquals("A", MaterialAssignHelper.getOperationStatus("x"));
        assertEquals("", MaterialAssignHelper.getOperationPermitemId("x"));
        assertEquals("物料采购信息", new MaterialAssignHelper().getEntityName("bd_materialpurchaseinfo"));
        assertEquals("", new MaterialAssignHelper().getEntityName("bd_unknown"));
    }

    @Test
    void saveOperLog() {
        StringBuilder result = new StringBuilder();
        // The result text is 300 characters long so that the truncation of the log description can
        // be seen.
        for (int i = 0; i < 300; i++) {
            result.append('x');
        }
        MaterialAssignHelper.saveOperLog("bd_material", "assign", result.toString());
        List<OpLogAppInfo> logs = ServiceFactory.getLogs();
        OpLogAppInfo log = logs.get(logs.size() - 1);
        assertEquals("basedata", log.getBizAppID());
        assertEquals("bd_material", log.getBizObjID());
        // The description is cut to 250 characters. The modify-content tag carries the entity as a
        // JSON field.
        assertEquals(250, log.getOpDescription().length());
        assertTrue(log.getModifyContentTag().contains("\"entity\":\"bd_material\""));
    }
}
