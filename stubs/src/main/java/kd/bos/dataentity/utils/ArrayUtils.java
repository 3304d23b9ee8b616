/* Stand-in for the host platform: array helpers. */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {
    /** The items of a then b, in an array of a's component type. */
    public static Object[] addAll(Object[] a, Object[] b) {
        Object[] result = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
