/*
 * Two caches, both created empty and returned live, that callers fill through the getters. One
 * maps each material id to its conversion rows; the other maps each unit id to its unit object.
 */
package kd.bd.master.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料多计量单位导出缓存：物料id -> 换算行，计量单位id -> 计量单位
 */
public class MaterialUnitExportVo {

    private final Map<Long, List<DynamicObject>> materialUnitDetail = new HashMap<>();

    private final Map<Long, DynamicObject> materialUnit = new HashMap<>();

    public Map<Long, List<DynamicObject>> getMaterialUnitDetail() {
        return materialUnitDetail;
    }

    public Map<Long, DynamicObject> getMaterialUnit() {
        return materialUnit;
    }
}
