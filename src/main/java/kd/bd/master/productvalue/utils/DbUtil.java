/*
 * Thin static pass-throughs to the platform DB class for running a statement or querying a
 * DataSet, adding no logic of their own.
 */
package kd.bd.master.productvalue.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbUtil {

public static boolean execute(DBRoute dbRoute, String sql, Object[] parameters) {
        return DB.execute(dbRoute, sql, parameters);
}

public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] parameters) {
    return DB.queryDataSet(algoKey, dbRoute, sql, parameters);
}
}
