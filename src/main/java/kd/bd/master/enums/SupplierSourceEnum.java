/*
 * Holds the single supplier source code "SELF", which getValue returns for writing to or comparing
 * with a field.
 */
package kd.bd.master.enums;

/**
 * 供应商来源
 */
public enum SupplierSourceEnum {

    /**
     * 主数据自建
     */
    MASTER_SLFE_ADD("SELF");

    private final String value;

    SupplierSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
