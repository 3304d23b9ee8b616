/*
 * Pairs the entry data objects of a material request with the proposer. The list is stored as
 * passed, not copied, so changes through getDatas are visible to every holder.
 */
package kd.bd.master.vo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料申请单：分录数据及申请人
 */
public class MaterialReleaseBillVo {

    private final List<DynamicObject> datas;

    private final String proposer;

    public MaterialReleaseBillVo(List<DynamicObject> datas, String proposer) {
        this.datas = datas;
        this.proposer = proposer;
    }

    public List<DynamicObject> getDatas() {
        return datas;
    }

    public String getProposer() {
        return proposer;
    }
}
