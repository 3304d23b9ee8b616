/* Stand-in for the host platform: runs the save and delete operations on the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] data, OperateOption option) {
        throw new UnsupportedOperationException("stand-in data core");
    }
}
