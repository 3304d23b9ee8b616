/*
 * Flat value object for one entry of a customer-material setting, holding bill, org, customer and
 * material ids along with the customer's own material number, name and model. The three
 * customer-material text getters turn null into an empty string and store it. getUniqueKey builds
 * its key from those getters, so the key never contains the text null.
 */
package kd.bd.master.vo;

/**
 * 
 * 简单的客户物料VO
 *
 */
public class SimpleCustMaterialData {
    /** 交易适用范围单据id */
    private long id;
    /** 交易适用范围单据单据编码 */
    private String billNo;
    /** 交易适用范围单据创建组织 */
    private long orgId;
    /** 交易适用范围的配置类型-客户-物料 */
    private String settingType;
    /** 交易适用范围分录客户 */
    private long custId;
    /** 交易适用范围客户分组 */
    private long custgroupId;
    /** 交易适用范围分录id */
    private long entryId;
    /** 交易适用范围分录物料 */
    private long materialId;
    /** 交易适用范围分录辅助属性 */
    private long auxptyId;
    /** 交易适用范围分录物料版本 */
    private long matVerId;
    /** 交易适用范围分录客户物料编号 */
    private String custmatNumber;
    /** 交易适用范围分录客户物料名称 */
    private String custmatName;
    /** 交易适用范围客户物料型号 */
    private String custmatMod;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getSettingType() {
        return settingType;
    }

    public void setSettingType(String settingType) {
        this.settingType = settingType;
    }

    public long getCustId() {
        return custId;
    }

    public void setCustId(long custId) {
        this.custId = custId;
    }

    public long getCustgroupId() {
        return custgroupId;
    }

    public void setCustgroupId(long custgroupId) {
        this.custgroupId = custgroupId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public long getMatVerId() {
        return matVerId;
    }

    public void setMatVerId(long matVerId) {
        this.matVerId = matVerId;
    }

    public String getCustmatNumber() {
        // The getter writes the empty string back into the field, so reading it changes state;
        // custmatName and custmatMod behave the same way.
        if (this.custmatNumber == null) {
            this.custmatNumber = "";
        }
        return custmatNumber;
    }

    public void setCustmatNumber(String custmatNumber) {
        this.custmatNumber = custmatNumber;
    }

    public String getCustmatName() {
        if (this.custmatName == null) {
            this.custmatName = "";
        }
        return custmatName;
    }

    public void setCustmatName(String custmatName) {
        this.custmatName = custmatName;
    }

    public String getCustmatMod() {
        if (this.custmatMod == null) {
            this.custmatMod = "";
        }
        return custmatMod;
    }

    public void setCustmatMod(String custmatMod) {
        this.custmatMod = custmatMod;
    }

    /**
     * 唯一键为物料 辅助属性 物料版本 客户物料编码 客户物料名称 客户物料型号
     */
    public String getUniqueKey() {
        // Only materialId, auxptyId, matVerId and the three text fields form the key; id, billNo,
        // orgId, settingType, custId, custgroupId and entryId are left out. With materialId 1,
        // auxptyId 0, matVerId 2, number A, a null name and model X, the result is 1_0_2_A__X.
        return String.format("%1$s_%2$s_%3$s_%4$s_%5$s_%6$s", materialId, auxptyId, matVerId,
                getCustmatNumber(), getCustmatName(), getCustmatMod());
    }
}
