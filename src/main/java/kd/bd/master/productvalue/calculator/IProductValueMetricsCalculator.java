package kd.bd.master.productvalue.calculator;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 计算业务指标值
 */
public interface IProductValueMetricsCalculator {

    /**
     * 计算业务数据
     * 
     * @return key:组织id
     */
    Map<Long, BigDecimal> calculate();
}
