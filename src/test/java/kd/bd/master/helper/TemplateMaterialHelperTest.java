/*
 * Tests building new materials from template materials. getTemplateMaterial matches a bill entry
 * to a saved template and toggles the entry's template flag and cell state.
 * createMaterialAndStrategyData copies templates into newly numbered materials: the copies carry
 * unit conversions, group details, use registrations, property-config overrides, and one record
 * per strategy entity with its use-range tables. Templates are seeded partly through TestData and
 * partly through raw SQL on the basedata route, and the results are read back the same way.
 * Seeding always runs in order: save the material, insert its type row, then save its group
 * detail.
 */
package kd.bd.master.helper;

import static kd.bd.master.TestData.addRow;
import static kd.bd.master.TestData.create;
import static kd.bd.master.TestData.reload;
import static kd.bd.master.TestData.save;
import static kd.bd.master.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.master.vo.MaterialReleaseBillVo;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.StandInDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.StandInFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** J22 getTemplateMaterial and J23 createMaterialAndStrategyData, with TemplateMaterialUtil's SQL. */
class TemplateMaterialHelperTest {

    /**
     * Raw inserts and reads both go through this route, so seeded rows land in the same store that
     * the helpers query.
     */
    private static final DBRoute ROUTE = DBRoute.of("basedata");

    /**
     * The whole dataset is collected into a list so that tests can count rows with size() and
     * iterate them again.
     */
    private static List<Row> rows(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        DB.queryDataSet("test", ROUTE, sql, params).forEach(rows::add);
        return rows;
    }

    /**
     * The template's modelnum T-MODEL, st_color red, st_weight 1kg and enablepur true are the
     * values later expected to be copied or overridden on new materials.
     */
    private static DynamicObject template(String number, DynamicObject org, DynamicObject unit, DynamicObject group, String type) {
        DynamicObject material = save("bd_material", "number", number, "name", number, "createorg", org, "status", "C", "enable", "1",
                "baseunit", unit, "ctrlstrategy", "5", "modelnum", "T-MODEL", "st_color", "red", "st_weight", "1kg", "enablepur", true);
        // The material type lives only in t_bd_material_s, keyed by the material's key. Without
        // this row, no template would carry a type.
        DB.execute(ROUTE, "insert into t_bd_material_s (fid, fmaterialtype) values (?, ?)", new Object[] {material.getPkValue(), type});
        save("bd_materialgroupdetail", "material", material, "group", group);
        return material;
    }

    @Test
    void getTemplateMaterial() {
        DynamicObject org = save("bos_org", "number", "TM-ORG");
        DynamicObject unit = save("bd_measureunits", "number", "TM-PCS");
        DynamicObject group = save("bd_materialgroup", "number", "TM-G");
        DynamicObject template = template("TM-T1", org, unit, group, "1");
        DynamicObject bill = create("test_materialapply", "ctrlstrategy", "5");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // complete matches TM-T1 on unit, group and type "1". otherType differs only in type "9",
        // and noGroup lacks a group. The latter two start with istempmaterial true, so the test
        // can see whether it is cleared.
        DynamicObject complete = addRow(entries, "baseunit", unit, "group", group, "materialtype", "1");
        DynamicObject otherType = addRow(entries, "baseunit", unit, "group", group, "materialtype", "9", "istempmaterial", true);
        DynamicObject noGroup = addRow(entries, "baseunit", unit, "materialtype", "1", "istempmaterial", true);
        StandInFormView view = new StandInFormView(new StandInDataModel(bill));

        // A match returns the template, sets istempmaterial on the entry and enables the
        // templatematerial cell on row 0.
        DynamicObject found = TemplateMaterialHelper.getTemplateMaterial(view.getModel(), view, unit, 0, new ChangeData(complete));
        assertEquals(template.getPkValue(), found.getPkValue());
        assertTrue(complete.getBoolean("istempmaterial"));
        assertEquals(Boolean.TRUE, view.isEnabled("templatematerial", 0));

        // On a type mismatch the result is null and istempmaterial is cleared, but the cell stays
        // enabled.
        assertNull(TemplateMaterialHelper.getTemplateMaterial(view.getModel(), view, "9", 1, new ChangeData(otherType)));
        assertFalse(otherType.getBoolean("istempmaterial"));
        assertEquals(Boolean.TRUE, view.isEnabled("templatematerial", 1));

        // With the group missing the result is also null, yet istempmaterial stays true and the
        // cell on row 2 is disabled. This is the opposite of the type-mismatch case.
        assertNull(TemplateMaterialHelper.getTemplateMaterial(view.getModel(), view, null, 2, new ChangeData(noGroup)));
        assertTrue(noGroup.getBoolean("istempmaterial"));
        assertEquals(Boolean.FALSE, view.isEnabled("templatematerial", 2));
    }

    /** A bill with one entry per template and number pair. */
    private static DynamicObject apply(Object... templatesAndNumbers) {
        DynamicObject bill = create("test_materialapply");
        // Arguments alternate template then number, so their count must be even. A number ending
        // in 1 gets modelnum "M-" plus the number, for example CT-NEW1 gives M-CT-NEW1. Any other
        // number gets an empty modelnum, which the test expects to fall back to the template's
        // T-MODEL.
        for (int i = 0; i < templatesAndNumbers.length; i += 2) {
            String number = (String) templatesAndNumbers[i + 1];
            addRow(bill.getDynamicObjectCollection("entryentity"), "templatematerial", templatesAndNumbers[i], "applynumber", number,
                    "materialname", "Name " + number, "modelnum", number.endsWith("1") ? "M-" + number : "", "st_color", "blue");
        }
        return store(bill);
    }

    private static Map<String, String> createFrom(DynamicObject bill) {
        Set<Long> templates = new HashSet<>();
        // Template ids go into a set, so a template used by several entries is passed once.
        bill.getDynamicObjectCollection("entryentity").forEach(entry -> templates.add(entry.getLong("templatematerial_id")));
        // All entries go into one release-bill value with "99", which later shows up as creator_id
        // 99. The result maps each entry id, as a string, to the number created for it.
        return new TemplateMaterialHelper().createMaterialAndStrategyData(
                Collections.singletonList(new MaterialReleaseBillVo(bill.getDynamicObjectCollection("entryentity"), "99")), templates);
    }

    /** Each strategy entity and the prefix of its use-range tables. */
    private static final String[][] STRATEGIES = {{"bd_materialinventoryinfo", "t_bd_materialinvinfo"},
            {"bd_materialsalinfo", "t_bd_materialsalinfo"}, {"bd_materialpurchaseinfo", "t_bd_materialpurinfo"},
            {"bd_materialmftinfo", "t_bd_materialmftinfo"}, {"bd_inspect_cfg", "t_bd_inspect_cfg"},
            {"bd_materialcalinfo", "t_bd_materialcalinfo"}, {"mpdm_materialplan", "t_mpdm_materialplan"}};

    /** Gives the template one record of each strategy, its own master, assigned to the use orgs; excOrg, if any, is an exception. */
    private static void strategies(DynamicObject template, DynamicObject org, Long excOrg, long... useOrgs) {
        // Each strategy record gets the template as masterid and its own key as mbdmasterid, and
        // is stored again to persist it. Every use org gets a usereg row. The exception org, if
        // any, gets an exc row whose fnewdataid is 7.
        for (String[] strategy : STRATEGIES) {
            DynamicObject record = save(strategy[0], "masterid", template, "createorg", org, "status", "C", "enable", "1");
            record.set("mbdmasterid", record.getPkValue());
            store(record);
            for (long useOrg : useOrgs) {
                DB.execute(ROUTE, "insert into " + strategy[1] + "usereg (fuseorgid, fdataid, fcreateorgid) values (?, ?, ?)",
                        new Object[] {useOrg, record.getPkValue(), org.getPkValue()});
            }
            if (excOrg != null) {
                DB.execute(ROUTE, "insert into " + strategy[1] + "exc (fuseorgid, fdataid, fcreateorgid, fnewdataid) values (?, ?, ?, 7)",
                        new Object[] {excOrg, record.getPkValue(), org.getPkValue()});
            }
        }
    }

    /**
     * Each strategy is found by the new material as masterid. mbdmasterid must equal its own new
     * id, and usereg and exc rows are counted. The _u table's orgs are compared with useRange as
     * sets, so order does not matter. The entity name is the failure message, so a failure shows
     * which strategy broke.
     */
    private static void assertStrategies(long material, int useregRows, int excRows, Long... useRange) {
        for (String[] strategy : STRATEGIES) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(strategy[0], new QFilter("masterid", "=", material).toArray());
            long id = record.getLong("id");
            assertEquals(id, record.getLong("mbdmasterid"), strategy[0]);
            assertEquals(useregRows, rows("select fuseorgid from " + strategy[1] + "usereg where fdataid = ?", id).size(), strategy[0]);
            assertEquals(excRows, rows("select fuseorgid from " + strategy[1] + "exc where fdataid = ?", id).size(), strategy[0]);
            Set<Long> orgs = new HashSet<>();
            rows("select fuseorgid from " + strategy[1] + "_u where fdataid = ?", id).forEach(row -> orgs.add(row.getLong("fuseorgid")));
            assertEquals(new HashSet<>(Arrays.asList(useRange)), orgs, strategy[0]);
        }
    }

    @Test
    void createMaterialAndStrategyData() {
        DynamicObject org = save("bos_org", "number", "CT-ORG");
        // These four ids are used only as use-org keys; no org records are created for them.
        long[] useOrgs = DB.genLongIds("org", 4);
        DynamicObject unit = save("bd_measureunits", "number", "CT-PCS");
        DynamicObject group = save("bd_materialgroup", "number", "CT-G");
        DynamicObject template = template("CT-T", org, unit, group, "1");
        DynamicObject otherTemplate = template("CT-T2", org, unit, group, "1");
        long t = template.getLong("id");
        save("bd_multimeasureunit", "materialid", template, "measureunitid", unit, "numerator", 6);
        // The template is registered for useOrgs[0] in both material tables. Each new material is
        // expected to get exactly one row in each.
        DB.execute(ROUTE, "insert into t_bd_materialusereg (fuseorgid, fdataid, fcreateorgid, fctrlstrategy) values (?, ?, ?, '5')", new Object[] {useOrgs[0], t, org.getPkValue()});
        DB.execute(ROUTE, "insert into t_bd_material_u (fuseorgid, fdataid) values (?, ?)", new Object[] {useOrgs[0], t});
        // The first template registers orgs 0, 1 and 2 and has org 2 as an exception. The expected
        // copy has 3 usereg rows, 1 exc row, and use range {0, 1}, so the exception org is left
        // out of the _u table.
        strategies(template, org, useOrgs[2], useOrgs[0], useOrgs[1], useOrgs[2]);
        strategies(otherTemplate, org, null, useOrgs[3]);
        // An enabled property config for bd_material lists st_color and enablepur. The listed
        // columns are expected to take the entry's values: blue, and false because the entry sets
        // no enablepur. The unlisted st_weight keeps the template's 1kg.
        DynamicObject config = create("bd_propertiesconfig", "targetobj", "bd_material", "enable", "1");
        addRow(config.getDynamicObjectCollection("colsmap"), "targetobjcol", "st_color");
        addRow(config.getDynamicObjectCollection("colsmap"), "targetobjcol", "enablepur");
        store(config);
        DynamicObject bill = apply(template, "CT-NEW1", otherTemplate, "CT-NEW2");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");

        // Numbers are looked up by entry id below, so each entry can be checked against the number
        // it applied for.
        Map<String, String> numbers = createFrom(bill);

        assertEquals("CT-NEW1", numbers.get(entries.get(0).getString("id")));
        assertEquals("CT-NEW2", numbers.get(entries.get(1).getString("id")));
        DynamicObject first = BusinessDataServiceHelper.loadSingle("bd_material", new QFilter("number", "=", "CT-NEW1").toArray());
        DynamicObject second = BusinessDataServiceHelper.loadSingle("bd_material", new QFilter("number", "=", "CT-NEW2").toArray());
        long n1 = first.getLong("id");
        // The new material is expected to be its own master.
        assertEquals(n1, first.getLong("masterid"));
        assertEquals("Name CT-NEW1", first.getLocaleString("name").getLocaleValue());
        assertEquals("M-CT-NEW1", first.getLocaleString("modelnum").getLocaleValue());
        assertEquals("T-MODEL", second.getLocaleString("modelnum").getLocaleValue());
        assertEquals("blue", first.getString("st_color"));
        assertEquals("1kg", first.getString("st_weight"));
        assertFalse(first.getBoolean("enablepur"));
        assertEquals(99L, first.getLong("creator_id"));
        // The template's conversion numerator 6 is expected on the new material's conversion.
        assertEquals(6, BusinessDataServiceHelper.load("bd_multimeasureunit", "id", new QFilter("materialid", "=", n1).toArray())[0].get("numerator"));
        assertEquals(1, BusinessDataServiceHelper.load("bd_materialgroupdetail", "id", new QFilter("material", "=", n1).toArray()).length);
        assertEquals(1, rows("select fuseorgid from t_bd_materialusereg where fdataid = ?", n1).size());
        assertEquals(1, rows("select fuseorgid from t_bd_material_u where fdataid = ? and fuseorgid = ?", n1, useOrgs[0]).size());
        assertStrategies(n1, 3, 1, useOrgs[0], useOrgs[1]);
        // The second template has one use org and no exception, so its copy has one usereg row, no
        // exc rows, and range {useOrgs[3]}.
        assertStrategies(second.getLong("id"), 1, 0, useOrgs[3]);
    }

    @Test
    void createMaterialAndStrategyDataRefusesUsedNumbersAndPrefersTheCodeRule() {
        DynamicObject org = save("bos_org", "number", "CR-ORG");
        DynamicObject unit = save("bd_measureunits", "number", "CR-PCS");
        DynamicObject group = save("bd_materialgroup", "number", "CR-G");
        DynamicObject template = template("CR-T", org, unit, group, "1");

        // An applied number that an existing material already uses is refused. So is the same
        // number on two entries of one bill.
        assertThrows(KDBizException.class, () -> createFrom(apply(template, "CR-T")));
        assertThrows(KDBizException.class, () -> createFrom(apply(template, "CR-SAME", template, "CR-SAME")));
        // With a code rule set, the applied number CR-IGNORED gives way to a generated number
        // starting with MAT, and createorg is copied from the template. The finally block clears
        // the rule so that later tests get applied numbers again.
        CodeRuleServiceHelper.setRule("bd_material", "MAT");
        try {
            DynamicObject bill = apply(template, "CR-IGNORED");
            String number = createFrom(bill).get(bill.getDynamicObjectCollection("entryentity").get(0).getString("id"));
            assertTrue(number.startsWith("MAT"));
            assertEquals(template.getLong("createorg_id"), reload(BusinessDataServiceHelper.loadSingle("bd_material",
                    new QFilter("number", "=", number).toArray())).getLong("createorg_id"));
        } finally {
            CodeRuleServiceHelper.setRule("bd_material", null);
        }
        // An empty bill list yields an empty map even when a template id is given.
        assertTrue(new TemplateMaterialHelper().createMaterialAndStrategyData(Collections.emptyList(), new HashSet<>(Arrays.asList(template.getLong("id")))).isEmpty());
    }
}
