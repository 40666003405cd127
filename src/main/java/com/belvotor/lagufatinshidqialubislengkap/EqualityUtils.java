/*
 * Provides one static equality test that accepts nulls; the private constructor prevents
 * instances.
 */
package com.belvotor.lagufatinshidqialubislengkap;

public final class EqualityUtils {

    private EqualityUtils() {
    }

    // True when both are null or a equals b.
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
