/*
 * Reads entity metadata from EntityMetadataCache and reports the default value of the entity's
 * isenable field as a Boolean.
 */
package kd.bd.master.util;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MaterialUtils {

    /**
     * 创建类logger
     */
    private static final Log log = LogFactory.getLog(MaterialUtils.class);

    /**
     * <p>
     * 判断辅助属性值配置属性
     * 
     * @param entityNumber
     *            实体编码
     */
    public static Boolean getAuxptyValConfigEnable(String entityNumber) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFieldMap = dataEntityType.getAllFields();
        boolean containsKey = allFieldMap.containsKey("isenable");
        if (!containsKey) {
            return Boolean.FALSE;
        } else {
            // The property is cast to FieldProp; a missing field and a default that is not a
            // Boolean both give FALSE, so FALSE does not show which case applied.
            FieldProp property = (FieldProp) allFieldMap.get("isenable");
            Object defValue = property.getDefValue();
            if (defValue instanceof Boolean) {
                return (Boolean) defValue;
            }
            return Boolean.FALSE;
        }
    }

}
