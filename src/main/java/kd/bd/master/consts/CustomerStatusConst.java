package kd.bd.master.consts;

/**
 * 客户状态常量
 */
public class CustomerStatusConst {

    /**
     * pk of the normal status in bd_customerstatus
     */
    public static final Long CUSTOMERSTATUS_NORMAL = 1L;
}
