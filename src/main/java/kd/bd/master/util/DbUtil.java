/*
 * Static pass-throughs to the platform DB class for execute, batch execute, DataSet queries and id
 * generation; they add no logic, so their results and exceptions are those of DB.
 */
package kd.bd.master.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据库操作统一工具类
 * 
 */
public class DbUtil {

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(dbRoute, sql, paramsList);
    }

    public static DataSet queryDataSet(final String queryId, final DBRoute dbRoute, final String sql, final Object[] params) {
        return DB.queryDataSet(queryId, dbRoute, sql, params);
    }

    public static DataSet queryDataSet(final String queryId, DBRoute dbRoute, final String sql) {
        return DB.queryDataSet(queryId, dbRoute, sql);
    }

    /**
     * 获取唯一数据库主键Id
     */
    public static long[] genLongIds(final String tableName, int size) {
        // Fetches size ids for tableName from DB.genLongIds in one call.
        return DB.genLongIds(tableName, size);
    }

}
