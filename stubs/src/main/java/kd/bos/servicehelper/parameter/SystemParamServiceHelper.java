/* Stand-in for the host platform: app and bill parameters, set up by a caller. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> APP_PARAMS = new HashMap<>();
    private static final Map<String, Map<String, Object>> BILL_PARAMS = new HashMap<>();

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = APP_PARAMS.get(param.key());
        return values == null ? null : new HashMap<>(values);
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        Map<String, Object> values = APP_PARAMS.get(param.key());
        return values == null ? null : values.get(name);
    }

    public static Map<String, Object> loadBillParameter(String formId) {
        return new HashMap<>(BILL_PARAMS.getOrDefault(formId, new HashMap<>()));
    }

    /** Set-up: a parameter of an app (by app id, view type and org) or of a bill form. */
    public static void setAppParameter(AppParam param, String name, Object value) {
        APP_PARAMS.computeIfAbsent(param.key(), k -> new HashMap<>()).put(name, value);
    }

    public static void setBillParameter(String formId, String name, Object value) {
        BILL_PARAMS.computeIfAbsent(formId, k -> new HashMap<>()).put(name, value);
    }

    public static void clear() {
        APP_PARAMS.clear();
        BILL_PARAMS.clear();
    }
}
