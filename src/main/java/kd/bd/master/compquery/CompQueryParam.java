/*
 * Carries the inputs of a material completeness query as plain mutable fields with no validation.
 * The tests hand it to MaterialCompQueryService.query and loadMaterialData, which read it to pick
 * materials, use orgs, business entities and row filters.
 */
package kd.bd.master.compquery;

import java.util.List;
import java.util.Set;

/**
 * 物料信息完整性查询参数
 */
public class CompQueryParam {

    /**
     * A create org with no materials gives an empty result, and progress then reports only 10 and
     * 100.
     */
    private Long createOrgId;

    /**
     * When set, this list wins over the id range: ids [m3] with fromId m1 and toId m2 still set
     * select only MQ-3.
     */
    private List<Long> materialIds;

    /**
     * The number bounds win over the id bounds. A from-number alone selects just that number, e.g.
     * MQ-2 but not MQ-3.
     */
    private String materialFromNumber;

    private String materialToNumber;

    /**
     * A from-id alone selects that one material. A to-id without a from-id is ignored, and every
     * material of the create org is selected.
     */
    private Long materialFromId;

    private Long materialToId;

    /**
     * Result rows do not follow this set's order: with b, c, a the tests still expect org a first
     * for each material.
     */
    private Set<Long> useOrgIds;

    private List<String> selectedBizEntities;

    /**
     * A row is kept when it matches any code here. An empty set keeps every row, and an unknown
     * code such as "9" keeps none.
     */
    private Set<String> filterMethods;

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public String getMaterialFromNumber() {
        return materialFromNumber;
    }

    public void setMaterialFromNumber(String materialFromNumber) {
        this.materialFromNumber = materialFromNumber;
    }

    public String getMaterialToNumber() {
        return materialToNumber;
    }

    public void setMaterialToNumber(String materialToNumber) {
        this.materialToNumber = materialToNumber;
    }

    public Long getMaterialFromId() {
        return materialFromId;
    }

    public void setMaterialFromId(Long materialFromId) {
        this.materialFromId = materialFromId;
    }

    public Long getMaterialToId() {
        return materialToId;
    }

    public void setMaterialToId(Long materialToId) {
        this.materialToId = materialToId;
    }

    public Set<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(Set<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

    public List<String> getSelectedBizEntities() {
        return selectedBizEntities;
    }

    public void setSelectedBizEntities(List<String> selectedBizEntities) {
        this.selectedBizEntities = selectedBizEntities;
    }

    public Set<String> getFilterMethods() {
        return filterMethods;
    }

    public void setFilterMethods(Set<String> filterMethods) {
        this.filterMethods = filterMethods;
    }
}
