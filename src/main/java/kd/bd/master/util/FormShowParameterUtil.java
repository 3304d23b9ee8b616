/*
 * Builds a FormShowParameter for the given form id and show type, and adds the custom params only
 * when a map is given.
 */
package kd.bd.master.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 表单打开参数工具类
 */
public class FormShowParameterUtil {

    /**
     * 构建操作结果表单的打开参数
     *
     * @param formId 表单标识
     * @param params 自定义参数
     * @param callback 关闭回调，可为空
     * @param showType 打开方式
     */
    public static FormShowParameter getOperResultForm(String formId, Map<String, Object> params, Object callback, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // With null params setCustomParams is not called, so the parameter keeps its own default
        // custom params.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setShowType(showType);
        return parameter;
    }
}
