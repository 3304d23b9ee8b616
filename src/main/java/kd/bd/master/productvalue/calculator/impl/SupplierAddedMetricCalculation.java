/*
 * Counts t_bd_supplier rows with fstatus 'C' whose fcreatetime lies in the period, per
 * fcreateorgid. The base class turns the period into a range and calls innerCalculate, which
 * issues one grouped query on the sys route and reduces the rows to a map of org id to count.
 */
package kd.bd.master.productvalue.calculator.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.master.productvalue.calculator.AbstractProductValueMetricsCalculator;
import kd.bd.master.productvalue.pojo.DateRange;
import kd.bd.master.productvalue.pojo.OrgMetricValue;
import kd.bd.master.productvalue.pojo.ProductValueOrgCache;
import kd.bd.master.productvalue.utils.DbUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;

/**
 * 供应商档案新增数量
 */
public class SupplierAddedMetricCalculation extends AbstractProductValueMetricsCalculator {

    public SupplierAddedMetricCalculation(String valueMetricNumber, String period, ProductValueOrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }

    @Override
    protected Map<Long, BigDecimal> innerCalculate(DateRange dateRange) {

        // 查询库
        String sql =
                "select fcreateorgid,count(1) as qty from t_bd_supplier where fstatus = 'C' and fcreatetime >= ? and fcreatetime < ? group by fcreateorgid";
        // The two values fill the placeholders in order, forming the range start <= fcreatetime <
        // end. Swapping them would make both conditions false and return no rows.
        Object[] params = new Object[] {dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgMetricValue> metricValueList = new ArrayList<>();
        // The DataSet is released by the try block as soon as all rows have been read into the
        // list.
        try (DataSet ds =
                DbUtil.queryDataSet("SupplierAddedMetricCalculation", DBRoute.of("sys"), sql, params)) {
            Iterator<Row> iterator = ds.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();

                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("fcreateorgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                metricValueList.add(orgMetricValue);
            }
        }

        // Adds up the measures per org id, so repeated rows (42, 2) and (42, 6) give 42 -> 8. No
        // matching suppliers means an empty map, and organizations without new suppliers get no
        // entry at all.
        Map<Long, BigDecimal> countDataMap = metricValueList.stream()
                .collect(Collectors.groupingBy(OrgMetricValue::getSourceOrgId,
                        Collectors.mapping(OrgMetricValue::getMeasure,
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        return countDataMap;
    }

}
