/*
 * Emptiness checks shared by the cost reports.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;

public final class CadEmptyUtils {
    private CadEmptyUtils() {
    }

    /**
     * True for null, "" or blank text.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    /**
     * True for null or 0, the value an unset id reads as.
     */
    public static boolean isEmpty(Long value) {
        return value == null || value.longValue() == 0L;
    }
}
