package kd.bd.master.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 主数据页面填充数据的校验
 */
public class FillDataHelper {

    /**
     * Nothing in this slice says which data counts as ISV data or what the form does with it, so
     * the check leaves the view and the model as they are.
     */
    public static void checkIsvData(IFormView view, IDataModel model) {
    }
}
