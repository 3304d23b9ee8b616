package kd.bd.master.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.vo.MaterialValueVo;
import kd.bos.algo.DataSet;

/**
 * 模板物料生成新物料时，使用范围数据的SQL及参数构建
 */
public class TemplateMaterialUtil {

    private static final String TODO = "template-material use-range SQL";

    /**
     * 补全"... where fdataid in("语句：数字id直接拼入语句
     */
    public static String concatenateCondition(Set<String> ids, StringBuffer statement) {
        String idList = ids.stream().map(id -> String.valueOf(Long.parseLong(id))).collect(Collectors.joining(","));
        return statement.append(idList).append(')').toString();
    }

    public static List<Object[]> getMarterialInsertCondition(MaterialValueVo materialValueVo, DataSet ds, Set<Long> useOrgIds) {
        throw new UnsupportedOperationException(TODO);
    }

    public static List<Object[]> getMarterialUInsertCondition(MaterialValueVo materialValueVo, DataSet ds) {
        throw new UnsupportedOperationException(TODO);
    }

    public static List<Object[]> getInsertCondition(Map<String, String> idMap, DataSet ds, Set<Long> useOrgIds) {
        throw new UnsupportedOperationException(TODO);
    }

    public static List<Object[]> getInsertExcCondition(Map<String, String> idMap, DataSet ds) {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialUAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialinvinfoAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialinvinfoExcAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialsalinfoAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialsalinfoExcAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialpurinfoAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialpurinfoExcAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialmftinfoAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialmftinfoExcAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getInspectcfgAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getInspectcfgExcAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialcalinfoAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialcalinfoExcAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialplaninfoAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getMaterialplaninfoExcAllocationDataSql() {
        throw new UnsupportedOperationException(TODO);
    }

    public static String getUseRangeTable(String dataIds, String useregTable, String uTable, String excTable) {
        throw new UnsupportedOperationException(TODO);
    }
}
