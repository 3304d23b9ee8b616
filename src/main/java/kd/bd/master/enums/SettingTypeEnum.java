/*
 * Maps the two setting types to the codes "1" and "2", which getCode returns for comparison with a
 * stored field.
 */
package kd.bd.master.enums;

/**
 * 客户物料对照表的配置类型：按客户或按客户分组
 */
public enum SettingTypeEnum {

    CUSTOMER("1"),

    CUSTOMERGROUP("2");

    private final String code;

    SettingTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
