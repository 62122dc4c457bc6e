/*
 * Holds a static helper that orders two comparable values when either of them may be null.
 */
package com.raltarel.qp.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe compare; null sorts before any value.
     */
    public static <T extends Comparable<? super T>> int compare(T first, T second) {
        // The same reference or both null gives 0, so the checks below only ever see one null.
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }
}
