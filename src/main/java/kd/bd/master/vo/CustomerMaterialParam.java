/*
 * Mutable holder for one customer-material setting: its id, create org id and setting type, plus
 * the entry rows, customers and customer groups as DynamicObjectCollection values. The full
 * constructor and the setters store the references passed in, so later edits to those collections
 * show through the getters.
 */
package kd.bd.master.vo;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 
 * 客户物料交易参数
 *
 */
public class CustomerMaterialParam {
    private Long id;
    private Long createOrgId;
    /**
     * settingType is a plain String; no set of allowed values is enforced here.
     */
    private String settingType;
    private DynamicObjectCollection entry;
    private DynamicObjectCollection customers;
    private DynamicObjectCollection customerGroups;

    public String getSettingType() {
        return settingType;
    }

    public void setSettingType(String settingType) {
        this.settingType = settingType;
    }

    /**
     * Leaves every field null until the setters run; the ids are boxed Long values, so callers
     * must handle null.
     */
    public CustomerMaterialParam() {

    }

    public CustomerMaterialParam(Long id, Long createOrgId, String settingType,
            DynamicObjectCollection entry,
            DynamicObjectCollection customers,
            DynamicObjectCollection customerGroups) {
        this.id = id;
        this.createOrgId = createOrgId;
        this.settingType = settingType;
        this.entry = entry;
        this.customers = customers;
        this.customerGroups = customerGroups;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public DynamicObjectCollection getEntry() {
        return entry;
    }

    public void setEntry(DynamicObjectCollection entry) {
        this.entry = entry;
    }

    public DynamicObjectCollection getCustomers() {
        return customers;
    }

    public void setCustomers(DynamicObjectCollection customers) {
        this.customers = customers;
    }

    public DynamicObjectCollection getCustomerGroups() {
        return customerGroups;
    }

    public void setCustomerGroups(DynamicObjectCollection customerGroups) {
        this.customerGroups = customerGroups;
    }
}
