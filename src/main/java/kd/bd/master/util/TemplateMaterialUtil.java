/*
 * Copies a template's use-range data to newly created data. The SQL builders give parameterized
 * inserts for each usereg, exc and _u table, and the condition methods turn the template's rows in
 * a DataSet into parameter arrays for those inserts. Each column array fixes both the SQL column
 * order and the value order, so a statement and its parameter rows stay aligned. Condition methods
 * consume and close the DataSet, and the usereg ones add each copied row's use org to the caller's
 * set. getUseRangeTable builds the statement that fills a _u table for one use org.
 */
package kd.bd.master.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.vo.MaterialValueVo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 模板物料生成新物料时，使用范围数据的SQL及参数构建
 */
public class TemplateMaterialUtil {

    /**
     * 分配表（usereg）的列，与查询模板数据的语句一致
     */
    private static final String[] USEREG_COLUMNS = {"fuseorgid", "fdataid", "fcreateorgid", "fadminorgid", "fctrlstrategy", "fisassign", "fassignorgid"};

    /**
     * 例外表（exc）的列
     */
    private static final String[] EXC_COLUMNS = {"fuseorgid", "fdataid", "fcreateorgid", "fnewdataid"};

    /**
     * Columns of the _u use-range table; getMaterialUInsertCondition copies only these two, with
     * fdataid replaced.
     */
    private static final String[] U_COLUMNS = {"fuseorgid", "fdataid"};

    /**
     * 补全"... where fdataid in("语句：数字id直接拼入语句
     */
    public static String concatenateCondition(Set<String> ids, StringBuffer statement) {
        // Each id is parsed and printed back, so it enters the SQL as a plain number: "007"
        // becomes "7", and a non-numeric id throws NumberFormatException before the buffer is
        // touched.
        String idList = ids.stream().map(id -> String.valueOf(Long.parseLong(id))).collect(Collectors.joining(","));
        // Appends to the caller's buffer, so it changes in place. Ids {"3","12"} after "... in("
        // give "... in(3,12)", with the order following the set's iteration.
        return statement.append(idList).append(')').toString();
    }

    /**
     * 模板物料的分配行转为新物料的分配行，并收集使用组织
     */
    public static List<Object[]> getMaterialInsertCondition(MaterialValueVo materialValueVo, DataSet ds, Set<Long> useOrgIds) {
        List<Object[]> params = new ArrayList<>();
        for (Row row : ds) {
            // Only rows whose fdataid text equals the template id are copied; rows of other data
            // in the same DataSet are skipped.
            if (materialValueVo.getTemplateId().equals(row.getString("fdataid"))) {
                params.add(values(row, USEREG_COLUMNS, materialValueVo.getNewId()));
                // Adds the use org of each copied row to the caller's set, which is this method's
                // second output.
                useOrgIds.add(row.getLong("fuseorgid"));
            }
        }
        // The DataSet is closed after one pass, so callers cannot iterate it again.
        ds.close();
        return params;
    }

    /**
     * 模板物料的使用范围行（_u）转为新物料的使用范围行
     */
    public static List<Object[]> getMaterialUInsertCondition(MaterialValueVo materialValueVo, DataSet ds) {
        List<Object[]> params = new ArrayList<>();
        for (Row row : ds) {
            if (materialValueVo.getTemplateId().equals(row.getString("fdataid"))) {
                params.add(values(row, U_COLUMNS, materialValueVo.getNewId()));
            }
        }
        ds.close();
        return params;
    }

    /**
     * 模板策略数据的分配行转为新数据的分配行：以"原数据id+创建组织id"取新数据id，并收集使用组织
     */
    public static List<Object[]> getInsertCondition(Map<String, String> idMap, DataSet ds, Set<Long> useOrgIds) {
        List<Object[]> params = new ArrayList<>();
        for (Row row : ds) {
            // The key is the fdataid text followed directly by the fcreateorgid text, e.g. "12"
            // and "345" give "12345". idMap must be keyed the same way, and rows without an entry
            // are skipped.
            String newId = idMap.get(row.getString("fdataid") + row.getString("fcreateorgid"));
            if (newId != null) {
                // The mapped id is parsed with Long.valueOf, so a non-numeric value throws
                // NumberFormatException.
                params.add(values(row, USEREG_COLUMNS, Long.valueOf(newId)));
                useOrgIds.add(row.getLong("fuseorgid"));
            }
        }
        ds.close();
        return params;
    }

    /**
     * 模板策略数据的例外行转为新数据的例外行
     */
    public static List<Object[]> getInsertExcCondition(Map<String, String> idMap, DataSet ds) {
        List<Object[]> params = new ArrayList<>();
        for (Row row : ds) {
            String newId = idMap.get(row.getString("fdataid") + row.getString("fcreateorgid"));
            if (newId != null) {
                params.add(values(row, EXC_COLUMNS, Long.valueOf(newId)));
            }
        }
        ds.close();
        return params;
    }

    /**
     * Pairs with getMaterialInsertCondition, whose rows follow USEREG_COLUMNS; the _u statement
     * below pairs with getMaterialUInsertCondition.
     */
    public static String getMaterialAllocationDataSql() {
        return insertSql("t_bd_materialusereg", USEREG_COLUMNS);
    }

    public static String getMaterialUAllocationDataSql() {
        return insertSql("t_bd_material_u", U_COLUMNS);
    }

    /**
     * Each business info has a usereg statement over USEREG_COLUMNS, filled by getInsertCondition,
     * and an exc statement over EXC_COLUMNS, filled by getInsertExcCondition.
     */
    public static String getMaterialinvinfoAllocationDataSql() {
        return insertSql("t_bd_materialinvinfousereg", USEREG_COLUMNS);
    }

    public static String getMaterialinvinfoExcAllocationDataSql() {
        return insertSql("t_bd_materialinvinfoexc", EXC_COLUMNS);
    }

    public static String getMaterialsalinfoAllocationDataSql() {
        return insertSql("t_bd_materialsalinfousereg", USEREG_COLUMNS);
    }

    public static String getMaterialsalinfoExcAllocationDataSql() {
        return insertSql("t_bd_materialsalinfoexc", EXC_COLUMNS);
    }

    public static String getMaterialpurinfoAllocationDataSql() {
        return insertSql("t_bd_materialpurinfousereg", USEREG_COLUMNS);
    }

    public static String getMaterialpurinfoExcAllocationDataSql() {
        return insertSql("t_bd_materialpurinfoexc", EXC_COLUMNS);
    }

    public static String getMaterialmftinfoAllocationDataSql() {
        return insertSql("t_bd_materialmftinfousereg", USEREG_COLUMNS);
    }

    public static String getMaterialmftinfoExcAllocationDataSql() {
        return insertSql("t_bd_materialmftinfoexc", EXC_COLUMNS);
    }

    public static String getInspectcfgAllocationDataSql() {
        return insertSql("t_bd_inspect_cfgusereg", USEREG_COLUMNS);
    }

    public static String getInspectcfgExcAllocationDataSql() {
        return insertSql("t_bd_inspect_cfgexc", EXC_COLUMNS);
    }

    public static String getMaterialcalinfoAllocationDataSql() {
        return insertSql("t_bd_materialcalinfousereg", USEREG_COLUMNS);
    }

    public static String getMaterialcalinfoExcAllocationDataSql() {
        return insertSql("t_bd_materialcalinfoexc", EXC_COLUMNS);
    }

    public static String getMaterialplaninfoAllocationDataSql() {
        return insertSql("t_mpdm_materialplanusereg", USEREG_COLUMNS);
    }

    public static String getMaterialplaninfoExcAllocationDataSql() {
        return insertSql("t_mpdm_materialplanexc", EXC_COLUMNS);
    }

    /**
     * 新数据的使用范围：把某使用组织（三个参数都是该组织）的分配行，除去其例外行，写入使用范围表（_u），已有的行不重复写入
     */
    public static String getUseRangeTable(String dataIds, String useregTable, String uTable, String excTable) {
        // Bind the same use org id to all three placeholders. The first picks that org's
        // assignment rows, the second drops rows listed in the exc table, and the third skips rows
        // already in the _u table. dataIds goes into the SQL text as given, such as a list built
        // like concatenateCondition's.
        return "insert into " + uTable + " (fuseorgid, fdataid) select r.fuseorgid, r.fdataid from " + useregTable + " r"
                + " where r.fuseorgid = ? and r.fdataid in (" + dataIds + ")"
                + " and not exists (select 1 from " + excTable + " e where e.fuseorgid = ? and e.fdataid = r.fdataid)"
                + " and not exists (select 1 from " + uTable + " u where u.fuseorgid = ? and u.fdataid = r.fdataid)";
    }

    private static String insertSql(String table, String[] columns) {
        // One placeholder per column: U_COLUMNS gives "insert into t_bd_material_u
        // (fuseorgid,fdataid) values (?,?)".
        String marks = String.join(",", java.util.Collections.nCopies(columns.length, "?"));
        return "insert into " + table + " (" + String.join(",", columns) + ") values (" + marks + ")";
    }

    /**
     * 取行中各列的值，fdataid 换为新数据id
     */
    private static Object[] values(Row row, String[] columns, long newDataId) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // Every column except fdataid is copied as read. With USEREG_COLUMNS and new id 900, a
            // row becomes [fuseorgid, 900, fcreateorgid, ...] in column order.
            values[i] = "fdataid".equals(columns[i]) ? Long.valueOf(newDataId) : row.get(columns[i]);
        }
        return values;
    }
}
