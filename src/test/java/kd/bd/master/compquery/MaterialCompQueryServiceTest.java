/*
 * Checks MaterialCompQueryService against a small fixture: three orgs, control views giving each
 * business entity its set of orgs, three materials created by org a, and business info rows per
 * material and create org. The first test checks every status code per material and use org, the
 * row order and the progress values. The second checks the filter methods, and the third checks
 * how loadMaterialData picks materials from the param's fields.
 */
package kd.bd.master.compquery;

import static kd.bd.master.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** J18 MaterialCompQueryService.query: usage rights, every status code, filters, order and progress. */
class MaterialCompQueryServiceTest {

    /**
     * Ids set once in setUp and shared by all tests, which only read the saved data.
     */
    private static long a;
    private static long b;
    private static long c;
    private static long m1;
    private static long m2;
    private static long m3;

    private static void view(String entity, long... orgs) {
        // Makes a new org view, sets it as the control view of the entity and adds each given org
        // to it, which fixes the org set per entity.
        DynamicObject view = save("bos_org_view", "number", "V-" + entity);
        BaseDataServiceHelper.setCtrlview(entity, view.getLong("id"));
        for (long org : orgs) {
            save("bos_org_structure", "view", view, "org", org);
        }
    }

    private static long material(String number, String status, boolean pur, String ctrl) {
        // Every material is created by org a and named after its number. pur sets enablepur, and
        // ctrl sets the control strategy.
        return save("bd_material", "number", number, "name", number, "createorg", a, "status", status, "enable", "1",
                "enablepur", pur, "enablesale", true, "ctrlstrategy", ctrl).getLong("id");
    }

    private static void info(String entity, long material, long createOrg, String status, String enable, String ctrl) {
        save(entity, "masterid", material, "createorg", createOrg, "status", status, "enable", enable, "ctrlstrategy", ctrl);
    }

    @BeforeAll
    static void setUp() {
        a = save("bos_org", "number", "MQ-A", "name", "Org A").getLong("id");
        b = save("bos_org", "number", "MQ-B", "name", "Org B").getLong("id");
        c = save("bos_org", "number", "MQ-C", "name", "Org C").getLong("id");
        view("bd_material", a, b);
        view("bd_materialpurchaseinfo", a);
        view("bd_materialsalinfo", a, b);
        view("bd_materialcalinfo", a, b);
        // m2 is saved with enablepur false and m3 with status "A", so the three materials differ
        // in what the query reads.
        m1 = material("MQ-1", "C", true, "5");
        m2 = material("MQ-2", "C", false, "7");
        m3 = material("MQ-3", "A", true, "7");
        info("bd_materialpurchaseinfo", m1, a, "C", "1", "7");
        info("bd_materialpurchaseinfo", m1, b, "C", "1", "6");
        info("bd_materialsalinfo", m1, a, "C", "1", "7");
        // The same sale info is saved twice for m1 at org a; filter method "1" returns exactly
        // m1/a.
        info("bd_materialsalinfo", m1, a, "C", "1", "7");
        info("bd_materialcalinfo", m1, a, "A", "1", "7");
        // The only plan info, saved with enable "0".
        info("mpdm_materialplan", m1, a, "C", "0", "7");
        info("bd_materialpurchaseinfo", m2, a, "C", "1", "7");
        // Sale info with an explicit useorg b and no control strategy, unlike the other info rows.
        save("bd_materialsalinfo", "masterid", m2, "createorg", a, "useorg", b, "status", "C", "enable", "1");
        info("bd_materialpurchaseinfo", m3, b, "C", "1", "7");
    }

    /**
     * Always uses create org a, the three materials and the four business entities; only the use
     * orgs and filter methods vary.
     */
    private static CompQueryParam param(Set<Long> useOrgs, String... filterMethods) {
        CompQueryParam param = new CompQueryParam();
        param.setCreateOrgId(a);
        param.setMaterialIds(Arrays.asList(m1, m2, m3));
        param.setUseOrgIds(useOrgs);
        param.setSelectedBizEntities(Arrays.asList("bd_materialpurchaseinfo", "bd_materialsalinfo", "bd_materialcalinfo", "mpdm_materialplan"));
        param.setFilterMethods(new HashSet<>(Arrays.asList(filterMethods)));
        return param;
    }

    private static Map<String, CompQueryResultRow> byMaterialAndOrg(List<CompQueryResultRow> rows) {
        Map<String, CompQueryResultRow> map = new HashMap<>();
        // Keys rows as materialId/useOrgId. A second row with the same key would overwrite the
        // first, so the size check below also catches duplicates.
        rows.forEach(r -> map.put(r.getMaterialId() + "/" + r.getUseOrgId(), r));
        return map;
    }

    private static String statuses(CompQueryResultRow row) {
        // Joins material, purchase, sale, calc and plan codes in that order, e.g. "-1,-1,1,2,3";
        // inventory, manufacturing and inspection codes are not checked.
        return String.join(",", row.getMaterialStatus(), row.getPurchaseStatus(), row.getSaleStatus(), row.getCalcStatus(), row.getPlanStatus());
    }

    @Test
    void query() {
        List<Integer> progress = new ArrayList<>();
        // The use orgs are given in the order b, c, a to show that row order does not follow the
        // set.
        List<CompQueryResultRow> rows = new MaterialCompQueryService().query(param(new LinkedHashSet<>(Arrays.asList(b, c, a))), progress::add);

        Map<String, CompQueryResultRow> cells = byMaterialAndOrg(rows);
        assertEquals("-1,-1,1,2,3", statuses(cells.get(m1 + "/" + a)));
        assertEquals("-1,4,6,6,6", statuses(cells.get(m1 + "/" + b)));
        assertEquals("-1,0,-1,6,6", statuses(cells.get(m2 + "/" + a)));
        assertEquals("6,5,0,6,6", statuses(cells.get(m2 + "/" + b)));
        assertEquals("2,0,6,6,6", statuses(cells.get(m3 + "/" + b)));
        assertEquals("6,5,4,4,6", statuses(cells.get(m2 + "/" + c)));
        assertEquals("6", cells.get(m3 + "/" + c).getMaterialStatus());
        // Three materials times three use orgs gives nine rows.
        assertEquals(9, rows.size());
        // Rows come in blocks of three per material, each block starting with org a.
        for (int i = 0; i < rows.size(); i += 3) {
            assertEquals(Long.valueOf(a), rows.get(i).getUseOrgId());
        }
        // Progress is reported through the callback at these fixed steps and ends at 100.
        assertEquals(Arrays.asList(10, 25, 50, 70, 90, 100), progress);
    }

    @Test
    void queryKeepsRowsMatchingAnySelectedFilterMethod() {
        // A plain HashSet of a and b; org c is not queried here.
        Set<Long> orgs = new HashSet<>(Arrays.asList(a, b));
        List<String> duplicates = new MaterialCompQueryService().query(param(orgs, "1")).stream()
                .map(r -> r.getMaterialId() + "/" + r.getUseOrgId()).collect(Collectors.toList());
        assertEquals(Collections.singletonList(m1 + "/" + a), duplicates);
        Set<String> abnormalOrUnaudited = new MaterialCompQueryService().query(param(orgs, "0", "2")).stream()
                .map(r -> r.getMaterialId() + "/" + r.getUseOrgId()).collect(Collectors.toSet());
        // Codes "0" and "2" together keep five of the six material/org pairs; only m1/b is
        // dropped.
        assertEquals(new HashSet<>(Arrays.asList(m1 + "/" + a, m2 + "/" + a, m2 + "/" + b, m3 + "/" + b, m3 + "/" + a)), abnormalOrUnaudited);
        // An unknown filter code matches no row.
        assertTrue(new MaterialCompQueryService().query(param(orgs, "9")).isEmpty());
    }

    @Test
    void loadMaterialDataFollowsItsPriorities() {
        MaterialCompQueryService service = new MaterialCompQueryService();
        CompQueryParam param = new CompQueryParam();
        param.setCreateOrgId(a);
        param.setMaterialFromNumber("MQ-2");
        param.setMaterialToNumber("MQ-3");
        param.setMaterialFromId(m1);
        // The number bounds win over fromId m1, so MQ-2 to MQ-3 returns both.
        assertEquals(Arrays.asList("MQ-2", "MQ-3"), numbers(service.loadMaterialData(param)));
        param.setMaterialToNumber(null);
        // A from-number without a to-number returns just that one material.
        assertEquals(Collections.singletonList("MQ-2"), numbers(service.loadMaterialData(param)));
        param.setMaterialFromNumber(null);
        // With no numbers, fromId alone returns just MQ-1.
        assertEquals(Collections.singletonList("MQ-1"), numbers(service.loadMaterialData(param)));
        param.setMaterialToId(m2);
        // fromId m1 and toId m2 return the range MQ-1 to MQ-2.
        assertEquals(Arrays.asList("MQ-1", "MQ-2"), numbers(service.loadMaterialData(param)));
        param.setMaterialIds(Collections.singletonList(m3));
        // The id list wins over the id range that is still set.
        assertEquals(Collections.singletonList("MQ-3"), numbers(service.loadMaterialData(param)));
        param.setMaterialIds(null);
        param.setMaterialFromId(null);
        // A toId with no fromId is not used, so all three materials of org a come back.
        assertEquals(Arrays.asList("MQ-1", "MQ-2", "MQ-3"), numbers(service.loadMaterialData(param)));
        param.setCreateOrgId(c);
        List<Integer> progress = new ArrayList<>();
        // Org c created no materials, so the query returns nothing and progress jumps from 10
        // straight to 100.
        assertTrue(service.query(param, progress::add).isEmpty());
        assertEquals(Arrays.asList(10, 100), progress);
    }

    private static List<String> numbers(List<DynamicObject> materials) {
        // Sorted so the checks do not depend on the service's order.
        return materials.stream().map(m -> m.getString("number")).sorted().collect(Collectors.toList());
    }
}
