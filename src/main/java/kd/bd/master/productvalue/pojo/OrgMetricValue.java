/*
 * Serializable holder that pairs one business organization id and one target id with two decimal
 * amounts, a measure and a total measure. It only stores and returns these values through getters
 * and setters, with no computation or validation, so any relation between measure and
 * totalMeasure, such as one being a share of the other, has to be kept by the callers that fill
 * it.
 */
package kd.bd.master.productvalue.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrgMetricValue implements Serializable{

    private static final long serialVersionUID = -1124388342311152473L;

    // 业务组织id
    private Long sourceOrgId;

    // 统计ID
    private Long targetId;

    // 度量
    private BigDecimal measure;

    // 总度量
    private BigDecimal totalMeasure;


    public Long getSourceOrgId() {
        return sourceOrgId;
    }

    public void setSourceOrgId(Long sourceOrgId) {
        this.sourceOrgId = sourceOrgId;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public BigDecimal getMeasure() {
        return measure;
    }

    public void setMeasure(BigDecimal measure) {
        this.measure = measure;
    }

    public BigDecimal getTotalMeasure() {
        return totalMeasure;
    }

    public void setTotalMeasure(BigDecimal totalMeasure) {
        this.totalMeasure = totalMeasure;
    }
}
