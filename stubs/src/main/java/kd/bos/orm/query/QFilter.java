/* Stand-in for the host platform: a filter on property paths; and/or append to it in order. test() evaluates it on the values a path reaches: a path matches when any reached value matches; values compare by meaning (numbers by value, booleans as 1/0, objects by pk). */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * This stub accepts only 1=1 and 1=-1, with spaces ignored, and throws
     * IllegalArgumentException for any other text, unlike the platform's QFilter.of, which parses
     * general filter expressions.
     */
    public static QFilter of(String expression) {
        String text = expression.replace(" ", "");
        if ("1=1".equals(text) || "1=-1".equals(text)) {
            return new QFilter(null, text, null);
        }
        throw new IllegalArgumentException(expression);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The property paths this filter reads. */
    public List<String> getProperties() {
        List<String> paths = new ArrayList<>();
        if (property != null) {
            paths.add(property);
        }
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).getProperties());
        }
        return paths;
    }

    /** Evaluates the filter; reach gives the values a property path reaches. */
    public boolean test(Function<String, List<Object>> reach) {
        boolean result = testOwn(reach);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reach);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Function<String, List<Object>> reach) {
        if (property == null) {
            return "1=1".equals(cp);
        }
        List<Object> reached = reach.apply(property);
        if ("is null".equals(cp) || (value == null && "=".equals(cp))) {
            return reached.isEmpty() || reached.stream().anyMatch(v -> normalize(v) == null);
        }
        for (Object v : reached) {
            if (matches(normalize(v))) {
                return true;
            }
        }
        return reached.isEmpty() && ("not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp)) && value != null;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return value != null && items().stream().anyMatch(item -> same(actual, item));
            case "not in":
                return value == null || items().stream().noneMatch(item -> same(actual, item));
            default:
                Integer order = compare(actual, normalize(value));
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException(cp);
                }
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Arrays.asList(value);
    }

    private static boolean same(Object actual, Object expected) {
        Integer order = compare(actual, normalize(expected));
        return order != null && order == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().equals(b.toString()) ? 0 : null;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }
}
