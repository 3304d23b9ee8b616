/*
 * Picks the calculator for a metric number and passes the period and org cache through unchanged,
 * so callers depend only on IProductValueMetricsCalculator.
 */
package kd.bd.master.productvalue.calculator;

import kd.bd.master.productvalue.calculator.impl.CustomerAddedMetricCalculation;
import kd.bd.master.productvalue.calculator.impl.MaterialAddedMetricCalculation;
import kd.bd.master.productvalue.calculator.impl.SupplierAddedMetricCalculation;
import kd.bd.master.productvalue.pojo.ProductValueOrgCache;

/**
 * 业务指标计算逻辑工厂类
 */
public class ProductValueMetricsCalculatorFactory {

    public static IProductValueMetricsCalculator getCalculator(String valueMetricNumber, String period,
            ProductValueOrgCache orgCache) {

        switch (valueMetricNumber) {
            // 客户档案新增数量
            case "docs_add_customer_y":
            // Each yearly (_y) and monthly (_m) number maps to the same class; the period string's
            // format, not the suffix, decides whether a year or month range is queried.
            case "docs_add_customer_m":
                return new CustomerAddedMetricCalculation(valueMetricNumber, period, orgCache);
            // 供应商档案新增数量
            case "docs_add_supplier_y":
            case "docs_add_supplier_m":
                return new SupplierAddedMetricCalculation(valueMetricNumber, period, orgCache);
            // 物料档案新增数量
            case "docs_add_material_y":
            case "docs_add_material_m":
                return new MaterialAddedMetricCalculation(valueMetricNumber, period, orgCache);
            // Unknown numbers throw here; a null number fails earlier, because switching on a null
            // String throws NullPointerException.
            default:
                throw new IllegalArgumentException("valueMetricNumber is not ：" + valueMetricNumber);
        }

    }
}
