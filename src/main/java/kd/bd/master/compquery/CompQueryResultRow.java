/*
 * Holds one material-by-use-org row of the completeness query: material and org identity,
 * descriptive text, and one status code per business info. Fields are set one at a time with no
 * checks. Only the identity and status fields have getters, and the tests read the codes as
 * strings from "-1" to "6".
 */
package kd.bd.master.compquery;

/**
 * 物料信息完整性查询结果行：物料、使用组织及各业务信息的状态值
 */
public class CompQueryResultRow {

    /**
     * Together with useOrgId this forms the row key; the query test expects exactly one row per
     * material and use org, so three materials and three orgs give nine rows.
     */
    private Long materialId;

    private String materialNumber;

    private String materialName;

    private String modelNumber;

    private String ctrlStrategy;

    /**
     * A code string like the business statuses; for MQ-3 at org b the test expects "2", while MQ-1
     * at org a gets "-1".
     */
    private String materialStatus;

    private Long useOrgId;

    private String useOrgName;

    private String abnormalDesc;

    /**
     * Each business status holds one code for one selected business entity. The tests compare
     * purchase, sale, calc and plan codes, but never the inventory, manufacturing or inspection
     * ones.
     */
    private String purchaseStatus;

    private String saleStatus;

    private String inventoryStatus;

    private String mftStatus;

    private String inspectStatus;

    private String calcStatus;

    /**
     * The tests expect "3" here for MQ-1 at org a, whose only plan info was saved with enable "0",
     * and "6" at orgs with no plan info.
     */
    private String planStatus;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public String getMaterialStatus() {
        return materialStatus;
    }

    public void setMaterialStatus(String materialStatus) {
        this.materialStatus = materialStatus;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public void setUseOrgName(String useOrgName) {
        this.useOrgName = useOrgName;
    }

    public void setAbnormalDesc(String abnormalDesc) {
        this.abnormalDesc = abnormalDesc;
    }

    public String getPurchaseStatus() {
        return purchaseStatus;
    }

    public void setPurchaseStatus(String purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
    }

    public String getSaleStatus() {
        return saleStatus;
    }

    public void setSaleStatus(String saleStatus) {
        this.saleStatus = saleStatus;
    }

    public String getInventoryStatus() {
        return inventoryStatus;
    }

    public void setInventoryStatus(String inventoryStatus) {
        this.inventoryStatus = inventoryStatus;
    }

    public String getMftStatus() {
        return mftStatus;
    }

    public void setMftStatus(String mftStatus) {
        this.mftStatus = mftStatus;
    }

    public String getInspectStatus() {
        return inspectStatus;
    }

    public void setInspectStatus(String inspectStatus) {
        this.inspectStatus = inspectStatus;
    }

    public String getCalcStatus() {
        return calcStatus;
    }

    public void setCalcStatus(String calcStatus) {
        this.calcStatus = calcStatus;
    }

    public String getPlanStatus() {
        return planStatus;
    }

    public void setPlanStatus(String planStatus) {
        this.planStatus = planStatus;
    }
}
