/*
 * Compares two possibly null values without a NullPointerException.
 */
package com.mivorio.dev137436.app312526;

/**
 * Null-safe equality for fields that may be unset.
 */
final class EqualsHelper {

    private EqualsHelper() {
    }

    /**
     * True when both are null, or both are set and a.equals(b).
     */
    static boolean equal(Object a, Object b) {
        // a == b also covers two nulls.
        return a == b || (a != null && a.equals(b));
    }
}
