/* Stand-in for the host platform: finds stored records of other entities that refer to given records. */
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;

public class BaseDataRefrenceHelper {
    /** The last two arguments are options the callers leave null. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] ids, List<String> ignoreRefEntityIds,
            Object checkOption, Object refOption) {
        throw new UnsupportedOperationException("stand-in data core");
    }
}
