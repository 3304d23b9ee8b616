/*
 * Maps each non-personal partner type to the text stored in the type field. No constant has "4",
 * so values() never yields it.
 */
package kd.bd.master.enums;

/**
 * 商务伙伴类型：字段"type"的取值，"4"为个人，其余为非个人类型
 */
public enum PartnerType {

    CORPORATEENTERPRISES("1"),

    NOCORPORATEENTERPRISES("2"),

    NONENTERPRISEUNIT("3"),

    INDIVIDUALHOUSEHOLD("5");

    private final String value;

    PartnerType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
