/*
 * Builds export data for the multiple measurement units of materials in two steps that share this
 * instance's MaterialUnitExportVo. getMaterialUnit queries bd_multimeasureunit rows for the given
 * material ids, groups them by material id in the VO's detail map, and loads the referenced
 * measurement units into the VO's unit map. setExportMaterialUnit then reads those maps for one
 * material and appends a new row to its entryentity collection for each detail row, copying only
 * the properties that the target row type declares. Both steps do nothing when the material type
 * has no entryentity property. setExportMaterialUnit finds nothing unless getMaterialUnit has
 * already run on the same instance for that material.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.vo.MaterialUnitExportVo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MaterialUnitQueryHelper {

    /**
     * These column paths, such as measureunitid.id and materialid.id, are also the keys used to
     * read each returned row afterwards.
     */
    private static final String MATERIAL_SELECTS = "id,measureunitid.id,denominator,numerator,converttype,appscen,precision,materialid.id";

    private static final String QUERY_SELECTFIELDS = "id,name,number";

    /**
     * Cache filled by getMaterialUnit and read by setExportMaterialUnit. It accumulates across
     * calls, so one instance gathers the data of every batch queried through it.
     */
    private MaterialUnitExportVo materialUnitExportVo = new MaterialUnitExportVo();

    public void getMaterialUnit(String type, DynamicObject[] queryValues, DynamicObjectType materialType, DynamicObjectType measureunitType, Set<Long> ids) {
        Map<Long, List<DynamicObject>> materialUnitDetail = materialUnitExportVo.getMaterialUnitDetail();
        Map<Long, DynamicObject> materialUnit = materialUnitExportVo.getMaterialUnit();
        QFilter[] filters = new QFilter[]{new QFilter("materialid", "in", ids)};
        DynamicObjectCollection loads;
        // Skips all work when the material type has no entryentity, which is the same guard used
        // in setExportMaterialUnit.
        if (materialType.getProperty("entryentity") != null) {
            List<DynamicObject> unitDetail = null;
            Set<Object> unitIds = new HashSet<>();
            loads = QueryServiceHelper.query("bd_multimeasureunit", MATERIAL_SELECTS, filters);
            for (DynamicObject multimeasureunit : loads) {
                Long materialId = multimeasureunit.getLong("materialid.id");
                // The material's list is fetched or created and then put back, so rows for the
                // same material from this call or an earlier one accumulate in one list.
                unitDetail = materialUnitDetail.get(materialId);
                if (unitDetail == null) {
                    unitDetail = new ArrayList<>(16);
                }
                unitDetail.add(multimeasureunit);
                materialUnitDetail.put(materialId, unitDetail);
                // Unit ids are collected only when the target row type has measureunitid. Ids
                // already in the cache are not queried again, and the set also removes duplicates
                // within this batch.
                if (measureunitType.getProperty("measureunitid") != null && !materialUnit.containsKey(multimeasureunit.get("measureunitid.id"))) {
                    unitIds.add(multimeasureunit.get("measureunitid.id"));
                }
            }
            // An empty set skips the unit query entirely.
            if (!unitIds.isEmpty()) {
                DynamicObject[] units = BusinessDataServiceHelper.load("bd_measureunits", QUERY_SELECTFIELDS, new QFilter[]{new QFilter("id", "in", unitIds)});
                if (units != null && units.length > 0) {
                    for (DynamicObject unit : units) {
                        // Units are keyed by their Long id, which setExportMaterialUnit looks up
                        // with each detail row's measureunitid.id.
                        materialUnit.put(unit.getLong("id"), unit);
                    }
                }
            }
        }
    }

    @SdkDeprecated
    public void setExportMaterialUnit(DynamicObjectType materialType, DynamicObjectType measureunitType, DynamicObject material) {
        DynamicObject measureunit = null;
        if (materialType.getProperty("entryentity") != null) {
            Object materialId = material.getPkValue();
            Map<Long, List<DynamicObject>> materialUnitDetail = materialUnitExportVo.getMaterialUnitDetail();
            Map<Long, DynamicObject> materialUnit = materialUnitExportVo.getMaterialUnit();
            // Looks up the cached detail rows by the material's primary key; if there are none,
            // nothing is appended.
            List<DynamicObject> unitDetail = materialUnitDetail.get(materialId);
            DynamicObjectCollection measureunitCollections = material.getDynamicObjectCollection("entryentity");
            if (unitDetail != null && unitDetail.size() > 0) {
                for (DynamicObject data : unitDetail) {
                    DynamicObject unit;
                    // A fresh row is built for each detail row. Each set below runs only if the
                    // target type declares that property, so a narrower export type simply gets
                    // fewer columns.
                    measureunit = new DynamicObject(measureunitType);
                    unit = materialUnit.get(data.get("measureunitid.id"));
                    if (measureunitType.getProperty("id") != null) {
                        measureunit.set("id", data.get("id"));
                    }
                    if (measureunitType.getProperty("measureunitid") != null) {
                        // The unit object comes from the cache filled by getMaterialUnit, so a
                        // unit that was not loaded there is set as null.
                        measureunit.set("measureunitid", unit);
                    }
                    if (measureunitType.getProperty("denominator") != null) {
                        measureunit.set("denominator", data.get("denominator"));
                    }
                    if (measureunitType.getProperty("numerator") != null) {
                        measureunit.set("numerator", data.get("numerator"));
                    }
                    if (measureunitType.getProperty("desmuid") != null) {
                        // desmuid is taken from the material's own baseunit rather than from the
                        // detail row, so every row of one material gets the same value.
                        measureunit.set("desmuid", material.getDynamicObject("baseunit"));
                    }
                    if (measureunitType.getProperty("converttype") != null) {
                        measureunit.set("converttype", data.get("converttype"));
                    }
                    if (measureunitType.getProperty("appscen") != null) {
                        measureunit.set("appscen", data.get("appscen"));
                    }
                    if (measureunitType.getProperty("precision") != null) {
                        measureunit.set("precision", data.get("precision"));
                    }
                    if (measureunitType.getProperty("unitconvertid") != null) {
                        // unitconvertid receives the detail row's id, the same value that is
                        // copied into id above.
                        measureunit.set("unitconvertid", data.get("id"));
                    }
                    measureunitCollections.add(measureunit);
                }
            }
        }
    }
}
