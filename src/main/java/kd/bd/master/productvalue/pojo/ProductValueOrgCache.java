/*
 * Per-thread cache that turns organization ids into IndicatBizOrgArgs built from the number and
 * name columns of bos_org. get() lazily creates one instance per thread through a ThreadLocal.
 * getBizOrgArgsFromCache serves known ids from the map and loads the rest in one batch query.
 * close() drops the calling thread's instance, so entries stay cached on that thread until close
 * is called.
 */
package kd.bd.master.productvalue.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductValueOrgCache {

    private static final ThreadLocal<ProductValueOrgCache> ORG_CACHE_LOCAL = new ThreadLocal<ProductValueOrgCache>();

    private Map<Long, IndicatBizOrgArgs> orgArgCache = new HashMap<>(16);

    public static ProductValueOrgCache get() {
        if (ORG_CACHE_LOCAL.get() == null) {
            ORG_CACHE_LOCAL.set(new ProductValueOrgCache());
        }
        return ORG_CACHE_LOCAL.get();
    }

    private ProductValueOrgCache() {
    }

    /**
     * Ids that bos_org does not return are left out of the result rather than mapped to null. Only
     * found rows enter the cache, so such ids are queried again on every call. For example, ids
     * [1,2] with 1 already cached query bos_org only for id 2.
     */
    public Map<Long, IndicatBizOrgArgs> getBizOrgArgsFromCache(List<Long> orgIds){
        Map<Long, IndicatBizOrgArgs> resultMap = new HashMap<>(orgIds.size());
        List<Long> noCacheOrgIds = new ArrayList<>(16);
        for (Long orgId : orgIds) {
            IndicatBizOrgArgs indicatBizOrgArgs = orgArgCache.get(orgId);
            if (indicatBizOrgArgs != null){
                resultMap.put(orgId, indicatBizOrgArgs);
                continue;
            }
            noCacheOrgIds.add(orgId);
        }

        QFilter idFilter = new QFilter("id", "in", noCacheOrgIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,number,name", idFilter.toArray(), "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long orgId = row.getLong("id");
                IndicatBizOrgArgs orgArg = new IndicatBizOrgArgs(row.getString("number"), row.getString("name"), false);
                resultMap.put(orgId, orgArg);
                orgArgCache.put(orgId, orgArg);
            }
        }
        return resultMap;
    }


    public void close() {
        // This clears only the calling thread's instance; a later get() on the same thread starts
        // a fresh, empty cache.
        ORG_CACHE_LOCAL.remove();
    }
}
