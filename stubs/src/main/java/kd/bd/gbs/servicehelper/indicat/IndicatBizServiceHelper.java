/* Stand-in for the host platform: the indicator service. It keeps the pending periods per metric, the values it received, the periods cleaned and the schedules disabled; it can be set to refuse pushes. */
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.common.args.IndicatBizArgs;

public class IndicatBizServiceHelper {
    private static final Map<String, Set<String>> PENDING = new LinkedHashMap<>();
    private static final List<IndicatBizArgs> RECEIVED = new ArrayList<>();
    private static final Map<String, List<String>> CLEANED = new LinkedHashMap<>();
    private static final Set<String> DISABLED = new LinkedHashSet<>();
    private static boolean refusePush;
    private static int pushCalls;

    public static Map<String, String[]> getIndicatPeriodRange(String[] numbers) {
        Map<String, String[]> result = new LinkedHashMap<>();
        for (String number : numbers) {
            Set<String> periods = PENDING.get(number);
            if (periods != null && !periods.isEmpty()) {
                result.put(number, periods.toArray(new String[0]));
            }
        }
        return result;
    }

    public static boolean pushIndicatData(List<IndicatBizArgs> args) {
        pushCalls++;
        if (refusePush) {
            return false;
        }
        RECEIVED.addAll(args);
        return true;
    }

    public static boolean cleanIndicatPeriodRange(Map<String, String[]> periods) {
        for (Map.Entry<String, String[]> entry : periods.entrySet()) {
            Set<String> pending = PENDING.get(entry.getKey());
            if (pending != null) {
                pending.removeAll(Arrays.asList(entry.getValue()));
            }
            CLEANED.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(Arrays.asList(entry.getValue()));
        }
        return true;
    }

    public static void disableSchedule(String[] numbers) {
        DISABLED.addAll(Arrays.asList(numbers));
    }

    /** Set-up: the periods pending for a metric; refusal of pushes; clears what was received. */
    public static void setPendingPeriods(String number, String... periods) {
        PENDING.put(number, new LinkedHashSet<>(Arrays.asList(periods)));
    }

    public static void setRefusePush(boolean refuse) {
        refusePush = refuse;
    }

    public static void reset() {
        PENDING.clear();
        RECEIVED.clear();
        CLEANED.clear();
        DISABLED.clear();
        refusePush = false;
        pushCalls = 0;
    }

    /** Readers of what the service was given. */
    public static List<IndicatBizArgs> getReceived() {
        return RECEIVED;
    }

    public static Map<String, List<String>> getCleaned() {
        return CLEANED;
    }

    public static Set<String> getDisabled() {
        return DISABLED;
    }

    public static int getPushCalls() {
        return pushCalls;
    }
}
