/* Stand-in for the host platform: mutex locks on data: one holder per entity, pk and lock name. */
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;

public class MutexHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    public static boolean require(IFormView view, String entity, Object pk, String lockName, boolean readOnly, StringBuilder info) {
        String key = entity + "/" + pk + "/" + lockName;
        if (!readOnly && !LOCKS.add(key)) {
            info.append(key).append(" is locked");
            return false;
        }
        return true;
    }
}
