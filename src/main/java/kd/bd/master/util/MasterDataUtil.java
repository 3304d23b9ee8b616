/*
 * Small helpers for master data forms. One reads a primary key from either a data object or a bare
 * Long; the other enables or disables the bank and contact entry grids on a view by their keys.
 */
package kd.bd.master.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 主数据通用工具类
 */
public class MasterDataUtil {

    /**
     * 取数据的主键：基础资料对象取其主键，Long取其本身，为空时取0L
     */
    public static Long getDataPkByType(Object data) {
        if (data instanceof DynamicObject) {
            // The pk is cast to Long, so a data object with another pk type throws
            // ClassCastException.
            return (Long) ((DynamicObject) data).getPkValue();
        }
        if (data instanceof Long) {
            return (Long) data;
        }
        // Anything else gives 0L, including null, an Integer 5 or the String "5".
        return 0L;
    }

    /**
     * 设置银行信息和联系人分录的可编辑性
     */
    public static void controlEnable(IDataModel model, IFormView view, EntryGrid bankEntryGrid, EntryGrid linkmanEntryGrid, Boolean enable) {
        // A null grid is skipped, so callers can pass only the grid their form has.
        if (bankEntryGrid != null) {
            view.setEnable(enable, bankEntryGrid.getKey());
        }
        if (linkmanEntryGrid != null) {
            view.setEnable(enable, linkmanEntryGrid.getKey());
        }
    }
}
