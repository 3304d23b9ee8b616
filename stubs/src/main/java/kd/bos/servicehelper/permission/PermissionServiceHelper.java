/* Stand-in for the host platform: permissions: denied unless granted by a caller. */
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {
    private static final Set<String> GRANTED = new HashSet<>();

    public static boolean checkPermission(Long userId, String appId, String entity, String permItem) {
        return GRANTED.contains(userId + "/" + appId + "/" + entity + "/" + permItem);
    }

    /** 1 when granted in that org, 0 otherwise. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entity, String permItem) {
        return GRANTED.contains(userId + "/" + dimType + "/" + orgId + "/" + appId + "/" + entity + "/" + permItem) ? 1 : 0;
    }

    /** Set-up: grants a permission item, without org dimension or in one org. */
    public static void grant(long userId, String appId, String entity, String permItem) {
        GRANTED.add(userId + "/" + appId + "/" + entity + "/" + permItem);
    }

    public static void grant(long userId, String dimType, long orgId, String appId, String entity, String permItem) {
        GRANTED.add(userId + "/" + dimType + "/" + orgId + "/" + appId + "/" + entity + "/" + permItem);
    }

    public static void clear() {
        GRANTED.clear();
    }
}
