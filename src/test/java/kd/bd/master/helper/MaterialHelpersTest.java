/*
 * Exercises three material helpers against saved base data. The first test loads a material's unit
 * conversions into a query helper and copies them onto a reloaded material for export. The second
 * narrows a bill entry's batch-fill predicate so that only certain rows are filled for the
 * aux-property field. The third checks which form ids report the aux-value configuration as
 * enabled. Each test builds its own records through TestData, so the only shared state is the data
 * store that the helpers read.
 */
package kd.bd.master.helper;

import static kd.bd.master.TestData.addRow;
import static kd.bd.master.TestData.create;
import static kd.bd.master.TestData.reload;
import static kd.bd.master.TestData.save;
import static kd.bd.master.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bd.master.util.MaterialUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.StandInDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.StandInFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.MetadataServiceHelper;

/** J19 MaterialUnitQueryHelper, J20 MaterialAuxptyHelper, J21 MaterialUtils. */
class MaterialHelpersTest {

    @Test
    void getMaterialUnitThenSetExportMaterialUnit() {
        // The material's baseunit PCS is expected back as desmuid on the export row, while the
        // conversion's own unit BOX is expected as measureunitid.
        DynamicObject base = save("bd_measureunits", "number", "PCS");
        DynamicObject box = save("bd_measureunits", "number", "BOX");
        DynamicObject material = save("bd_material", "number", "MU-1", "baseunit", base);
        // Numerator 12 over denominator 1 is asserted back as 12 on the export row, and the
        // conversion's id becomes unitconvertid.
        DynamicObject conversion = save("bd_multimeasureunit", "materialid", material, "measureunitid", box, "numerator", 12,
                "denominator", 1, "converttype", "1");
        MainEntityType materialType = MetadataServiceHelper.getDataEntityType("bd_material");
        DynamicObjectType unitType = ((FieldProp) materialType.getProperty("entryentity")).getItemType();
        MaterialUnitQueryHelper helper = new MaterialUnitQueryHelper();

        // The export call below uses the same helper instance, so it depends on what this call
        // loaded. The second half shows that a helper primed through another entity fills nothing.
        helper.getMaterialUnit("bd_material", null, materialType, unitType, new HashSet<>(Arrays.asList(material.getLong("id"))));
        // The material was saved with no entryentity rows, so any row found after the export call
        // was added by the helper.
        DynamicObject exported = reload(material);
        helper.setExportMaterialUnit(materialType, unitType, exported);

        DynamicObjectCollection rows = exported.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals("BOX", rows.get(0).getDynamicObject("measureunitid").getString("number"));
        assertEquals("PCS", rows.get(0).getDynamicObject("desmuid").getString("number"));
        assertEquals(12, rows.get(0).get("numerator"));
        assertEquals(conversion.getLong("id"), rows.get(0).getLong("unitconvertid"));

        // bd_measureunits is passed where the material type went before. The same material id and
        // unit type are used, yet the export entry is expected to stay empty.
        MainEntityType noEntry = MetadataServiceHelper.getDataEntityType("bd_measureunits");
        MaterialUnitQueryHelper other = new MaterialUnitQueryHelper();
        other.getMaterialUnit("bd_measureunits", null, noEntry, unitType, new HashSet<>(Arrays.asList(material.getLong("id"))));
        DynamicObject untouched = reload(material);
        other.setExportMaterialUnit(materialType, unitType, untouched);
        assertTrue(untouched.getDynamicObjectCollection("entryentity").isEmpty());
    }

    /**
     * The material gets one auxptyentry row per given property, in the given order. masterid is
     * then set to the stored record's own key, so the material is its own master, and the second
     * store persists that value.
     */
    private static DynamicObject auxMaterial(String number, boolean useAux, DynamicObject... properties) {
        DynamicObject material = create("bd_material", "number", number, "isuseauxpty", useAux);
        for (DynamicObject property : properties) {
            addRow(material.getDynamicObjectCollection("auxptyentry"), "auxpty", property);
        }
        store(material).set("masterid", material.getPkValue());
        return store(material);
    }

    @Test
    void beforeBatchFillEntry4AuxPty() {
        DynamicObject color = save("bd_auxproperty", "number", "COLOR");
        DynamicObject size = save("bd_auxproperty", "number", "SIZE");
        DynamicObject bill = create("test_bill");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        // Rows 0 and 1 both carry COLOR and SIZE, in opposite order. Row 2 carries only COLOR, and
        // row 3 carries both with the switch off. The expected fill results below are true, true,
        // false, false.
        addRow(rows, "material", auxMaterial("AX-1", true, color, size));
        addRow(rows, "material", auxMaterial("AX-2", true, size, color));
        addRow(rows, "material", auxMaterial("AX-3", true, color));
        addRow(rows, "material", auxMaterial("AX-4", false, color, size));
        StandInFormView view = new StandInFormView(new StandInDataModel(bill));
        EntryGrid grid = new EntryGrid("billentry");
        view.addControl("billentry", grid);
        FieldProp auxpty = (FieldProp) view.getModel().getDataEntityType().findProperty("auxpty");
        FieldProp qty = (FieldProp) view.getModel().getDataEntityType().findProperty("qty");

        // While focus is on a field other than the aux field, the helper must leave the predicate
        // as it was. assertSame checks this by identity, not by behaviour.
        grid.getEntryState().setFocusField("qty");
        BeforeBatchFillEntryArgs otherFocus = new BeforeBatchFillEntryArgs();
        java.util.function.Predicate<BeforeBatchFillEntryArgs.RowItem> original = otherFocus.getPredicate();
        MaterialAuxptyHelper.beforeBatchFillEntry4AuxPty(view, otherFocus, "billentry", "auxpty");
        assertSame(original, otherFocus.getPredicate());

        // Putting focus on the aux field named in the last argument is what makes the helper
        // install its own predicate.
        grid.getEntryState().setFocusField("auxpty");
        BeforeBatchFillEntryArgs args = new BeforeBatchFillEntryArgs();
        MaterialAuxptyHelper.beforeBatchFillEntry4AuxPty(view, args, "billentry", "auxpty");
        boolean[] filled = new boolean[4];
        for (int row = 0; row < 4; row++) {
            // Each row is tested as an auxpty cell on that row index. The results are collected
            // first so that both groups can be asserted together.
            filled[row] = args.getPredicate().test(new BeforeBatchFillEntryArgs.RowItem(auxpty, row));
        }
        assertTrue(filled[0] && filled[1]);
        assertFalse(filled[2] || filled[3]);
        // Only the auxpty field is narrowed. A qty cell on row 3, which the filter refuses for
        // auxpty, still passes.
        assertTrue(args.getPredicate().test(new BeforeBatchFillEntryArgs.RowItem(qty, 3)));
    }

    @Test
    void getAuxptyValConfigEnable() {
        // Only test_auxptyconfig is expected to report true; test_contract and bd_customermaterial
        // both report false.
        assertTrue(MaterialUtils.getAuxptyValConfigEnable("test_auxptyconfig"));
        assertFalse(MaterialUtils.getAuxptyValConfigEnable("test_contract"));
        assertFalse(MaterialUtils.getAuxptyValConfigEnable("bd_customermaterial"));
    }
}
