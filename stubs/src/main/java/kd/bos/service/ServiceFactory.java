/* Stand-in for the host platform: gives the host's services; its log service keeps what it is given. */
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;

/**
 * Serves only ILogService, keeping its entries in memory, unlike the platform.
 */
public class ServiceFactory {
    private static final List<OpLogAppInfo> LOGS = new ArrayList<>();
    private static final ILogService LOG_SERVICE = LOGS::add;

    public static Object getService(Class<?> type) {
        if (type == ILogService.class) {
            return LOG_SERVICE;
        }
        throw new IllegalArgumentException("No such service: " + type.getName());
    }

    /** Reader: the entries the log service was given. */
    public static List<OpLogAppInfo> getLogs() {
        return LOGS;
    }
}
