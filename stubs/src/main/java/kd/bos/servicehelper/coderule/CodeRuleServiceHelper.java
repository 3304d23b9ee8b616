/* Stand-in for the host platform: code rules: a rule set up for an entity gives numbers prefix + sequence. */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, String> PREFIXES = new HashMap<>();
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static boolean isExist(String entity, DynamicObject data, String orgId) {
        return PREFIXES.containsKey(entity);
    }

    /** The next number of the entity's rule, or null without a rule. */
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        String prefix = PREFIXES.get(entity);
        if (prefix == null) {
            return null;
        }
        int next = SEQUENCES.merge(entity, 1, Integer::sum);
        return prefix + String.format("%04d", next);
    }

    /** Set-up: a rule for the entity (null removes it). */
    public static void setRule(String entity, String prefix) {
        if (prefix == null) {
            PREFIXES.remove(entity);
        } else {
            PREFIXES.put(entity, prefix);
        }
    }
}
