/*
 * Turns a period string into a date range that excludes its end, then hands that range to a
 * subclass query that returns metric values keyed by organization id. calculate() runs
 * getDateRange and then innerCalculate, so subclasses supply only the query and never parse the
 * period. The protected fields must be set, as the subclass constructors do, before calculate is
 * called.
 */
package kd.bd.master.productvalue.calculator;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.util.Map;

import kd.bd.master.productvalue.pojo.DateRange;
import kd.bd.master.productvalue.pojo.ProductValueOrgCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 抽象业务指标计算逻辑
 */
public abstract class AbstractProductValueMetricsCalculator implements IProductValueMetricsCalculator {

    private static Log logger = LogFactory
            .getLog(AbstractProductValueMetricsCalculator.class);

    protected String valueMetricNumber;

    protected String period;

    protected ProductValueOrgCache orgCache;

    protected abstract Map<Long, BigDecimal> innerCalculate(DateRange dateRange);

    /**
     * Template method: a bad period fails in getDateRange before any query runs, and the
     * completion log line is skipped if either step throws.
     */
    @Override
    public Map<Long, BigDecimal> calculate() {
        logger.info("开始计算业务指标,指标编码{}，期间{}", valueMetricNumber, period);
        DateRange dateRange = getDateRange(period);
        Map<Long, BigDecimal> resultMap = innerCalculate(dateRange);
        logger.info("业务指标计算完成,指标编码{}，期间{}", valueMetricNumber, period);
        return resultMap;
    }

    /**
     * 根据表示期间的字符串，返回具体的日期范围。 期间字符串可以是月（YYYY-MM）或年（YYYY）。
     * 
     * @param period 表示期间的字符串，格式为YYYY-MM或YYYY
     * @return DateRange 包含期间起始和结束日期的DateRange对象
     */
    protected DateRange getDateRange(String period) {
        // A null, empty or whitespace-only period is rejected before it reaches the parsers.
        if (period == null || period.trim().isEmpty()) {
            throw new IllegalArgumentException("The period parameter cannot be empty");
        }

        LocalDateTime startLocalTime;
        LocalDateTime endLocalTime;

        try {
            // A hyphen selects month parsing. The end is the first instant of the next period, so
            // the range excludes it: 2024-12 gives 2024-12-01T00:00 to 2025-01-01T00:00, and 2024
            // gives 2024-01-01T00:00 to 2025-01-01T00:00.
            if (period.contains("-")) {
                // 处理年月格式 (YYYY-MM)
                YearMonth yearMonth = YearMonth.parse(period);
                // 获取月份的第一天
                startLocalTime = yearMonth.atDay(1).atStartOfDay();
                // 获取下个月的第一天
                endLocalTime = yearMonth.plusMonths(1).atDay(1).atStartOfDay();
            } else {
                // 处理年格式 (YYYY)
                Year year = Year.parse(period);
                // 获取年的第一天
                startLocalTime = year.atDay(1).atStartOfDay();
                // 获取下一年的第一天
                endLocalTime = year.plusYears(1).atDay(1).atStartOfDay();
            }
        } catch (NumberFormatException | DateTimeException e) {
            // Parse failures such as 2024-13 or abcd are rethrown as IllegalArgumentException,
            // with the original exception kept as the cause.
            throw new IllegalArgumentException(
                    "Invalid period format: " + period + ". Please use 'YYYY' or 'YYYY-MM' format.", e);
        }

        return new DateRange(startLocalTime, endLocalTime);
    }
}
