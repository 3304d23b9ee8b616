/*
 * Exposes SystemParamServiceHelper.loadBillParameter under a master data helper and returns the
 * bill parameters stored for the given form id.
 */
package kd.bd.master.helper;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 物料及主数据单据参数服务
 */
public class MaterialServiceHelper {

    /**
     * 取表单的单据参数，没有参数时为空Map
     */
    public static Map<String, Object> getBillParameterWithForm(String formId) {
        return SystemParamServiceHelper.loadBillParameter(formId);
    }
}
