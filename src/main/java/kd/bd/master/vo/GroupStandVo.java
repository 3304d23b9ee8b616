/*
 * Immutable triple. In the host example, getJbflbz is set as the "standard" of a
 * bd_customergroupdetail row, and the "customer" field named by getName holds the customer.
 */
package kd.bd.master.vo;

/**
 * 分组标准配置：基本分类标准id、分组明细实体、分组明细上的主数据字段
 */
public class GroupStandVo {

    private final Long jbflbz;

    private final String groupdetailType;

    private final String name;

    public GroupStandVo(Long jbflbz, String groupdetailType, String name) {
        this.jbflbz = jbflbz;
        this.groupdetailType = groupdetailType;
        this.name = name;
    }

    public Long getJbflbz() {
        return jbflbz;
    }

    public String getGroupdetailType() {
        return groupdetailType;
    }

    public String getName() {
        return name;
    }
}
