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

    private static final DBRoute ROUTE = DBRoute.of("basedata");

    private static List<Row> rows(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        DB.queryDataSet("test", ROUTE, sql, params).forEach(rows::add);
        return rows;
    }

    private static DynamicObject template(String number, DynamicObject org, DynamicObject unit, DynamicObject group, String type) {
        DynamicObject material = save("bd_material", "number", number, "name", number, "createorg", org, "status", "C", "enable", "1",
                "baseunit", unit, "ctrlstrategy", "5", "modelnum", "T-MODEL", "st_color", "red", "st_weight", "1kg", "enablepur", true);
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
        DynamicObject complete = addRow(entries, "baseunit", unit, "group", group, "materialtype", "1");
        DynamicObject otherType = addRow(entries, "baseunit", unit, "group", group, "materialtype", "9", "istempmaterial", true);
        DynamicObject noGroup = addRow(entries, "baseunit", unit, "materialtype", "1", "istempmaterial", true);
        StandInFormView view = new StandInFormView(new StandInDataModel(bill));

        DynamicObject found = TemplateMaterialHelper.getTemplateMaterial(view.getModel(), view, unit, 0, new ChangeData(complete));
        assertEquals(template.getPkValue(), found.getPkValue());
        assertTrue(complete.getBoolean("istempmaterial"));
        assertEquals(Boolean.TRUE, view.isEnabled("templatematerial", 0));

        assertNull(TemplateMaterialHelper.getTemplateMaterial(view.getModel(), view, "9", 1, new ChangeData(otherType)));
        assertFalse(otherType.getBoolean("istempmaterial"));
        assertEquals(Boolean.TRUE, view.isEnabled("templatematerial", 1));

        assertNull(TemplateMaterialHelper.getTemplateMaterial(view.getModel(), view, null, 2, new ChangeData(noGroup)));
        assertTrue(noGroup.getBoolean("istempmaterial"));
        assertEquals(Boolean.FALSE, view.isEnabled("templatematerial", 2));
    }

    private static DynamicObject apply(DynamicObject template, String... numbers) {
        DynamicObject bill = create("test_materialapply");
        for (String number : numbers) {
            addRow(bill.getDynamicObjectCollection("entryentity"), "templatematerial", template, "applynumber", number,
                    "materialname", "Name " + number, "modelnum", number.endsWith("1") ? "M-" + number : "", "st_color", "blue");
        }
        return store(bill);
    }

    private static Map<String, String> createFrom(DynamicObject template, DynamicObject bill) {
        return new TemplateMaterialHelper().createMaterialAndStrategyData(
                Collections.singletonList(new MaterialReleaseBillVo(bill.getDynamicObjectCollection("entryentity"), "99")),
                new HashSet<>(Collections.singletonList(template.getLong("id"))));
    }

    @Test
    void createMaterialAndStrategyData() {
        DynamicObject org = save("bos_org", "number", "CT-ORG");
        long useOrg = DB.genLongId("org");
        long excOrg = DB.genLongId("org");
        DynamicObject unit = save("bd_measureunits", "number", "CT-PCS");
        DynamicObject group = save("bd_materialgroup", "number", "CT-G");
        DynamicObject template = template("CT-T", org, unit, group, "1");
        long t = template.getLong("id");
        save("bd_multimeasureunit", "materialid", template, "measureunitid", unit, "numerator", 6);
        DynamicObject inventory = save("bd_materialinventoryinfo", "masterid", template, "createorg", org, "status", "C", "enable", "1");
        long inv = inventory.getLong("id");
        DB.execute(ROUTE, "insert into t_bd_materialusereg (fuseorgid, fdataid, fcreateorgid, fctrlstrategy) values (?, ?, ?, '5')", new Object[] {useOrg, t, org.getPkValue()});
        DB.execute(ROUTE, "insert into t_bd_material_u (fuseorgid, fdataid) values (?, ?)", new Object[] {useOrg, t});
        for (long orgId : new long[] {useOrg, excOrg}) {
            DB.execute(ROUTE, "insert into t_bd_materialinvinfousereg (fuseorgid, fdataid, fcreateorgid) values (?, ?, ?)", new Object[] {orgId, inv, org.getPkValue()});
        }
        DB.execute(ROUTE, "insert into t_bd_materialinvinfoexc (fuseorgid, fdataid, fcreateorgid, fnewdataid) values (?, ?, ?, 7)", new Object[] {excOrg, inv, org.getPkValue()});
        DynamicObject config = create("bd_propertiesconfig", "targetobj", "bd_material", "enable", "1");
        addRow(config.getDynamicObjectCollection("colsmap"), "targetobjcol", "st_color");
        addRow(config.getDynamicObjectCollection("colsmap"), "targetobjcol", "enablepur");
        store(config);
        DynamicObject bill = apply(template, "CT-NEW1", "CT-NEW2");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");

        Map<String, String> numbers = createFrom(template, bill);

        assertEquals("CT-NEW1", numbers.get(entries.get(0).getString("id")));
        assertEquals("CT-NEW2", numbers.get(entries.get(1).getString("id")));
        DynamicObject first = BusinessDataServiceHelper.loadSingle("bd_material", new QFilter("number", "=", "CT-NEW1").toArray());
        DynamicObject second = BusinessDataServiceHelper.loadSingle("bd_material", new QFilter("number", "=", "CT-NEW2").toArray());
        long n1 = first.getLong("id");
        assertEquals(n1, first.getLong("masterid"));
        assertEquals("Name CT-NEW1", first.getLocaleString("name").getLocaleValue());
        assertEquals("M-CT-NEW1", first.getLocaleString("modelnum").getLocaleValue());
        assertEquals("T-MODEL", second.getLocaleString("modelnum").getLocaleValue());
        assertEquals("blue", first.getString("st_color"));
        assertEquals("1kg", first.getString("st_weight"));
        assertFalse(first.getBoolean("enablepur"));
        assertEquals(99L, first.getLong("creator_id"));
        assertEquals(6, BusinessDataServiceHelper.load("bd_multimeasureunit", "id", new QFilter("materialid", "=", n1).toArray())[0].get("numerator"));
        assertEquals(1, BusinessDataServiceHelper.load("bd_materialgroupdetail", "id", new QFilter("material", "=", n1).toArray()).length);
        assertEquals(1, rows("select fuseorgid from t_bd_materialusereg where fdataid = ?", n1).size());
        assertEquals(1, rows("select fuseorgid from t_bd_material_u where fdataid = ? and fuseorgid = ?", n1, useOrg).size());
        DynamicObject newInventory = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", new QFilter("masterid", "=", n1).toArray());
        long newInv = newInventory.getLong("id");
        assertEquals(2, rows("select fuseorgid from t_bd_materialinvinfousereg where fdataid = ?", newInv).size());
        assertEquals(1, rows("select fnewdataid from t_bd_materialinvinfoexc where fdataid = ?", newInv).size());
        List<Row> useRange = rows("select fuseorgid from t_bd_materialinvinfo_u where fdataid = ?", newInv);
        assertEquals(1, useRange.size());
        assertEquals(Long.valueOf(useOrg), useRange.get(0).getLong("fuseorgid"));
    }

    @Test
    void createMaterialAndStrategyDataRefusesUsedNumbersAndPrefersTheCodeRule() {
        DynamicObject org = save("bos_org", "number", "CR-ORG");
        DynamicObject unit = save("bd_measureunits", "number", "CR-PCS");
        DynamicObject group = save("bd_materialgroup", "number", "CR-G");
        DynamicObject template = template("CR-T", org, unit, group, "1");

        assertThrows(KDBizException.class, () -> createFrom(template, apply(template, "CR-T")));
        assertThrows(KDBizException.class, () -> createFrom(template, apply(template, "CR-SAME", "CR-SAME")));
        CodeRuleServiceHelper.setRule("bd_material", "MAT");
        try {
            DynamicObject bill = apply(template, "CR-IGNORED");
            String number = createFrom(template, bill).get(bill.getDynamicObjectCollection("entryentity").get(0).getString("id"));
            assertTrue(number.startsWith("MAT"));
            assertEquals(template.getLong("createorg_id"), reload(BusinessDataServiceHelper.loadSingle("bd_material",
                    new QFilter("number", "=", number).toArray())).getLong("createorg_id"));
        } finally {
            CodeRuleServiceHelper.setRule("bd_material", null);
        }
        assertTrue(new TemplateMaterialHelper().createMaterialAndStrategyData(Collections.emptyList(), new HashSet<>(Arrays.asList(template.getLong("id")))).isEmpty());
    }
}
