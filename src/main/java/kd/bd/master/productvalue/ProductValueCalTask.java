/*
 * Scheduled task that computes six product-value metrics for every pending period and uploads
 * them. For each metric it asks the indicator service for pending periods, runs the matching
 * calculator per period, uploads the per-org values plus an all-org total, and then clears the
 * periods that uploaded successfully. One organization cache is shared by all calculators and the
 * upload step and is closed when the run ends. If every upload and clean succeeds, the schedule
 * for all six metrics is disabled. Otherwise the task stays scheduled, so the periods that failed
 * remain pending.
 */
package kd.bd.master.productvalue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bd.master.productvalue.calculator.IProductValueMetricsCalculator;
import kd.bd.master.productvalue.calculator.ProductValueMetricsCalculatorFactory;
import kd.bd.master.productvalue.pojo.ProductValueOrgCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 产品价值指标计算任务
 */
public class ProductValueCalTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ProductValueCalTask.class);
    /**
     * Metric numbers whose pending periods are fetched and whose schedule is disabled together.
     */
    private static final String[] METRICNUMBERS = new String[]{"docs_add_material_m", "docs_add_material_y", "docs_add_supplier_m", "docs_add_supplier_y",
            "docs_add_customer_m", "docs_add_customer_y"};
    /**
     * Organization arguments attached to the total row that each upload adds.
     */
    private static final IndicatBizOrgArgs rootOrgArgs = new IndicatBizOrgArgs("ALL", "ALL", Boolean.TRUE);
    /**
     * Clearing is tried this many times, and pushing one time more.
     */
    private static final int MAX_RETRIES = 3;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("SalProductValueCalculatorTaskExecute begin====");
        Map<String, String[]> metricPeriodMap = IndicatBizServiceHelper.getIndicatPeriodRange(METRICNUMBERS);
        // With nothing pending, the task returns before the org cache is opened.
        if (metricPeriodMap == null || metricPeriodMap.isEmpty()) {
            return;
        }
        // The cache is closed in the finally block, so it is released even when a calculation
        // throws.
        ProductValueOrgCache orgCache = ProductValueOrgCache.get();
        try {
            boolean allSuccess = true;
            Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            for (Map.Entry<String, String[]> entry : metricPeriodMap.entrySet()) {
                // 指标编码
                String metricNumber = entry.getKey();
                // 指标计算期间列表
                String[] periodArr = entry.getValue();
                // The set drops duplicate periods, so each period is calculated and uploaded once
                // per metric.
                Set<String> periodSet = new HashSet<>(Arrays.asList(periodArr));
                // 成功计算并上传指标值的期间
                List<String> successPeriodList = new ArrayList<>();

                for (String period : periodSet) {
                    try {
                        IProductValueMetricsCalculator calculator = ProductValueMetricsCalculatorFactory.getCalculator(metricNumber, period, orgCache);
                        // 计算指标数据
                        Map<Long, BigDecimal> resultMap = calculator.calculate();
                        boolean isSuccess = buildDataAndUpload(resultMap, metricNumber, period, orgCache);
                        if (isSuccess) {
                            successPeriodList.add(period);
                        }else {
                            allSuccess = false;
                        }
                    } catch (Exception e) {
                        logger.error("指标计算异常,指标编码{},计算期间{},异常信息{}",metricNumber, period, e);
                        throw e;
                    }
                }
                // 清理当前指标计算并上传成功的期间数据
                if (!successPeriodList.isEmpty()){
                    boolean isCleanSuccess = cleanIndicatPeriodRange(metricNumber, successPeriodList.toArray(new String[0]));
                    if (!isCleanSuccess) {
                        allSuccess = false;
                    }
                }
            }
            // 如果全部成功,禁用定时任务
            if (allSuccess) {
                IndicatBizServiceHelper.disableSchedule(METRICNUMBERS);
            }
        } finally {
            orgCache.close();
        }
        logger.info("SalProductValueCalculatorTaskExecute end====");
    }

    /**
     * 创建指标数据,并上传
     * @param indicatDataMap 业务组织id及其对应的指标值
     * @param number 指标编号
     * @param period 指标计算期间
     * @param orgCache 业务组织缓存
     * @return 上传是否成功
     */
    private boolean buildDataAndUpload(Map<Long, BigDecimal> indicatDataMap, String number, String period, ProductValueOrgCache orgCache) {
        // Returns true only when the push reports success.
        boolean pushSuccess = false;
        // 构建各组织指标数据
        Set<Long> orgIdSet = indicatDataMap.keySet();
        // Only orgs found in the cache get a row, so an org id missing from the cache is skipped,
        // although its value still counts in the total.
        Map<Long, IndicatBizOrgArgs> cachedOrgs = orgCache.getBizOrgArgsFromCache(new ArrayList<>(orgIdSet));
        List<IndicatBizArgs> indicatBizArgsList = cachedOrgs.entrySet().stream()
                .map(entry->{
                    Long id = entry.getKey();
                    BigDecimal value = indicatDataMap.get(id);
                    // A null value is uploaded as "0". Other values are uploaded as plain strings,
                    // without rounding.
                    String valueStr = value != null ? value.toPlainString() : "0";
                    return new IndicatBizArgs(number, period, entry.getValue(), valueStr);
                }).collect(Collectors.toList());

        // 计算所有组织总和数据
        BigDecimal totalValue = indicatDataMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // The total is rounded half-up to two places, for example 1.005 + 2.001 = 3.006, which
        // becomes 3.01. The total of an empty result is 0.00.
        totalValue = totalValue.setScale(2, RoundingMode.HALF_UP);
        indicatBizArgsList.add(new IndicatBizArgs(number, period, rootOrgArgs, totalValue.toPlainString()));
        // The total row has just been added, so this check always passes and a push is always
        // attempted.
        if (!indicatBizArgsList.isEmpty()) {
            pushSuccess = pushIndicatData(indicatBizArgsList, number, period);
        }
        return pushSuccess;
    }

    /**
     * 推送指标数据
     * @param indicatBizArgsList 指标数据
     * @param number 指标编号
     * @param period 指标计算期间
     * @return 是否推送成功
     */
    private boolean pushIndicatData(List<IndicatBizArgs> indicatBizArgsList, String number, String period) {
        if (indicatBizArgsList == null || indicatBizArgsList.isEmpty()) {
            return false;
        }
        // The loop runs with i from 0 to MAX_RETRIES inclusive, which gives up to four attempts
        // with no delay between them. A false result and an exception are both retried.
        for (int i = 0; i <= MAX_RETRIES; i++) {
            try {
                if (IndicatBizServiceHelper.pushIndicatData(indicatBizArgsList)){
                    return true;
                }
            } catch (Exception e) {
                logger.error("指标编码{}，期间{}数据推送第{}次失败，失败原因{}", number, period, i+1, e);
            }
        }
        logger.error("推送指标数据重试{}次后仍然失败，指标编码{}，期间{}", MAX_RETRIES, number, period);
        return false;
    }

    /**
     * 清除指标计算期间
     * @param number 指标编码
     * @param periods 指标期间
     * @return 是否清除成功
     */
    private boolean cleanIndicatPeriodRange(String number, String[] periods) {
        if (number == null || periods == null || periods.length == 0) {
            return Boolean.FALSE;
        }
        Map<String, String[]> indicatPeriodMap = new HashMap<>();
        indicatPeriodMap.put(number, periods);
        // This loop gives up to MAX_RETRIES attempts in total, three with the current value. A
        // false result and an exception are both retried.
        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                if (IndicatBizServiceHelper.cleanIndicatPeriodRange(indicatPeriodMap)) {
                    return true;
                }
            } catch (Exception e) {
                logger.error("清除指标期间范围数据第{}次失败，指标编码{}，期间{}，失败原因：{}", i+1, number, periods, e);
            }
        }
        logger.error("清除指标期间范围数据重试{}次后仍然失败，指标编码{}，期间{}", MAX_RETRIES, number, periods);
        return Boolean.FALSE;
    }
}
