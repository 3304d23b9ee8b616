/*
 * Looks up, by entity id, the basic classification standard and the group detail entity and field
 * for customers and suppliers. The map is built once in a static block and shared read-only.
 */
package kd.bd.master.vo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 实体 -> 分组标准配置（客户、供应商）
 */
public class GroupStandMap {

    /**
     * 基本分类标准id
     */
    public static final Long CUSTOMER_BASIC_STANDARD = 1L;

    public static final Long SUPPLIER_BASIC_STANDARD = 2L;

    private static final Map<String, GroupStandVo> GROUPSTANDMAP;

    static {
        Map<String, GroupStandVo> map = new HashMap<>(2);
        map.put("bd_customer", new GroupStandVo(CUSTOMER_BASIC_STANDARD, "bd_customergroupdetail", "customer"));
        map.put("bd_supplier", new GroupStandVo(SUPPLIER_BASIC_STANDARD, "bd_suppliergroupdetail", "supplier"));
        // Wrapping makes put throw UnsupportedOperationException. Any entity other than the two
        // keys gets null from get.
        GROUPSTANDMAP = Collections.unmodifiableMap(map);
    }

    public static Map<String, GroupStandVo> getGroupstandmap() {
        return GROUPSTANDMAP;
    }
}
